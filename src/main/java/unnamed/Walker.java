/*
 * Drives a grabbing enemy with 100 health through four states: 2 patrol, 3 strike, 111 holding the
 * hero, and 1 defeated. Each hit makes it angry for 5000 units of game.now: while angry it walks
 * faster, uses a second frame set and can knock the hero back. Touching the hero from the front
 * starts the hold, and the hold's blows are timed and dealt inside paint. A defeated walker stays
 * drawn, sets hero.active false on each paint, and moves the game deadline 2000 units ahead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Walker
  extends Sprite
  implements Metrics
{
  public int attackTimer;
  public int step;
  public int threshold;
  public int width;
  public int attackWidth;
  public int height;
  public int swing;
  public long angryUntil;
  public int frame;
  public int stage;
  public int attacksLeft;
  public int moveBudget;
  public int drift;
  public int nextX;
  
  public Walker(int x, int y, GameScreen game)
  {
    super(x, y, sizes[10], sizes[11], 5, game);
    this.attackTimer = 0;
    this.step = 0;
    this.threshold = 4;
    this.width = 37;
    this.attackWidth = 41;
    this.height = 46;
    this.swing = 0;
    this.angryUntil = 0L;
    this.frame = 0;
    this.stage = 0;
    this.attacksLeft = 0;
    this.moveBudget = 0;
    this.drift = 0;
    this.nextX = 0;
    this.health = 100;
    setState(2);
    this.direction = 1;
    this.swing = -5;
  }
  
  public final void paint(Graphics g)
  {
    this.screenX = (this.posX - this.game.cameraX);
    this.screenY = (this.posY - this.game.cameraY);
    
    this.shakeX = 0;
    this.shakeY = 0;
    if (this.hitFlash > 0)
    {
      this.shakeX = (GameScreen.randomInt(3) - 1);
      this.shakeY = (GameScreen.randomInt(3) - 1);
      this.hitFlash -= 1;
    }
    switch (this.state)
    {
    case 1: 
      // update has no case for state 1, so a defeated walker no longer moves; only this paint
      // runs, keeping the hero inactive.
      this.game.hero.active = false;
      g.setClip(this.screenX - this.width / 2 + this.shakeX + this.swing * this.direction, this.screenY - this.height + this.shakeY, this.width, this.height);
       
      g.drawImage(this.game.walkerFrames[this.frame], this.screenX - this.width / 2 + this.shakeX, this.screenY - this.height + this.shakeY, 0);
      g.setClip(0, 0, 176, 208);
      // blinking marker above the defeated walker
      g.drawImage(this.game.markerFrames[this.game.animTimer / 100 & 1], this.screenX, this.screenY - this.height - 5, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2: 
      // Calm: a strip of walk frames indexed by attackTimer/100, which runs 0 to 3 because
      // threshold stays 4.
      if (this.angryUntil < this.game.now)
      {
        this.stage = (this.attackTimer / 100);
        if (this.stage > 6) {
          this.stage = 6;
        }
        g.setClip(this.screenX - this.width / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.width, this.height);
         
        g.drawImage(this.game.walkerFrames[this.frame], this.screenX - this.width / 2 - this.stage * this.width + this.shakeX, this.screenY - this.height + this.shakeY, 0);
      }
      else
      {
        // Angry: frame set 2 or 3 by facing. It shows cell 0 at timer 0 and cell 1 otherwise,
        // lifted 2 pixels during the 200 to 299 phase.
        this.stage = (this.attackTimer / 100);
        if (this.stage != 0)
        {
          if (this.stage == 2) {
            this.shakeY -= 2;
          }
          this.stage = 1;
        }
        g.setClip(this.screenX - this.attackWidth / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.attackWidth, this.height);
         
        g.drawImage(this.game.walkerFrames[(2 + this.frame)], this.screenX - this.attackWidth / 2 - this.stage * this.attackWidth + this.shakeX, this.screenY - this.height + this.shakeY, 0);
      }
      break;
    case 3: 
      this.stage = (this.attackTimer / 100);
      if (this.stage > 5) {
        this.stage = 5;
      }
      g.setClip(this.screenX - this.attackWidth / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.attackWidth, this.height);
       
      // The strike state borrows the shooter's attack strip.
      g.drawImage(this.game.shooterFrames[1][this.frame], this.screenX - this.attackWidth / 2 - this.stage * this.attackWidth + this.shakeX, this.screenY - this.height + this.shakeY, 0);
      break;
    case 111: 
      // the walker holds the hero and hits it until attacksLeft runs out
      this.game.hero.active = false;
      g.setClip(this.screenX - this.width / 2 + this.shakeX + this.swing * this.direction, this.screenY - this.height + this.shakeY, this.width, this.height);
       
      g.drawImage(this.game.walkerFrames[this.frame], this.screenX - this.width / 2 + this.shakeX + this.swing * this.direction, this.screenY - this.height + this.shakeY, 0);
      // swing steps from -5 up to 0 over five paints, and each time it reaches 0 one blow lands.
      // Seven blows of 4 damage take 35 paints and cost 28 health if the hero survives.
      if (this.swing < 0)
      {
        this.swing += 1;
        if (this.swing == 0)
        {
          this.swing = -5;
          if (this.frame == 0) {
            this.game.hero.facingFrame = 1;
          } else {
            this.game.hero.facingFrame = 0;
          }
          this.game.hero.takeDamage(4);
          // Pins the hero 10 pixels in front so it stays inside the hold between blows.
          this.game.hero.posX = (this.posX + 10 * this.direction);
          this.attacksLeft -= 1;
          if (this.game.hero.health <= 0)
          {
            setState(2);
            this.game.hero.active = true;
          }
          // On release the hero is launched with -6 in the walker's facing direction, and the
          // walker turns away.
          if (this.attacksLeft == 0)
          {
            setState(2);
            this.game.hero.active = true;
            this.game.hero.launch(-6);
            this.game.hero.overrideDirection = this.direction;
            this.direction = (-this.direction);
          }
        }
      }
      break;
    }
    g.setClip(0, 0, 176, 208);
  }
  
  public final void update()
  {
    if (this.direction == -1) {
      this.frame = 1;
    }
    if (this.direction == 1) {
      this.frame = 0;
    }
    switch (this.state)
    {
    case 2: 
      this.step = 50;
      // An angry walker strikes only at exactly attackTimer 200 and only while not flashing; a
      // calm walker never strikes here.
      if ((this.attackTimer == 200) && (this.hitFlash == 0) && 
        (this.angryUntil > this.game.now) && 
        (this.game.hero.hitAt(this.screenX + this.direction * 17, this.screenY - 28)))
      {
        this.game.hero.launch(-6);
        this.game.hero.overrideDirection = this.direction;
        this.game.hero.reduceTarget(20);
        this.game.hitX = (this.screenX + this.direction * 19);
        this.game.hitY = (this.screenY - 28);
        this.game.hitTimer = 1;
      }
      // The grab test runs before the timer advances, 10 pixels ahead at the same height, and
      // starts seven blows; setState clears attackTimer before attacksLeft is set.
      if (this.game.hero.hitAt(this.screenX + this.direction * 10, this.screenY - 28))
      {
        setState(111);
        this.attacksLeft = 7;
        return;
      }
      if (this.hitFlash == 0) {
        this.attackTimer += this.step;
      }
      if (this.attackTimer / 100 == this.threshold)
      {
        if (this.threshold > 5)
        {
          this.removed = true;
          setState(4);
        }
        this.attackTimer = 0;
        return;
      }
      if ((this.moveBudget > 0) && (this.attackTimer >= 400))
      {
        this.moveBudget -= 1;
        this.posX += this.drift * 3;
      }
      move(this.direction);
      break;
    case 3: 
      if (this.health <= 0) {
        return;
      }
      this.step = 50;
      if (this.hitFlash == 0) {
        this.attackTimer += this.step;
      }
      // One hero test at exactly attackTimer 200, then a return to patrol at 300.
      if ((this.attackTimer == 200) && (this.game.hero.hitAt(this.screenX + this.direction * 19, this.screenY - 28)))
      {
        this.game.hero.launch(-6);
        this.game.hero.overrideDirection = this.direction;
        this.game.hero.reduceTarget(20);
        this.game.hitX = (this.screenX + this.direction * 19);
        this.game.hitY = (this.screenY - 28);
        this.game.hitTimer = 1;
      }
      move(this.direction);
      if (this.attackTimer / 100 == 3)
      {
        setState(2);
        this.attackTimer = 0;
        return;
      }
      return;
    }
  }
  
  public final void setState(int n)
  {
    this.attackTimer = 0;
    super.setState(n);
  }
  
  public final void takeDamage(int damage)
  {
    // A defeated walker ignores further hits.
    if ((this.health <= 0) || (this.state == 1)) {
      return;
    }
    // Each hit renews the anger window to 5000 units past the current game.now.
    this.angryUntil = (this.game.now + 5000L);
    if ((this.game.hero.posX > this.posX) && (this.direction == -1)) {
      this.direction = 1;
    }
    if ((this.game.hero.posX < this.posX) && (this.direction == 1)) {
      this.direction = -1;
    }
    // A flash of 10 pauses the timer and movement for 10 paints while paint counts it down.
    this.hitFlash = 10;
    this.health -= damage;
    if (this.health <= 0) {
      die();
    }
  }
  
  public final void die()
  {
    // State 1 keeps the walker drawn and blocks hero control; deadline is set 2000 units ahead on
    // the game clock.
    setState(1);
    this.game.addScore(100);
    this.game.deadline = (this.game.now + 2000L);
  }
  
  private void move(int direction)
  {
    if ((direction == 0) || (this.hitFlash > 0)) {
      return;
    }
    this.nextX = this.posX;
    // A calm walker moves 2 pixels per tick, an angry one 3.
    if (this.angryUntil < this.game.now) {
      this.nextX += 2 * this.direction;
    } else {
      this.nextX += 3 * this.direction;
    }
    // Reverses at a wall one pixel up, unless tileValue is 45, or at a ledge with no ground 5
    // pixels below the leading edge.
    if ((this.game.blockedAt(this.nextX + this.direction * this.boxWidth / 2 + this.direction, this.posY - 1) != 0) && (this.game.tileValue != 45) || (this.game.blockedAt(this.nextX + this.direction * this.boxWidth / 2 + this.direction, this.posY + 5) == 0))
    {
      this.direction = (-this.direction);
      return;
    }
    this.posX = this.nextX;
  }
}
