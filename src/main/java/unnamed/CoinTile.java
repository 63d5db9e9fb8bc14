/*
 * Stationary enemy that turns to face the hero every frame and, when its countdown runs out, adds
 * a Projectile to the level's sprite list just ahead of itself. takeDamage sets hitFlash, which
 * makes paint jitter the image until it counts down. A killing hit adds score and marks the sprite
 * removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// CoinTile sprite - enemy that sits still facing the hero and now and then throws a blob that slows it.

public final class CoinTile extends Sprite implements Metrics
{
    public int reloadTimer;

    public CoinTile(int x, int y, GameScreen level)
    {
        // The box size comes from Metrics entries 2 and 3 (30 by 30), and the kind is 1.
        super(x, y, sizes[2], sizes[3], 1, level);
        reloadTimer = 20;
        health = 30;
        direction = 1;
    }

    public final void paint(Graphics g)
    {
        screenX = posX - super.game.cameraX;
        screenY = posY - super.game.cameraY;
        shakeX = 0;
        shakeY = 0;
        if(hitFlash > 0)
        {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitFlash--;
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(super.game.coinTileFrames[facingFrame], screenX + shakeX, screenY + shakeY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update()
    {
        // A hero standing exactly at posX counts as being to the right (direction 1).
        direction = super.game.hero.posX < posX ? -1 : 1;
        facingFrame = direction == -1 ? 0 : 1;
        if(reloadTimer > 0 && health > 0)
        {
            reloadTimer--;
            if(reloadTimer == 0)
            {
                super.game.sprites.addElement(new Projectile(posX + 20 * direction, posY - 20, 15, direction, super.game));
                // The next throw waits a random time plus a floor of 20 frames.
                reloadTimer = GameScreen.randomInt(40) + 20;
            }
        }
    }

    public final void takeDamage(int damage)
    {
        // This guard keeps later hits on a dead sprite from scoring a second time.
        if(health <= 0)
            return;
        hitFlash = 7;
        health -= damage;
        if(health <= 0)
        {
            super.game.addScore(25);
            removed = true;
        }
    }
}
