package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter2 extends Sprite implements Metrics {
    public int shotTimer;
    public int stepSize;
    public int fireThreshold;
    public int width;
    public int frame;
    public int idleTimer;
    public int volleyLeft;
    public int pushDir;
    public int oldX;

    public Shooter2(int x, int y, GameScreen game) {
        super(x, y, sizes[4], sizes[5], 2, game);
        shotTimer = 0;
        stepSize = 0;
        fireThreshold = 4;
        width = 65;
        frame = 0;
        idleTimer = 20;
        volleyLeft = 0;
        pushDir = 0;
        oldX = 0;
        health = 40;
        setState(2);
        direction = 1;
    }

    public final void paint(Graphics g) {
        screenX = posX - super.game.cameraX;
        screenY = posY - super.game.cameraY;
        shakeX = 0;
        shakeY = 0;
        if (hitFlash > 0) {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitFlash--;
        }
        switch (state) {
            case 2: // '\002'
                int k = shotTimer / 100;
                if (k > 5) {
                    k = 5;
                }
                g.setClip((screenX - 32) + shakeX, (screenY - 42) + shakeY, 64, 42);
                g.drawImage(super.game.shooter2Frames[0][frame], (screenX - 32 - k * 64) + shakeX, (screenY - 42) + shakeY, 0);
                break;

            case 3: // '\003'
                k = shotTimer / 100;
                if (k > 5) {
                    k = 5;
                }
                g.setClip((screenX - width / 2) + shakeX, (screenY - 42) + shakeY, width, 42);
                g.drawImage(super.game.shooter2Frames[1][frame], (screenX - width / 2 - k * width) + shakeX, (screenY - 42) + shakeY, 0);
                // fall through
            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
    }

    public final void update() {
        if (direction == -1) {
            frame = 0;
        }
        if (direction == 1) {
            frame = 1;
        }
        switch (state) {
            case 2: // '\002'
                if (idleTimer > 0 && health > 0) {
                    idleTimer--;
                    if (idleTimer == 0) {
                        setState(3);
                        idleTimer = GameScreen.randomInt(40) + 20;
                        shotTimer = 0;
                        return;
                    }
                }
                stepSize = 50;
                if (hitFlash == 0) {
                    shotTimer += stepSize;
                }
                if (shotTimer / 100 == fireThreshold) {
                    if (fireThreshold > 10) {
                        removed = true;
                        setState(4);
                    }
                    shotTimer = 0;
                    return;
                }
                if (volleyLeft > 0 && shotTimer >= 400) {
                    volleyLeft--;
                    posX += pushDir * 3;
                }
                move(direction);
                return;

            case 3: // '\003'
                if (health <= 0) {
                    return;
                }
                stepSize = 50;
                if (hitFlash == 0) {
                    shotTimer += stepSize;
                }
                if (shotTimer == 300 && hitFlash <= 0) {
                    if (direction == -1) {
                        super.game.sprites.addElement(new Projectile(posX + 32, posY - 25, 13, 1, super.game));
                        super.game.sprites.addElement(new Projectile(posX - 32, posY - 37, 13, -1, super.game));
                    } else {
                        super.game.sprites.addElement(new Projectile(posX + 32, posY - 37, 13, 1, super.game));
                        super.game.sprites.addElement(new Projectile(posX - 32, posY - 25, 13, -1, super.game));
                    }
                }
                if (shotTimer / 100 == 4) {
                    setState(2);
                    shotTimer = 0;
                }
                // fall through

            default:
                return;
        }

    }

    public final void setState(int newState) {
        shotTimer = 0;
        super.setState(newState);
    }

    public final void takeDamage(int damage) {
        if (health <= 0) {
            return;
        }
        hitFlash = 7;
        health -= damage;
        if (health <= 0) {
            die();
        }
    }

    public final void die() {
        setState(2);
        fireThreshold = 15;
        shotTimer = 400;
        direction = 0;
        volleyLeft = 5;
        pushDir = posX > super.game.hero.posX ? 1 : -1;
        super.game.addScore(25);
    }

    private void move(int dir) {
        if (dir == 0 || state == 3 || hitFlash > 0) {
            return;
        }
        oldX = posX;
        oldX += 2 * direction;
        if (super.game.blockedAt(oldX + (direction * boxWidth) / 2 + direction, posY - 1) != 0 && super.game.tileValue != 45 || super.game.blockedAt(oldX + (direction * boxWidth) / 2 + direction, posY + 5) == 0) {
            direction = -direction;
            return;
        }
        posX = oldX;
    }
}
