package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile
  extends Sprite
  implements Metrics
{
  public int velocityY;
  
  public Projectile(int x, int y, int type, int facingDir, GameScreen game)
  {
    super(x, y, 4, 4, type, game);
    this.velocityY = 0;
    setState(2);
    switch (this.kind)
    {
    case 13: 
      this.dir = facingDir;
      break;
    case 14: 
      this.animTicks = 0;
      this.velocityY = 0;
      break;
    case 15: 
      this.velocityY = -5;
    }
    this.dir = facingDir;
  }
  
  public final void update()
  {
    switch (this.kind)
    {
    case 13: 
      this.worldX += 3 * this.dir;
      if (this.game.blockedAt(this.worldX, this.worldY) != 0)
      {
        this.removed = true;
        this.game.spawnParticles(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 0, 1, 1, 5);
         
        return;
      }
      if (((this.worldX < this.game.cameraX - 10) && (this.dir == -1)) || ((this.worldX > this.game.cameraX + 176 + 10) && (this.dir == 1))) {
        this.removed = true;
      }
      if (this.game.hero.overlaps(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY))
      {
        this.removed = true;
        this.game.spawnParticles(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 0, 1, 1, 5);
         
        this.game.hero.onHit(15);
        return;
      }
      break;
    case 14: 
      if (this.dir == -1) {
        this.facing = 1;
      }
      if (this.dir == 1) {
        this.facing = 0;
      }
      if ((this.worldX < this.game.cameraX - 10) || (this.worldX > this.game.cameraX + 176 + 10)) {
        this.removed = true;
      }
      if (this.worldY < this.game.cameraY - 208) {
        this.removed = true;
      }
      this.animTicks += 50;
      if (this.animTicks / 100 == 4) {
        this.animTicks = 200;
      }
      this.worldY += this.velocityY / 100;
      this.velocityY -= 20;
      if (this.velocityY / 100 == -10)
      {
        this.velocityY = -10;
      }
      else
      {
        this.worldX += 3 * this.dir;
      }
      if (this.game.hero.overlaps(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY))
      {
        this.game.hero.onHit(5);
        if (this.game.hero.reverseTicks <= 0) {
          this.game.hero.reverseTicks = 40;
        }
        this.removed = true;
        return;
      }
      break;
    case 15: 
      this.worldY += this.velocityY;
      this.velocityY += 1;
      if (this.velocityY > 10) {
        this.velocityY = 10;
      }
      if (this.game.blockedAt(this.worldX, this.worldY) != 0)
      {
        this.removed = true;
        this.game.spawnParticles(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 0, 0, 1, 5);
         
        return;
      }
      if (this.game.hero.overlaps(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY))
      {
        this.removed = true;
        this.game.spawnParticles(this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 0, 0, 1, 5);
         
        this.game.hero.onHit(10);
        this.game.hero.slowTicks = 80;
      }
      return;
    }
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    switch (this.kind)
    {
    case 13: 
      g.drawImage(this.game.tileImageT, this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 3);
      break;
    case 14: 
      g.setClip(this.worldX - this.game.cameraX - 9, this.worldY - this.game.cameraY - 8, 19, 17);
      g.drawImage(this.game.tileImageRow[this.facing], this.worldX - this.game.cameraX - 9 - 19 * (this.animTicks / 100), this.worldY - this.game.cameraY - 8, 0);
      break;
    case 15: 
      g.drawImage(this.game.tileImageU, this.worldX - this.game.cameraX, this.worldY - this.game.cameraY, 3);
    }
  }
}
