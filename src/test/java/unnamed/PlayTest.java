/*
 * Plays from a single boot in test name order, so each test relies on where the previous one left
 * the hero, the level and the score; s5 moves the game on to level 1, and t1 to levels 6 and 7.
 * The s tests send real keys while the game runs. The frame-level checks first pause it (state
 * 119), then step the hero or a sprite one update at a time through reflection. Terrain lives in
 * two grids indexed [column][row] with 20-pixel cells: levelGrid holds each cell's character and
 * collisionMap is nonzero where a cell blocks. Tests edit both grids to build the ground they
 * need, and each test ends in the state the next one expects.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The levels, the hero, pickups, enemies and dialogs, as a player runs them; then the rules
// they rest on, checked frame by frame while the game is paused.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    static Object game;

    @BeforeClass
    public static void levelZero() throws Exception
    {
        game = start();
        playLevelZero();
    }

    static Object hero() throws Exception
    {
        return get(game, "hero");
    }

    /**
     * Returns the first sprite of that class still in the game's list, or null if none is left.
     */
    static Object sprite(String name) throws Exception
    {
        for(Object s : (Vector<?>)get(game, "sprites"))
            if(s.getClass().getSimpleName().equals(name))
                return s;
        return null;
    }

    static void pause() throws Exception
    {
        key(SOFT_RIGHT);
        waitState(119);
    }

    static void resume() throws Exception
    {
        key(SOFT_RIGHT);
        waitState(2);
    }

    static byte[][] grid() throws Exception
    {
        return (byte[][])get(game, "levelGrid");
    }

    static byte[][] map() throws Exception
    {
        return (byte[][])get(game, "collisionMap");
    }

    // Puts the hero standing at the foot of column col, row 17, and clears the air above it.
    static Object standAt(int col) throws Exception
    {
        // Clears the five columns around col, rows 12 to 17, in both grids, so nothing nearby
        // changes the trace. Row 18 is left as the floor.
        Object hero = hero();
        for(int c = col - 2; c <= col + 2; c++)
            for(int r = 12; r < 18; r++)
            {
                grid()[c][r] = ' ';
                map()[c][r] = 0;
            }
        set(hero, "posX", col * 20 + 10);
        set(hero, "posY", 360);
        set(hero, "velocityY", 0);
        set(hero, "direction", 0);
        set(hero, "overrideDirection", 0);
        set(hero, "stunTimer", -1);
        // The hero sits at the cell centre (col 6 gives 6*20+10 = 130) with its feet at 360 =
        // 18*20, the top of row 18. Zero speed and stunTimer -1 leave it idle, and state 1 marks
        // it as standing.
        call(hero, "setState", 1);
        return hero;
    }

    // Updates the hero until it stands again; returns the highest point its feet reached.
    static int flight(Object hero) throws Exception
    {
        int top = getInt(hero, "posY");
        // The first update always runs, even on the ground. After that, updates continue while the
        // hero is in the air (state 0), capped at 60, so a hero that never lands fails the check
        // below.
        for(int i = 0; i < 60 && (i == 0 || getInt(hero, "state") == 0); i++)
        {
            call(hero, "update");
            // y grows downward, so the smallest posY is the top of the flight.
            top = Math.min(top, getInt(hero, "posY"));
        }
        assertEquals(1, getInt(hero, "state"));
        return top;
    }

    @Test
    public void s1_walkJumpAttackAndTheCameraFollows() throws Exception
    {
        Object hero = hero();
        int x = getInt(hero, "posX");
        int y = getInt(hero, "posY");
        hold(RIGHT, 25);
        assertTrue(getInt(hero, "posX") > x + 40);
        // Polled until the view's left edge sits 88 pixels left of the hero.
        until("camera", () -> getInt(game, "cameraX") == getInt(hero, "posX") - 88);
        // A short UP press launches a jump, and the hero comes back down to the same ground
        // height.
        key(UP);
        assertTrue(getInt(hero, "posY") < y);
        until("landing", () -> getInt(hero, "state") == 1);
        assertEquals(y, getInt(hero, "posY"));
        key(FIRE);
        // FIRE starts the attack (state 3); none of this costs a life or health.
        until("attack", () -> getInt(hero, "state") == 3);
        assertEquals(3, getInt(game, "lives"));
        assertEquals(100, getInt(hero, "health"));
    }

    @Test
    public void s2_theFourCoinsOnTheWayOpenTheGate() throws Exception
    {
        Object hero = hero();
        int col = getInt(hero, "posX") / 20;
        // Coins '1' to '4' go into the four cells to the right, on the hero's row, so walking
        // right collects them in order.
        for(int i = 1; i <= 4; i++)
            grid()[col + i][17] = (byte)('0' + i);
        int score = getInt(game, "score");
        hold(RIGHT, 45);
        // The four coins add 200 points in all and clear the gate cells in column 96 in both
        // grids.
        assertEquals(4, getInt(game, "coinCount"));
        assertEquals(score + 200, getInt(game, "score"));
        assertEquals(0, grid()[96][17]);
        assertEquals(0, map()[96][10]);
    }

    @Test
    public void s3_theCoinTileTakesHitsShakesDiesAndScores() throws Exception
    {
        Object enemy = sprite("CoinTile");
        Object hero = hero();
        set(hero, "posX", getInt(enemy, "posX") - 20);
        set(hero, "facingFrame", 1);
        // With the hero 20 pixels left of the tile, up to 12 attacks eight frames apart are tried
        // until the tile is removed. invulnerableUntil is pushed to the far future before each
        // one, so the hero's health plays no part.
        int score = getInt(game, "score");
        boolean hit = false;
        for(int i = 0; i < 12 && !(Boolean)get(enemy, "removed"); i++)
        {
            set(game, "invulnerableUntil", Long.MAX_VALUE);
            key(FIRE);
            Thread.sleep(FRAME * 8);
            // Health below 30 is taken as a landed hit.
            hit |= getInt(enemy, "health") < 30;
        }
        assertTrue(hit);
        assertTrue((Boolean)get(enemy, "removed"));
        assertFalse(((Vector<?>)get(game, "sprites")).contains(enemy));
        // Destroying the tile adds 25 points and takes it out of the sprite list.
        assertEquals(score + 25, getInt(game, "score"));
        set(game, "invulnerableUntil", 0L);
    }

    @Test
    public void s4_dialogsAreFoundByNumberScrollAndPage() throws Exception
    {
        pause();
        // openDialog works while paused; dialog 16 opens with the rabbit portrait on side 0.
        call(game, "openDialog", 16);
        assertSame(get(game, "rabbitImage"), get(game, "portraitImage"));
        assertEquals(0, getInt(game, "portraitSide"));
        // With more than six lines the dialog can scroll: DOWN makes dialogScroll negative and UP
        // returns it to 0.
        assertTrue(((byte[][])get(game, "dialogLines")).length > 6);
        key(DOWN);
        assertTrue(getInt(game, "dialogScroll") < 0);
        key(UP);
        assertEquals(0, getInt(game, "dialogScroll"));
        // The left soft key pages on to the bear's part, and a second press closes the dialog into
        // play (2).
        key(SOFT_LEFT);
        assertSame(get(game, "bearImage"), get(game, "portraitImage"));
        key(SOFT_LEFT);
        waitState(2);
        pause();
        // Dialog 10 shows the fox on side 1, and the right soft key closes it.
        call(game, "openDialog", 10);
        assertSame(get(game, "foxImage"), get(game, "portraitImage"));
        assertEquals(1, getInt(game, "portraitSide"));
        key(SOFT_RIGHT);
        waitState(2);
    }

    @Test
    public void s5_aLetterOpensItsDialogAndTheLastOneEntersTheNextLevel() throws Exception
    {
        set(hero(), "posX", 59 * 20 + 10);
        // The hero at column 59's centre (1190) touches the letter there, which opens dialog 17
        // with the bear and clears the cell.
        waitState(120);
        assertEquals(17, getInt(game, "dialogNumber"));
        assertSame(get(game, "bearImage"), get(game, "portraitImage"));
        assertEquals(0, grid()[59][17]);
        key(SOFT_RIGHT);
        // The right soft key moves on through the dialogs to the last one, numbered dialogCount.
        until("last dialog", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") == getInt(game, "dialogCount"));
        // Two left soft presses leave the last dialog and start level 1. It is recorded as reached
        // in maxLevel and in settings[2] of the save, and a Shooter2 is among its sprites.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        until("level 1", () -> getInt(game, "level") == 1 && getInt(game, "state") == 2);
        assertEquals(1, getInt(game, "maxLevel"));
        assertEquals(1, ((byte[])get(get(game, "save"), "settings"))[2]);
        assertNotNull(sprite("Shooter2"));
    }

    @Test
    public void s6_heroFallsJumpsOnceLandsAndPassesLedgesFromBelow() throws Exception
    {
        pause();
        Object hero = standAt(6);
        // With the floor cell below removed, the hero falls: its top stays 360 and it lands at
        // 380, the top of row 19.
        map()[6][18] = 0;
        assertEquals(360, flight(hero));
        assertEquals(380, getInt(hero, "posY"));
        map()[6][18] = 1;

        hero = standAt(6);
        // A jump of -9 rises 9+8+...+1 = 45 pixels, because each update moves |velocityY| pixels
        // and then adds 1, so the top is 360 - 45 = 315. A second jump while rising leaves
        // velocityY unchanged.
        call(hero, "jump", -9);
        call(hero, "update");
        int rising = getInt(hero, "velocityY");
        call(hero, "jump", -9);
        assertEquals(rising, getInt(hero, "velocityY"));
        assertEquals(315, flight(hero));
        assertEquals(360, getInt(hero, "posY"));

        hero = standAt(6);
        // A solid cell in row 15 spans y 300 to 319. The head check at 360 - 40 - 1 = 319 (box
        // height 40) hits it at once, so the rise stops and the top stays 360.
        map()[6][15] = 1;
        call(hero, "jump", -9);
        assertEquals(360, flight(hero));
        // standAt clears rows 12 to 17, which wipes the '-' set here, so it has to be set again
        // afterwards.
        grid()[6][15] = '-';
        hero = standAt(6);
        map()[6][15] = 1;
        // Marked '-', the same solid cell is a ledge: the rise passes through it and reaches 315.
        grid()[6][15] = '-';
        call(hero, "jump", -9);
        assertEquals(315, flight(hero));

        hero = standAt(6);
        // A ledge in row 16 lets the hero up, then catches it on the way down. Falling, it lands
        // on the first y that is a multiple of 20 with a blocking cell at its feet: 320, the top
        // of row 16.
        map()[6][16] = 1;
        grid()[6][16] = '-';
        call(hero, "jump", -9);
        flight(hero);
        assertEquals(320, getInt(hero, "posY"));
        // Resetting the column clears the ledge before play resumes.
        standAt(6);
        resume();
    }

    @Test
    public void s7_wallsStopTheHeroLedgesLetItPassAndTheFourthCoinOpensGates() throws Exception
    {
        pause();
        Object hero = standAt(6);
        // A solid '=' cell in column 8 (x 160 to 179) stops the hero walking right short of 160.
        // With the same cell marked '-', the hero walks past 180.
        map()[8][17] = 1;
        grid()[8][17] = '=';
        set(hero, "direction", 1);
        for(int i = 0; i < 15; i++)
            call(hero, "update");
        assertTrue(getInt(hero, "posX") < 160);
        grid()[8][17] = '-';
        for(int i = 0; i < 15; i++)
            call(hero, "update");
        assertTrue(getInt(hero, "posX") > 180);

        standAt(6);
        // The gate cell in column 96 blocks before the fourth coin.
        assertEquals(1, map()[96][17]);
        set(game, "coinCount", 3);
        // With three coins counted, one update takes the '4' under the hero and opens the gate in
        // both grids.
        grid()[6][17] = '4';
        call(hero, "update");
        assertEquals(0, map()[96][17]);
        assertEquals(0, grid()[96][10]);
        resume();
    }

    static void pick(Object hero, char cell) throws Exception
    {
        // Puts a pickup in the cell at the hero's feet (row 17) and runs one update to collect it.
        grid()[getInt(hero, "posX") / 20][17] = (byte)cell;
        call(hero, "update");
    }

    @Test
    public void s8_pickupsChangeLivesHealthPowerScoreAndSafety() throws Exception
    {
        pause();
        Object hero = standAt(6);
        set(game, "lives", 3);
        // '5' is an extra life. It is taken and cleared only below 5 lives; at 5 it stays on the
        // grid.
        pick(hero, '5');
        assertEquals(4, getInt(game, "lives"));
        assertEquals(0, grid()[6][17]);
        set(game, "lives", 5);
        pick(hero, '5');
        assertEquals(5, getInt(game, "lives"));
        assertEquals('5', grid()[6][17]);

        set(hero, "targetHealth", 90);
        // '7' adds 33 health, capped at 100 (40 gives 73, 90 gives 100); '6' fills health to 100.
        pick(hero, '7');
        assertEquals(100, getInt(hero, "targetHealth"));
        set(hero, "targetHealth", 40);
        pick(hero, '7');
        assertEquals(73, getInt(hero, "targetHealth"));
        pick(hero, '6');
        assertEquals(100, getInt(hero, "targetHealth"));

        // '8' shows as airPower 20 after one more update.
        pick(hero, '8');
        call(hero, "update");
        assertEquals(20, getInt(hero, "airPower"));

        int score = getInt(game, "score");
        // '9' is worth 100 points; '?' and a later addScore(10) together add 30.
        pick(hero, '9');
        assertEquals(score + 100, getInt(game, "score"));
        pick(hero, '?');
        call(game, "addScore", 10);
        assertEquals(score + 100 + 10 + 20, getInt(game, "score"));

        set(game, "animTimer", 0);
        // With animTimer at 0, '~' costs 5 health; '0' then blocks a 50-point hit.
        pick(hero, '~');
        assertEquals(95, getInt(hero, "targetHealth"));
        pick(hero, '0');
        call(hero, "takeDamage", 50);
        assertEquals(95, getInt(hero, "targetHealth"));
        set(game, "invulnerableUntil", 0L);
        set(game, "shieldUntil", 0L);
        set(game, "bonusUntil", 0L);
        // The protection and bonus timers were zeroed just before, and the cell is now emptied, so
        // later tests start without pickup effects.
        grid()[6][17] = ' ';
        resume();
    }

    @Test
    public void s9_projectilesHurtSlowAndReverseTheHero() throws Exception
    {
        pause();
        Object hero = standAt(6);
        set(hero, "targetHealth", 100);
        Vector<Object> shots = new Vector<Object>();
        for(int kind = 13; kind <= 15; kind++)
        {
            // Each of kinds 13 to 15 is made at (130, 340), inside the hero's box at column 6, so
            // its first update hits the hero and removes the shot.
            Object shot = make("Projectile", 130, 340, kind, 1, game);
            call(shot, "update");
            assertTrue((Boolean)get(shot, "removed"));
            shots.add(shot);
        }
        // Together the three shots take 30 health (15 + 5 + 10) and leave reverseTicks at 40 and
        // slowTicks at 80.
        assertEquals(100 - 15 - 5 - 10, getInt(hero, "targetHealth"));
        assertEquals(40, getInt(hero, "reverseTicks"));
        assertEquals(80, getInt(hero, "slowTicks"));
        set(hero, "stunTimer", -1);
        set(hero, "direction", 1);
        // Told to go right while reversed and slowed, the hero moves one pixel left, from 130 to
        // 129.
        call(hero, "update");
        assertEquals(129, getInt(hero, "posX"));
        set(hero, "reverseTicks", 0);
        set(hero, "slowTicks", 0);
        set(hero, "targetHealth", 100);
        resume();
    }

    @Test
    public void t1_enemiesTakeHitsDieAndScoreAndTheWalkerEndsTheLevel() throws Exception
    {
        pause();
        // Quits to the main menu through the pause question (203). Next, 6 is written into
        // settings[2], so level select lets the cursor reach level 6.
        key(SOFT_LEFT);
        waitState(203);
        key(SOFT_RIGHT);
        waitState(1);
        ((byte[])get(get(game, "save"), "settings"))[2] = 6;
        key(FIRE);
        waitState(110);
        // Six DOWN presses from level 0 put the cursor on level 6.
        for(int i = 0; i < 6; i++)
            key(DOWN);
        key(FIRE);
        until("level 6", () -> getInt(game, "level") == 6 && getInt(game, "state") == 2);
        set(game, "invulnerableUntil", Long.MAX_VALUE);
        String kinds[] = {"Shooter2", "Spitter", "Shooter", "CoinTile"};
        Object enemies[] = new Object[kinds.length];
        // Each of the four enemies loses exactly the 5 points dealt and starts flashing.
        for(int i = 0; i < kinds.length; i++)
        {
            enemies[i] = sprite(kinds[i]);
            int health = getInt(enemies[i], "health");
            call(enemies[i], "takeDamage", 5);
            assertEquals(health - 5, getInt(enemies[i], "health"));
            assertTrue(getInt(enemies[i], "hitFlash") > 0);
        }
        int score = getInt(game, "score");
        for(Object enemy : enemies)
            call(enemy, "takeDamage", 500);
        // Killing all four adds 25 points each. They leave the sprite list on later frames, which
        // the loop below waits for.
        assertEquals(score + 4 * 25, getInt(game, "score"));
        for(Object enemy : enemies)
            until("removed", () -> !((Vector<?>)get(game, "sprites")).contains(enemy));

        Object walker = sprite("Walker");
        Object hero = hero();
        set(game, "invulnerableUntil", 0L);
        set(hero, "posX", getInt(walker, "posX") - 10);
        // With the hero 10 pixels from the Walker and no longer invulnerable, the Walker grabs it
        // (state 111) and its blows lower the hero's health.
        until("grab", () -> getInt(walker, "state") == 111);
        until("blows", () -> getInt(hero, "targetHealth") < 100);
        set(hero, "posX", getInt(walker, "posX") - 80);
        // With the hero moved 80 pixels off, killing the Walker puts it in state 1, adds 100
        // points and leads to the level's last dialog.
        call(walker, "takeDamage", 500);
        assertEquals(1, getInt(walker, "state"));
        assertEquals(score + 4 * 25 + 100, getInt(game, "score"));
        until("last dialog", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") == getInt(game, "dialogCount"));
        // Closing that dialog starts level 7 and raises maxLevel to 7.
        key(SOFT_RIGHT);
        until("level 7", () -> getInt(game, "level") == 7 && getInt(game, "state") == 2);
        assertEquals(7, getInt(game, "maxLevel"));
    }

    @Test
    public void t2_everyLevelDrawsAllItsCellsAndSprites() throws Exception
    {
        pause();
        Image screen = Image.createImage(176, 208);
        for(int level = 0; level < 8; level++)
        {
            // The state is set to 1 before enterLevel and to 119 after it, so each level is loaded
            // outside play and painted while paused.
            call(game, "setState", 1);
            call(game, "enterLevel", level);
            call(game, "setState", 119);
            // Camera steps of 160 on a 176-wide image overlap by 16 pixels and run from 0 to 2080.
            // The test passes if no paint throws.
            for(int x = 0; x <= 2224; x += 160)
            {
                set(game, "cameraX", x);
                call(game, "paint", screen.getGraphics());
            }
        }
    }
}
