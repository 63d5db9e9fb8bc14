/*
 * Patrols in state 2, turning at walls and ledges, until reloadTimer runs out. It then switches to
 * state 3, fires two projectiles in opposite directions at attackTimer 300, and returns to patrol
 * at 400. attackTimer is also the animation clock that paint reads. Death reuses state 2 with
 * threshold 15, so the shooter drifts away from the hero before it is flagged removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter2 extends Sprite implements Metrics {
    public int attackTimer;
    public int step;
    public int threshold;
    public int width;
    public int frame;
    public int reloadTimer;
    public int moveBudget;
    public int drift;
    public int nextX;

    public Shooter2(int x, int y, GameScreen game) {
        super(x, y, sizes[4], sizes[5], 2, game);
        attackTimer = 0;
        step = 0;
        threshold = 4;
        width = 65;
        frame = 0;
        reloadTimer = 20;
        moveBudget = 0;
        drift = 0;
        nextX = 0;
        health = 40;
        setState(2);
        direction = 1;
    }

    public final void paint(Graphics g) {
        screenX = posX - super.game.cameraX;
        screenY = posY - super.game.cameraY;
        shakeX = 0;
        shakeY = 0;
        // hitFlash counts down here in paint, not in update. While it is above zero, attackTimer
        // and walking stay frozen.
        if (hitFlash > 0) {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitFlash--;
        }
        switch (state) {
            case 2: // '\002'
                int stage = attackTimer / 100;
                if (stage > 5) {
                    stage = 5;
                }
                // Patrol frames are a fixed 64 pixels wide, while attack frames use width, which
                // is 65.
                g.setClip((screenX - 32) + shakeX, (screenY - 42) + shakeY, 64, 42);
                g.drawImage(super.game.shooter2Frames[0][frame], (screenX - 32 - stage * 64) + shakeX, (screenY - 42) + shakeY, 0);
                break;

            case 3: // '\003'
                stage = attackTimer / 100;
                if (stage > 5) {
                    stage = 5;
                }
                g.setClip((screenX - width / 2) + shakeX, (screenY - 42) + shakeY, width, 42);
                g.drawImage(super.game.shooter2Frames[1][frame], (screenX - width / 2 - stage * width) + shakeX, (screenY - 42) + shakeY, 0);
                // fall through
            default:
                break;
        }
        // Resets the clip to the full 176 by 208 area, so later drawing is not cut to this sprite.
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
                // This branch is skipped once health is gone, so a dying shooter never fires.
                if (reloadTimer > 0 && health > 0) {
                    reloadTimer--;
                    if (reloadTimer == 0) {
                        setState(3);
                        reloadTimer = GameScreen.randomInt(40) + 20;
                        attackTimer = 0;
                        return;
                    }
                }
                step = 50;
                if (hitFlash == 0) {
                    attackTimer += step;
                }
                // Threshold 4 loops the patrol animation over frames 0 to 3. die raises it to 15,
                // so counting from 400 takes 22 flash-free updates to reach 1500 and remove the
                // sprite.
                if (attackTimer / 100 == threshold) {
                    if (threshold > 10) {
                        removed = true;
                        setState(4);
                    }
                    attackTimer = 0;
                    return;
                }
                if (moveBudget > 0 && attackTimer >= 400) {
                    moveBudget--;
                    posX += drift * 3;
                }
                move(direction);
                return;

            case 3: // '\003'
                if (health <= 0) {
                    return;
                }
                step = 50;
                if (hitFlash == 0) {
                    attackTimer += step;
                }
                // The two shots start 12 pixels apart in height, and the side that gets the lower
                // one swaps with direction: facing -1, the rightward shot leaves at posY - 25.
                if (attackTimer == 300 && hitFlash <= 0) {
                    if (direction == -1) {
                        super.game.sprites.addElement(new Projectile(posX + 32, posY - 25, 13, 1, super.game));
                        super.game.sprites.addElement(new Projectile(posX - 32, posY - 37, 13, -1, super.game));
                    } else {
                        super.game.sprites.addElement(new Projectile(posX + 32, posY - 37, 13, 1, super.game));
                        super.game.sprites.addElement(new Projectile(posX - 32, posY - 25, 13, -1, super.game));
                    }
                }
                // At 400, two updates after the volley, the shooter returns to patrol.
                if (attackTimer / 100 == 4) {
                    setState(2);
                    attackTimer = 0;
                }
                // fall through

            default:
                return;
        }

    }

    public final void setState(int newState) {
        attackTimer = 0;
        super.setState(newState);
    }

    /**
     * A hit does not turn it toward the hero; it only starts a seven-paint flash.
     */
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
        threshold = 15;
        attackTimer = 400;
        direction = 0;
        moveBudget = 5;
        // drift is +1 when the shooter stands right of the hero, so five updates of 3 pixels carry
        // it 15 pixels away.
        drift = posX > super.game.hero.posX ? 1 : -1;
        super.game.addScore(25);
    }

    private void move(int dir) {
        if (dir == 0 || state == 3 || hitFlash > 0) {
            return;
        }
        nextX = posX;
        nextX += 2 * direction;
        // Steps 2 pixels along direction and probes one pixel past the leading edge. It turns if
        // that point is blocked at posY - 1 (tile value 45 aside) or has nothing at posY + 5. For
        // example, facing right at x 100 with boxWidth 30, the probe is at 102 + 15 + 1 = 118.
        if (super.game.blockedAt(nextX + (direction * boxWidth) / 2 + direction, posY - 1) != 0 && super.game.tileValue != 45 || super.game.blockedAt(nextX + (direction * boxWidth) / 2 + direction, posY + 5) == 0) {
            direction = -direction;
            return;
        }
        posX = nextX;
    }
}
