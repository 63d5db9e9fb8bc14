/*
 * Drives a patrolling enemy with 75 health through a walk state (2) and a strike state (3). Both
 * are animated by attackTimer, which grows 50 per tick unless a hit flash is running. A
 * reloadTimer countdown switches walking into a strike, and each strike can knock the hero back
 * once. Damage turns the shooter to face the hero, and death turns the walk state into a
 * drift-and-fade run that ends in removal. paint counts down hitFlash and stores the screen
 * position that update then tests against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter
  extends Sprite
  implements Metrics
{
  public int attackTimer;
  public int step;
  public int threshold;
  public int width;
  public int attackWidth;
  public int height;
  public int frame;
  public int reloadTimer;
  public int moveBudget;
  public int drift;
  public int nextX;
  
  public Shooter(int x, int y, GameScreen game)
  {
    super(x, y, sizes[8], sizes[9], 4, game);
    this.attackTimer = 0;
    this.step = 0;
    this.threshold = 4;
    this.width = 39;
    this.attackWidth = 39;
    this.height = 49;
    this.frame = 0;
    this.reloadTimer = 20;
    this.moveBudget = 0;
    this.drift = 0;
    this.nextX = 0;
    this.health = 75;
    setState(2);
    this.direction = 1;
  }
  
  public final void paint(Graphics g)
  {
    this.screenX = (this.posX - this.game.cameraX);
    this.screenY = (this.posY - this.game.cameraY);
    
    this.shakeX = 0;
    this.shakeY = 0;
    if (this.hitFlash > 0)
    {
      // Jitters the sprite by -1 to 1 pixels on each axis while hitFlash counts down, once per
      // paint.
      this.shakeX = (GameScreen.randomInt(3) - 1);
      this.shakeY = (GameScreen.randomInt(3) - 1);
      this.hitFlash -= 1;
    }
    switch (this.state)
    {
    case 2: 
      // Frames sit in a horizontal strip: the clip shows one cell, and the image shifts left by
      // stage cell widths.
      int stage = this.attackTimer / 100;
      if (stage > 6) {
        stage = 6;
      }
      g.setClip(this.screenX - this.width / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.width, this.height);
       
      g.drawImage(this.game.shooterFrames[0][this.frame], this.screenX - this.width / 2 - stage * this.width + this.shakeX, this.screenY - this.height + this.shakeY, 0);
       
      break;
    case 3: 
      stage = this.attackTimer / 100;
      if (stage > 5) {
        stage = 5;
      }
      g.setClip(this.screenX - this.attackWidth / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.attackWidth, this.height);
       
      g.drawImage(this.game.shooterFrames[1][this.frame], this.screenX - this.attackWidth / 2 - stage * this.attackWidth + this.shakeX, this.screenY - this.height + this.shakeY, 0);
       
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
      // Skipped once health is gone, so a dead shooter never starts another strike. After the
      // first 20-tick countdown, later waits last 10 to 39 ticks.
      if ((this.reloadTimer > 0) && (this.health > 0))
      {
        this.reloadTimer -= 1;
        if (this.reloadTimer == 0)
        {
          setState(3);
          this.reloadTimer = (GameScreen.randomInt(30) + 10);
          this.attackTimer = 0;
          return;
        }
      }
      this.step = 50;
      if (this.hitFlash == 0) {
        this.attackTimer += this.step;
      }
      // With threshold 4 the walk cycle resets at attackTimer 400, showing frames 0 to 3. After
      // die, threshold 15 lets the timer run from 400 to 1500, which takes 22 ticks, before
      // removal; paint holds frame 6 meanwhile.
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
      // The hero is tested only at exactly attackTimer 200, on the fourth advancing tick, at a
      // point 19 pixels ahead and 28 up, using the screen position from the last paint.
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
    // Every state change restarts the animation timer.
    this.attackTimer = 0;
    super.setState(n);
  }
  
  public final void takeDamage(int damage)
  {
    if (this.health <= 0) {
      return;
    }
    if ((this.game.hero.posX > this.posX) && (this.direction == -1)) {
      this.direction = 1;
    }
    if ((this.game.hero.posX < this.posX) && (this.direction == 1)) {
      this.direction = -1;
    }
    this.hitFlash = 7;
    this.health -= damage;
    if (this.health <= 0) {
      die();
    }
  }
  
  public final void die()
  {
    // Reuses the walk state as a death run: direction 0 makes move do nothing, and for five ticks
    // the shooter drifts 3 pixels per tick away from the hero.
    setState(2);
    this.threshold = 15;
    this.attackTimer = 400;
    this.direction = 0;
    this.moveBudget = 5;
    this.drift = (this.posX > this.game.hero.posX ? 1 : -1);
    this.game.addScore(25);
  }
  
  private void move(int direction)
  {
    if ((direction == 0) || (this.hitFlash > 0)) {
      return;
    }
    this.nextX = this.posX;
    this.nextX += 2 * this.direction;
    // Turns around at a wall one pixel above its feet, unless tileValue is 45, or where no ground
    // lies 5 pixels below the leading edge; so it paces back and forth on a platform.
    if ((this.game.blockedAt(this.nextX + this.direction * this.boxWidth / 2 + this.direction, this.posY - 1) != 0) && (this.game.tileValue != 45) || (this.game.blockedAt(this.nextX + this.direction * this.boxWidth / 2 + this.direction, this.posY + 5) == 0))
    {
      this.direction = (-this.direction);
      return;
    }
    this.posX = this.nextX;
  }
}
