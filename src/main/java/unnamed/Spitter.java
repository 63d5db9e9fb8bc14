package unnamed;

import javax.microedition.lcdui.Graphics;

// Spitter sprite - enemy that periodically fires a projectile in its facing direction.

public final class Spitter extends Sprite implements Metrics
{
    public int shotTimer;
    public int stepSize;
    public int fireThreshold;
    public int width;
    public int width2;
    public int height;
    public int frame;
    public int idleTimer;
    public int volleyLeft;
    public int pushDir;
    public int oldX;

    public Spitter(int x, int y, GameScreen level)
    {
        super(x, y, sizes[6], sizes[7], 3, level);
        shotTimer = 0;
        stepSize = 0;
        fireThreshold = 4;
        width = 43;
        width2 = 43;
        height = 50;
        frame = 0;
        idleTimer = 20;
        volleyLeft = 0;
        pushDir = 0;
        oldX = 0;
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
        if(hitFlash > 0)
        {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitFlash--;
        }
        switch(state)
        {
            case 2: // '\002'
                int i = shotTimer / 100;
                if(i > 5)
                    i = 5;
                g.setClip((screenX - width / 2) + shakeX , (screenY - height) + shakeY, width, height);
                g.drawImage(super.game.spitterFrames[0][frame], ((screenX - width / 2) - i * width) + shakeX, (screenY - height) + shakeY, 0);
                break;
            case 3: // '\003'
                i = shotTimer / 100;
                if(i > 5)
                    i = 5;
                g.setClip((screenX - width2 / 2) + shakeX, (screenY - height) + shakeY, width2, height);
                g.drawImage(super.game.spitterFrames[1][frame], ((screenX - width2 / 2) - i * width2) + shakeX, (screenY - height) + shakeY, 0);
                break;
            default: // '\0'
                break;            
        }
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
                if(idleTimer > 0 && health > 0)
                {
                    idleTimer--;
                    if(idleTimer == 0)
                    {
                        setState(3);
                        idleTimer = GameScreen.randomInt(40) + 20;
                        shotTimer = 0;
                        return;
                    }
                }
                stepSize = 50;
                if(hitFlash == 0)
                    shotTimer += stepSize;
                if(shotTimer / 100 == fireThreshold)
                {
                    if(fireThreshold > 10)
                    {
                        removed = true;
                        setState(4);
                    }
                    shotTimer = 0;
                    return;
                }
                if(volleyLeft > 0 && shotTimer >= 400)
                {
                    volleyLeft--;
                    posX += pushDir * 3;
                }
                move(direction);
                return;

            case 3: // '\003'
                if(health <= 0)
                    return;
                stepSize = 50;
                if(hitFlash == 0)
                    shotTimer += stepSize;
                if(shotTimer == 200 && hitFlash <= 0)
                    super.game.sprites.addElement(new Projectile(posX + 20 * direction, posY - 22, 14, direction, super.game));
                switch(shotTimer / 100)
                {
                case 3: // '\003'
                    setState(2);
                    shotTimer = 0;
                    break;
                }
            //fall through

            default: // '\0'
                break;

        }
    }

    public final void setState(int newState)
    {
        shotTimer = 0;
        super.setState(newState);
    }

    public final void takeDamage(int damage)
    {
        if(health <= 0)
            return;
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
        fireThreshold = 15;
        shotTimer = 400;
        direction = 0;
        volleyLeft = 5;
        pushDir = posX > super.game.hero.posX ? 1 : -1;
        super.game.addScore(25);
    }

    private void move(int dir)
    {
        if(dir == 0 || state == 3 || hitFlash > 0)
            return;
        oldX = posX;
        oldX += 2 * direction;
        if(super.game.blockedAt(oldX + (direction * boxWidth) / 2 + direction, posY - 1) != 0 && super.game.tileValue != 45 ||
                super.game.blockedAt(oldX + (direction * boxWidth) / 2 + direction, posY + 5) == 0)
        {
            direction = -direction;
            return;
        }
        posX = oldX;
    }
}
