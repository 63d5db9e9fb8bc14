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
    this.hp = 75;
    setState(2);
    this.dir = 1;
  }
  
  public final void paint(Graphics g)
  {
    this.screenX = (this.worldX - this.game.cameraX);
    this.screenY = (this.worldY - this.game.cameraY);
    
    this.shakeX = 0;
    this.shakeY = 0;
    if (this.shakeTimer > 0)
    {
      this.shakeX = (GameScreen.randomInt(3) - 1);
      this.shakeY = (GameScreen.randomInt(3) - 1);
      this.shakeTimer -= 1;
    }
    switch (this.state)
    {
    case 2: 
      int stage = this.attackTimer / 100;
      if (stage > 6) {
        stage = 6;
      }
      g.setClip(this.screenX - this.width / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.width, this.height);
       
      g.drawImage(this.game.enemyFrames[0][this.frame], this.screenX - this.width / 2 - stage * this.width + this.shakeX, this.screenY - this.height + this.shakeY, 0);
       
      break;
    case 3: 
      stage = this.attackTimer / 100;
      if (stage > 5) {
        stage = 5;
      }
      g.setClip(this.screenX - this.attackWidth / 2 + this.shakeX, this.screenY - this.height + this.shakeY, this.attackWidth, this.height);
       
      g.drawImage(this.game.enemyFrames[1][this.frame], this.screenX - this.attackWidth / 2 - stage * this.attackWidth + this.shakeX, this.screenY - this.height + this.shakeY, 0);
       
    }
    g.setClip(0, 0, 176, 208);
  }
  
  public final void update()
  {
    if (this.dir == -1) {
      this.frame = 1;
    }
    if (this.dir == 1) {
      this.frame = 0;
    }
    switch (this.state)
    {
    case 2: 
      if ((this.reloadTimer > 0) && (this.hp > 0))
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
      if (this.shakeTimer == 0) {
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
        this.worldX += this.drift * 3;
      }
      move(this.dir);
      break;
    case 3: 
      if (this.hp <= 0) {
        return;
      }
      this.step = 50;
      if (this.shakeTimer == 0) {
        this.attackTimer += this.step;
      }
      if ((this.attackTimer == 200) && (this.game.hero.overlaps(this.screenX + this.dir * 19, this.screenY - 28)))
      {
        this.game.hero.knockBack(-6);
        this.game.hero.knockDir = this.dir;
        this.game.hero.reduceTarget(20);
        this.game.hitX = (this.screenX + this.dir * 19);
        this.game.hitY = (this.screenY - 28);
        this.game.hitTimer = 1;
      }
      move(this.dir);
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
  
  public final void hit(int damage)
  {
    if (this.hp <= 0) {
      return;
    }
    if ((this.game.hero.worldX > this.worldX) && (this.dir == -1)) {
      this.dir = 1;
    }
    if ((this.game.hero.worldX < this.worldX) && (this.dir == 1)) {
      this.dir = -1;
    }
    this.shakeTimer = 7;
    this.hp -= damage;
    if (this.hp <= 0) {
      die();
    }
  }
  
  public final void die()
  {
    setState(2);
    this.threshold = 15;
    this.attackTimer = 400;
    this.dir = 0;
    this.moveBudget = 5;
    this.drift = (this.worldX > this.game.hero.worldX ? 1 : -1);
    this.game.addScore(25);
  }
  
  private void move(int direction)
  {
    if ((direction == 0) || (this.shakeTimer > 0)) {
      return;
    }
    this.nextX = this.worldX;
    this.nextX += 2 * this.dir;
    if ((this.game.blockedAt(this.nextX + this.dir * this.bodyWidth / 2 + this.dir, this.worldY - 1) != 0) && (this.game.tileValue != 45) || (this.game.blockedAt(this.nextX + this.dir * this.bodyWidth / 2 + this.dir, this.worldY + 5) == 0))
    {
      this.dir = (-this.dir);
      return;
    }
    this.worldX = this.nextX;
  }
}
