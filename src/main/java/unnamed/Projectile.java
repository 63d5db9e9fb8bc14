/*
 * Moves and draws three kinds of enemy shot, chosen by kind: 13 flies straight, 14 drifts and then
 * rises, and 15 arcs under gravity. Each update moves the shot and checks it against terrain, the
 * view and the hero. When the shot ends, update sets removed, in some cases with particles. paint
 * draws the shot relative to the game camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile
  extends Sprite
  implements Metrics
{
  public Projectile(int x, int y, int type, int facingDir, GameScreen game)
  {
    super(x, y, 4, 4, type, game);
    this.velocityY = 0;
    setState(2);
    // Kind 14 starts still, at animation frame 0; kind 15 starts with an upward speed of 5 pixels
    // per tick.
    switch (this.kind)
    {
    case 13: 
      this.direction = facingDir;
      break;
    case 14: 
      this.animTime = 0;
      this.velocityY = 0;
      break;
    case 15: 
      this.velocityY = -5;
    }
    this.direction = facingDir;
  }
  
  public final void update()
  {
    switch (this.kind)
    {
    case 13: 
      this.posX += 3 * this.direction;
      if (this.game.blockedAt(this.posX, this.posY) != 0)
      {
        this.removed = true;
        this.game.spawnParticles(this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0, 1, 1, 5);
         
        return;
      }
      // Leaving the 176-pixel-wide view by more than 10 pixels in the direction of travel removes
      // the shot, but the hero check below still runs this tick.
      if (((this.posX < this.game.cameraX - 10) && (this.direction == -1)) || ((this.posX > this.game.cameraX + 176 + 10) && (this.direction == 1))) {
        this.removed = true;
      }
      if (this.game.hero.hitAt(this.posX - this.game.cameraX, this.posY - this.game.cameraY))
      {
        this.removed = true;
        this.game.spawnParticles(this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0, 1, 1, 5);
         
        this.game.hero.takeDamage(15);
        return;
      }
      break;
    case 14: 
      if (this.direction == -1) {
        this.facingFrame = 1;
      }
      if (this.direction == 1) {
        this.facingFrame = 0;
      }
      if ((this.posX < this.game.cameraX - 10) || (this.posX > this.game.cameraX + 176 + 10)) {
        this.removed = true;
      }
      // A rising shot is also removed once it is more than one screen height (208) above the
      // camera.
      if (this.posY < this.game.cameraY - 208) {
        this.removed = true;
      }
      this.animTime += 50;
      // animTime grows by 50 per tick, giving frames 0 to 3; at 400 it drops back to 200, so after
      // the first pass only frames 2 and 3 loop.
      if (this.animTime / 100 == 4) {
        this.animTime = 200;
      }
      // velocityY is in hundredths of a pixel and drops by 20 per tick. After 50 ticks it reaches
      // -1000 and is held there, so the shot then rises 10 pixels per tick with no sideways
      // motion.
      this.posY += this.velocityY / 100;
      this.velocityY -= 20;
      if (this.velocityY / 100 == -10)
      {
        this.velocityY = -1000;
      }
      else
      {
        this.posX += 3 * this.direction;
      }
      if (this.game.hero.hitAt(this.posX - this.game.cameraX, this.posY - this.game.cameraY))
      {
        this.game.hero.takeDamage(5);
        // Only starts a new 40-tick reverse period; a period already running is not extended.
        if (this.game.hero.reverseTicks <= 0) {
          this.game.hero.reverseTicks = 40;
        }
        this.removed = true;
        return;
      }
      break;
    case 15: 
      // Gravity of 1 per tick: starting from -5, the shot rises for five ticks and then falls, at
      // most 10 pixels per tick.
      this.posY += this.velocityY;
      this.velocityY += 1;
      if (this.velocityY > 10) {
        this.velocityY = 10;
      }
      if (this.game.blockedAt(this.posX, this.posY) != 0)
      {
        this.removed = true;
        this.game.spawnParticles(this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0, 0, 1, 5);
         
        return;
      }
      if (this.game.hero.hitAt(this.posX - this.game.cameraX, this.posY - this.game.cameraY))
      {
        this.removed = true;
        this.game.spawnParticles(this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0, 0, 1, 5);
         
        this.game.hero.takeDamage(10);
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
      g.drawImage(this.game.bulletImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 14: 
      // Clips to one 19x17 cell and shifts the image strip left by 19 pixels per frame, so only
      // frame animTime/100 shows.
      g.setClip(this.posX - this.game.cameraX - 9, this.posY - this.game.cameraY - 8, 19, 17);
      g.drawImage(this.game.bubbleFrames[this.facingFrame], this.posX - this.game.cameraX - 9 - 19 * (this.animTime / 100), this.posY - this.game.cameraY - 8, 0);
      break;
    case 15: 
      g.drawImage(this.game.blobImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
