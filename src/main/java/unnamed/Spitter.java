/*
 * Patrols in state 2, turning at walls and ledges, while reloadTimer counts down once per update.
 * At zero it enters state 3, fires at attackTimer 200 and returns to state 2 at 300. attackTimer
 * is also the animation clock that paint reads to pick a strip frame. Death reuses state 2 with a
 * raised threshold, so the spitter drifts away from the hero before it flags itself removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Spitter sprite - enemy that periodically fires a projectile in its facing direction.

public final class Spitter extends Sprite implements Metrics
{
    /**
     * Grows by 50 per flash-free update; divided by 100 it gives the frame index, so each frame
     * lasts two updates.
     */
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

    public Spitter(int x, int y, GameScreen level)
    {
        super(x, y, sizes[6], sizes[7], 3, level);
        attackTimer = 0;
        step = 0;
        threshold = 4;
        width = 43;
        attackWidth = 43;
        height = 50;
        frame = 0;
        reloadTimer = 20;
        moveBudget = 0;
        drift = 0;
        nextX = 0;
        health = 50;
        setState(2);
        direction = 1;
    }

    public final void paint(Graphics g)
    {
        screenX = posX - super.game.cameraX;
        screenY = posY - super.game.cameraY;
        shakeX = 0;
        shakeY = 0;
        // hitFlash counts down in paint, not in update. attackTimer and walking stay paused until
        // it reaches zero.
        if(hitFlash > 0)
        {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitFlash--;
        }
        switch(state)
        {
            case 2: // '\002'
                int stage = attackTimer / 100;
                // The cap at 5 holds the last frame while the death count runs on to 1500.
                if(stage > 5)
                    stage = 5;
                g.setClip((screenX - width / 2) + shakeX , (screenY - height) + shakeY, width, height);
                g.drawImage(super.game.spitterFrames[0][frame], ((screenX - width / 2) - stage * width) + shakeX, (screenY - height) + shakeY, 0);
                break;
            case 3: // '\003'
                stage = attackTimer / 100;
                if(stage > 5)
                    stage = 5;
                g.setClip((screenX - attackWidth / 2) + shakeX, (screenY - height) + shakeY, attackWidth, height);
                g.drawImage(super.game.spitterFrames[1][frame], ((screenX - attackWidth / 2) - stage * attackWidth) + shakeX, (screenY - height) + shakeY, 0);
                break;
            default: // '\0'
                break;            
        }
        // Resets the clip to the whole 176 by 208 area, so later drawing is not cut to this
        // sprite.
        g.setClip(0, 0, 176, 208);
    }

    public final void update()
    {
        if(direction == -1)
            frame = 0;
        if(direction == 1)
            frame = 1;
        switch(state)
        {
            case 2: // '\002'
                // A dead spitter skips the reload, so it never attacks again.
                if(reloadTimer > 0 && health > 0)
                {
                    reloadTimer--;
                    if(reloadTimer == 0)
                    {
                        setState(3);
                        // The next attack waits 20 updates plus a random amount.
                        reloadTimer = GameScreen.randomInt(40) + 20;
                        attackTimer = 0;
                        return;
                    }
                }
                step = 50;
                if(hitFlash == 0)
                    attackTimer += step;
                // While alive, threshold 4 loops the walk over frames 0 to 3. After die it is 15,
                // so counting from 400 to 1500 takes 22 flash-free updates before removal.
                if(attackTimer / 100 == threshold)
                {
                    if(threshold > 10)
                    {
                        removed = true;
                        setState(4);
                    }
                    attackTimer = 0;
                    return;
                }
                // After death, five updates of 3 pixels move it 15 pixels away from the hero.
                if(moveBudget > 0 && attackTimer >= 400)
                {
                    moveBudget--;
                    posX += drift * 3;
                }
                move(direction);
                return;

            case 3: // '\003'
                if(health <= 0)
                    return;
                step = 50;
                if(hitFlash == 0)
                    attackTimer += step;
                // With attackTimer stepping by 50 from 0, it equals 200 with no flash only once,
                // on the fourth flash-free update.
                if(attackTimer == 200 && hitFlash <= 0)
                    super.game.sprites.addElement(new Projectile(posX + 20 * direction, posY - 22, 14, direction, super.game));
                switch(attackTimer / 100)
                {
                case 3: // '\003'
                    setState(2);
                    attackTimer = 0;
                    break;
                }
            //fall through

            default: // '\0'
                break;

        }
    }

    public final void setState(int newState)
    {
        attackTimer = 0;
        super.setState(newState);
    }

    public final void takeDamage(int damage)
    {
        if(health <= 0)
            return;
        // A hit turns the spitter to face the hero before the damage is applied.
        if(super.game.hero.posX > posX && direction == -1)
            direction = 1;
        if(super.game.hero.posX < posX && direction == 1)
            direction = -1;
        hitFlash = 7;
        health -= damage;
        if(health <= 0)
            die();
    }

    public final void die()
    {
        setState(2);
        threshold = 15;
        // Set after setState(2), which zeroes it. 400 starts at frame 4, and direction 0 makes
        // move return at once, so only the drift moves the body.
        attackTimer = 400;
        direction = 0;
        moveBudget = 5;
        drift = posX > super.game.hero.posX ? 1 : -1;
        super.game.addScore(25);
    }

    private void move(int dir)
    {
        if(dir == 0 || state == 3 || hitFlash > 0)
            return;
        // Steps 2 pixels along direction, not dir, and probes one pixel past the leading edge. It
        // turns if that point is blocked at posY - 1 (tile value 45 aside) or has nothing at posY
        // + 5. For example, facing right at x 100 with boxWidth 30, the probe is at 102 + 15 + 1 =
        // 118.
        nextX = posX;
        nextX += 2 * direction;
        if(super.game.blockedAt(nextX + (direction * boxWidth) / 2 + direction, posY - 1) != 0 && super.game.tileValue != 45 ||
                super.game.blockedAt(nextX + (direction * boxWidth) / 2 + direction, posY + 5) == 0)
        {
            direction = -direction;
            return;
        }
        posX = nextX;
    }
}
