/*
 * Runs the hero once per update. Health eases toward targetHealth, a finished death spends a life
 * or ends the game, the hero moves and animates by state, and the tile under it is checked for
 * letters, pickups and hazards. paint draws the strip for the current state, or the stun strip
 * while stunTimer is not negative. The attack frames call the game's collideWithObjects with
 * screen coordinates and the current power. attack, jump, takeDamage and reduceTarget are the
 * calls other code makes, with state 3 as the ground attack and state 4 as dying.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite implements Metrics
{
    public int standWidth = 42;
    public int standHeight = 46;
    public int airAttackWidth = 39;
    public int airAttackHeight = 47;
    public int groundAttackWidth = 44;
    public int groundAttackHeight = 55;
    public int dyingWidth = 52;
    public int dyingHeight = 45;
    public int stunWidth = 37;
    public int stunHeight = 50;
    public int baseAirPower = 15;
    public int baseGroundPower = 10;
    public int groundPower = baseGroundPower;
    public int airPower = baseAirPower;
    /**
     * Holds two sets of five width-height pairs, in the order stand, air attack, ground attack,
     * stun, dying. The first set equals the field defaults, and the second differs only in its
     * first three widths.
     */
    public byte[] frameTable = new byte[]{
        42, 46, 39, 47, 44,
        55, 37, 50, 52, 45,
        46, 46, 42, 47, 49,
        55, 37, 50, 52, 45
    };
    public boolean active = true;
    public int hitLimit = 0;
    public int step = 0;
    public int startX = 0;
    public int startY = 0;
    public int world;
    public int targetHealth;
    public int facingSign = 0;
    /**
     * Set to 200 by a hit; paint lowers it by 50 per frame and shows the stun strip while it is
     * zero or above.
     */
    public int stunTimer = 0;
    public boolean dead = false;
    public int slowTicks = 0;
    public int nextX = 0;
    public int dirSign = 0;
    public int reverseTicks = 0;
    public boolean canHit = false;

    public Player2(int x, int y, int world, GameScreen level)
    {
        super(x, y, sizes[0], sizes[1], 0, level);
        startX = x;
        startY = y;
        this.world = world;
        // World 1 uses stand, air and ground widths of 46, 42 and 49 instead of 42, 39 and 44.
        if(this.world == 1)
        {
            standWidth = frameTable[10];
            airAttackWidth = frameTable[12];
            groundAttackWidth = frameTable[14];
        }
        setState(0);
        direction = 1;
        stunTimer = 0;
        health = 100;
        targetHealth = health;
        active = true;
    }

    public final void paint(Graphics g)
    {
        screenX = posX - super.game.cameraX;
        screenY = posY - super.game.cameraY;
        // While invulnerable, the hero is not drawn when animTimer / 100 is 0 or 2, so it blinks.
        if(super.game.invulnerableUntil > super.game.now && (super.game.animTimer / 100 == 2 || super.game.animTimer / 100 == 0))
            return;
        // The constructor and reset leave stunTimer at 0, so the first paint after either shows
        // one stun frame before it drops to -50.
        if(stunTimer < 0)
        {
            switch(state)
            {
            case 0: // '\0'
                g.setClip(screenX - airAttackWidth / 2, screenY - airAttackHeight, airAttackWidth, airAttackHeight);
                // animTime / 100 picks the column, and the image is shifted left by that many
                // frame widths under the clip.
                g.drawImage(super.game.heroFrames[1][facingFrame], (screenX - airAttackWidth / 2) - (animTime / 100) * airAttackWidth, screenY - airAttackHeight, 0);
                // This reads as frame 1, or as frame 2 while canHit, so frame 1 calls
                // collideWithObjects whatever canHit is. The hit point is 20 pixels ahead on the
                // facing side.
                if(animTime / 100 == 1 || animTime / 100 == 2 && canHit)
                    super.game.collideWithObjects(screenX + facingSign * 20, (screenY - standHeight) + 30, airPower);
                break;

            case 1: // '\001'
                g.setClip(screenX - standWidth / 2, screenY - standHeight, standWidth, standHeight);
                g.drawImage(super.game.heroFrames[0][facingFrame], screenX - standWidth / 2, screenY - standHeight, 0);
                break;

            case 2: // '\002'
                g.setClip(screenX - standWidth / 2, screenY - standHeight, standWidth, standHeight);
                g.drawImage(super.game.heroFrames[0][facingFrame], (screenX - standWidth / 2) - (animTime / 100) * standWidth, screenY - standHeight, 0);
                break;

            case 3: // '\003'
                // When facingFrame is 1, both the clip and the image move 3 pixels left.
                g.setClip((screenX - groundAttackWidth / 2) - facingFrame * 3, screenY - groundAttackHeight, groundAttackWidth, groundAttackHeight);
                g.drawImage(super.game.heroFrames[2][facingFrame], (screenX - groundAttackWidth / 2) - (animTime / 100) * groundAttackWidth - facingFrame * 3, screenY - groundAttackHeight, 0);
                break;

            case 4: // '\004'
                g.setClip(screenX - dyingWidth / 2, screenY - dyingHeight, dyingWidth, dyingHeight);
                // Dying switches between two frames on the game's animTimer, not on animTime.
                g.drawImage(super.game.dyingHeroImage, (screenX - dyingWidth / 2) - (super.game.animTimer / 100 & 1) * dyingWidth, screenY - dyingHeight, 0);
                break;
            }
        } else
        {
            g.setClip(screenX - stunWidth / 2, screenY - stunHeight, stunWidth, stunHeight);
            // From 200, the frames shown are (stunTimer / 100) & 3 = 2, 1, 1, 0, 0 over five
            // paints.
            g.drawImage(super.game.heroFrames[3][facingFrame], (screenX - stunWidth / 2) - ((stunTimer / 100) & 3) * stunWidth, screenY - stunHeight, 0);
            stunTimer -= 50;
        }
        // The bubble marks reversed controls: a 19 by 17 frame drawn above the hero's box,
        // switching between two frames.
        if(reverseTicks > 0)
        {
            g.setClip(posX - super.game.cameraX - 9, posY - super.game.cameraY - boxHeight, 19, 17);
            g.drawImage(super.game.bubbleFrames[facingFrame], ((posX - super.game.cameraX - 9) - 19 * ((3 + super.game.animTimer / 100) & 1)), posY - super.game.cameraY - boxHeight, 0);
        }
    }

    private void reset()
    {
        dead = false;
        posX = startX;
        posY = startY;
        // Health restarts at 2, which is above the death check, and then climbs 2 per update to
        // targetHealth 100.
        health = 2;
        targetHealth = 100;
        reverseTicks = 0;
        slowTicks = 0;
        stunTimer = 0;
        direction = 1;
        facingFrame = 1;
        state = 1;
        overrideDirection = 0;
        super.game.updateCamera();
        super.game.setState(2);
    }

    public final void update()
    {
        super.update();
        // Power is rebuilt from the base values every update, so the bonus ends when shieldUntil
        // passes. With the shield, air power 15 becomes 20 and ground power 10 becomes 13.
        airPower = baseAirPower;
        groundPower = baseGroundPower;
        if(super.game.shieldUntil > super.game.now)
        {
            airPower += baseAirPower / 3;
            groundPower += baseGroundPower / 3;
        }
        // Shown health moves 2 points per update toward targetHealth, so damage and healing appear
        // gradually.
        if(targetHealth < health)
            health -= 2;
        if(targetHealth > health)
            health += 2;
        // Direction 0 leaves facingFrame as it was, so a hero that stops keeps facing the same
        // way.
        if(direction == -1)
            facingFrame = 0;
        if(direction == 1)
            facingFrame = 1;
        // An inactive hero still eases health and facing but does nothing else.
        if(!active)
            return;
        if(health <= 0 && state != 4)
        {
            die();
            return;
        }
        facingSign = facingFrame != 0 ? 1 : -1;
        // dead is set by the state 4 branch once the body has fallen off screen, and the next
        // update spends a life here.
        if(dead)
        {
            if(super.game.lives > 1)
            {
                super.game.lives--;
                reset();
                super.game.openDialog(6 + GameScreen.randomInt(3));
                return;
            }
            // The last life takes lives to 0 and sets gameOver. dead stays true, so later updates
            // reach the lives == 0 branch and call setState(121).
            if(super.game.lives == 1)
            {
                super.game.lives--;
                super.game.openDialog(9);
                super.game.gameOver = true;
                return;
            }
            if(super.game.lives == 0)
                super.game.setState(121);
            return;
        }
        move(overrideDirection != 0 ? overrideDirection : direction);
        switch(state)
        {
        case 0: // '\0'
            // The air strip only advances after attack sets hitLimit. With step 25 and hitLimit 3,
            // it takes 12 updates to reach frame 3, and then it holds there.
            if(animTime / 100 < hitLimit)
                animTime += step;
            break;

        case 1: // '\001'
            if(direction != 0)
                setState(2);
            break;

        case 2: // '\002'
            animTime += 50;
            // The walk loops once animTime / 100 reaches the strip's frame count, which is the
            // image width divided by standWidth.
            if(animTime / 100 == super.game.heroFrames[0][facingFrame].getWidth() / standWidth)
                animTime = 0;
            if(direction == 0)
                setState(1);
            break;

        case 3: // '\003'
            // Step is forced to 50 here whatever attack set, so each frame lasts two updates.
            step = 50;
            animTime += step;
            if(animTime / 100 == super.game.heroFrames[2][facingFrame].getWidth() / groundAttackWidth)
                setState(1);
            // From frame 3 on, every update while canHit hits 18 pixels ahead with groundPower.
            if(animTime / 100 >= 3 && canHit)
                super.game.collideWithObjects(screenX + facingSign * 18, (screenY - standHeight) + 21, groundPower);
            break;

        case 4: // '\004'
            // The fall starts at the -9 set by die and velocity grows by 1 per update, so the hero
            // rises for nine updates before dropping.
            posY += velocityY;
            velocityY++;
            // screenY comes from the last paint. Once the top of the dying frame is below row 208,
            // the death is complete.
            if(screenY - dyingHeight > 208)
            {
                super.game.openDialog(GameScreen.randomInt(6));
                dead = true;
                return;
            }
            break;
        }
        // A cell whose tileValue is 65 to 90 opens dialog 0 to 25 and is cleared, so it triggers
        // once. This uses tileValue as left by the blockedAt call just before.
        if(super.game.blockedAt(posX, posY - 10) == 0 && super.game.tileValue - 65 >= 0 && super.game.tileValue - 65 < 26)
        {
            super.game.clearTile(posX, posY - 10);
            super.game.openDialog(super.game.tileValue - 65);
        }
        try
        {
            // Tiles are 20 pixels square, sampled 10 pixels above the feet: posX 45, posY 70 gives
            // column 2, row 3. The catch covers positions outside levelGrid.
            tileCol = posX / 20;
            tileRow = (posY - 10) / 20;
            switch(super.game.levelGrid[tileCol][tileRow])
            {
            case 48: // '0'
                super.game.invulnerableUntil = super.game.now + 10000L;
                super.game.levelGrid[tileCol][tileRow] = 0;
                super.game.addScore(15);
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
                super.game.addScore(50);
                super.game.coinCount++;
                super.game.levelGrid[tileCol][tileRow] = 0;
                // The fourth coin opens the gates, and coinCount is not reset here.
                if(super.game.coinCount == 4)
                    super.game.openGates();
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 53: // '5'
                // At 5 lives the tile stays in place for later.
                if(super.game.lives < 5)
                {
                    super.game.blinkTimer = 15;
                    super.game.lives++;
                    super.game.levelGrid[tileCol][tileRow] = 0;
                    super.game.addScore(25);
                    if(super.game.save.settings[0] != 0)
                        super.game.soundPlayer.play(4);
                }
                break;

            case 54: // '6'
                // The sound plays even when the tile is left because health is already at 100.
                if(targetHealth < 100)
                {
                    targetHealth = 100;
                    super.game.levelGrid[tileCol][tileRow] = 0;
                    super.game.addScore(5);
                }
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 55: // '7'
                if(targetHealth < 100)
                {
                    // Adds 33, capped at 100, so 80 becomes 100.
                    targetHealth += 33;
                    if(targetHealth > 100)
                        targetHealth = 100;
                    super.game.levelGrid[tileCol][tileRow] = 0;
                    super.game.addScore(25);
                    if(super.game.save.settings[0] != 0)
                        super.game.soundPlayer.play(4);
                }
                break;

            case 56: // '8'
                super.game.shieldUntil = super.game.now + 10000L;
                super.game.levelGrid[tileCol][tileRow] = 0;
                super.game.addScore(15);
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 57: // '9'
                super.game.addScore(100);
                super.game.levelGrid[tileCol][tileRow] = 0;
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 63: // '?'
                super.game.bonusUntil = super.game.now + 10000L;
                super.game.levelGrid[tileCol][tileRow] = 0;
                super.game.addScore(5);
                if(super.game.save.settings[0] != 0)
                    super.game.soundPlayer.play(4);
                break;

            case 126: // '~'
                // Damage lands only while animTimer / 100 is 0, and the tile is never removed.
                if(super.game.animTimer / 100 == 0)
                    takeDamage(5);
                break;
            }
        }
        catch(Exception exception) { }
    }

    private void move(int dir)
    {
        // No movement during the ground attack, a stun or dying.
        if(dir == 0 || state == 3 || stunTimer > 0 || state == 4)
            return;
        dirSign = 1;
        // Each moving update with reverseTicks left flips the step and uses up one tick. slowTicks
        // works the same way, cutting the step from 3 pixels to 1.
        if(reverseTicks > 0)
        {
            reverseTicks--;
            dirSign = -1;
        }
        nextX = posX;
        if(slowTicks > 0)
        {
            nextX += 1 * dir * dirSign;
            slowTicks--;
        } else
        {
            nextX += 3 * dir * dirSign;
        }
        // The probe sits a quarter of the box width plus one pixel ahead. Moving right at 3 from x
        // 100 with boxWidth 40, it checks 103 + 10 + 1 = 114 at posY - 1. Tile value 45 never
        // blocks.
        if(super.game.blockedAt(nextX + dir * dirSign * (boxWidth >> 2) + dir * dirSign, posY - 1) != 0 && super.game.tileValue != 45)
            return;
        posX = nextX;
    }

    public final void setState(int newState)
    {
        // Every state change restarts the animation. Entering state 0 also clears hitLimit, so the
        // air strip holds frame 0 until attack is called.
        animTime = 0;
        super.setState(newState);
        if(state == 0)
            hitLimit = 0;
    }

    public final void attack()
    {
        if(state == 4)
            return;
        canHit = true;
        // In state 0, the attack starts only while velocityY is zero or less.
        if(state == 0 && velocityY <= 0)
        {
            step = 25;
            hitLimit = 3;
        }
        if(state == 1 || state == 2)
        {
            // The next update's state 3 branch replaces this step of 100 with 50.
            step = 100;
            animTime = 0;
            setState(3);
        }
    }

    public final void die()
    {
        // The upward start of -9 gives the dying hero a short hop before update makes it fall.
        velocityY = -9;
        setState(4);
        if(super.game.save.settings[0] != 0)
            super.game.soundPlayer.play(2);
    }

    public final void takeDamage(int damage)
    {
        if(super.game.invulnerableUntil > super.game.now)
            return;
        // The stun blocks move and jump for four paints, until stunTimer reaches 0. Zeroing
        // direction stops walking until new input arrives.
        stunTimer = 200;
        direction = 0;
        targetHealth -= damage;
    }

    /**
     * Unlike takeDamage, this ignores invulnerability and causes no stun.
     */
    public final void reduceTarget(int amount)
    {
        targetHealth -= amount;
    }

    public final void jump(int velocity)
    {
        if(state == 3 || stunTimer > 0 || state == 4 || !active)
            return;
        launched = 1;
        launch(velocity);
    }

}
