/*
 * Drives the game through the headless phone from one shared level-zero start, test by test in
 * name order, because each test begins where the previous one left the game. The pause tests end
 * on the main menu, the lives test ends at game over (121), and name entry starts from there. Keys
 * go in through Phone, and the game's fields are read and written by reflection, so a renamed
 * field breaks these tests at run time, not at compile time. The table written by name entry is
 * read back by a fresh ScoreStore to show that it survives a restart.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Pause, lives, game over, name entry and the saved table, as a player runs them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest
{
    static Object game;

    @BeforeClass
    public static void levelZero() throws Exception
    {
        game = start();
        playLevelZero();
    }

    @Test
    public void a_pauseResumesAndQuitsToTheMenuOnlyOnYes() throws Exception
    {
        // the phone pauses the game (a call) and resumes it: the same game goes on
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // After pauseApp and startApp, the MIDlet's static field must still hold the same game
        // object, and three frames later it is still playing (state 2), not paused.
        assertSame(game, midlet.getClass().getField("game").get(null));
        Thread.sleep(FRAME * 3);
        assertEquals(2, getInt(game, "state"));
        // The right soft key switches between pause (119) and play (2). From pause, the left soft
        // key opens the quit question (203); there the left soft key goes back to play and the
        // right one returns to the main menu (1).
        key(SOFT_RIGHT);
        waitState(119);
        key(SOFT_RIGHT);
        waitState(2);
        key(SOFT_RIGHT);
        waitState(119);
        key(SOFT_LEFT);
        waitState(203);
        key(SOFT_LEFT);
        waitState(2);
        key(SOFT_RIGHT);
        waitState(119);
        key(SOFT_LEFT);
        waitState(203);
        key(SOFT_RIGHT);
        waitState(1);
    }

    @Test
    public void b_hidingTheGameDuringPlayReturnsToTheMainMenu() throws Exception
    {
        playLevelZero();
        set(game, "menuIndex", 3);
        // menuIndex was moved off 0 just above, so the wait below shows that the menu is reset to
        // its first item, not just left there. Showing another Displayable hides the game canvas,
        // as an incoming call would, and the game drops to the main menu.
        Display display = (Display)get(midlet, "display");
        display.setCurrent(new Form("Call"));
        waitState(1);
        until("first item", () -> getInt(game, "menuIndex") == 0);
        display.setCurrent((Displayable)game);

        // with the sound off, the menu it returns to stays silent
        byte settings[] = (byte[])get(get(game, "save"), "settings");
        byte volume = settings[0];
        // Volume 0 is written into the shared settings array in place and restored after the
        // check, so later tests get their music back.
        settings[0] = 0;
        playLevelZero();
        set(game, "menuIndex", 3);
        display.setCurrent(new Form("Call"));
        waitState(1);
        until("first item", () -> getInt(game, "menuIndex") == 0);
        Player music = ((Player[])get(get(game, "soundPlayer"), "players"))[0];
        // The first player is the menu music; with volume 0 it must not be started.
        assertNotEquals(Player.STARTED, music.getState());
        settings[0] = volume;
        display.setCurrent((Displayable)game);
    }

    /**
     * Kills the hero by zeroing targetHealth, waits for the dialog shown for the fall (numbers
     * below 6) and closes it.
     */
    static void dies() throws Exception
    {
        Object hero = get(game, "hero");
        set(hero, "targetHealth", 0);
        until("the fall", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") < 6);
        key(SOFT_RIGHT);
    }

    @Test
    public void c_losingAllHealthCostsALifeAndTheLastEndsTheGame() throws Exception
    {
        playLevelZero();
        Object hero = get(game, "hero");
        set(hero, "posX", 200);
        // The hero was first moved to x 200, so the check against startX below proves that the
        // respawn put it back.
        dies();
        // Losing a life with lives left shows one of dialogs 6 to 8.
        until("lost life", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") >= 6);
        assertTrue(getInt(game, "dialogNumber") <= 8);
        assertEquals(2, getInt(game, "lives"));
        assertEquals(getInt(hero, "startX"), getInt(hero, "posX"));
        key(SOFT_RIGHT);
        waitState(2);
        // Health back above 50 shows that the respawn restored it.
        until("fresh health", () -> getInt(hero, "health") > 50);

        set(game, "lives", 1);
        // With lives set to 1, the next death ends the game: dialog 9, zero lives, then game over
        // (121).
        dies();
        until("last life", () -> getInt(game, "dialogNumber") == 9);
        assertEquals(0, getInt(game, "lives"));
        key(SOFT_RIGHT);
        waitState(121);
    }

    @Test
    public void d_nameEntryPutsTheNameAndScoreInTheKeptTable() throws Exception
    {
        set(game, "score", 777);
        // From game over, the left soft key opens name entry (201), since 777 beats the zero
        // scores the table still holds.
        key(SOFT_LEFT);
        waitState(201);
        // Arrow keys move the letter cursor and FIRE appends the letter under it; these presses
        // type L, then A.
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        key(LEFT);
        key(UP);
        key(UP);
        assertEquals(0, getInt(game, "cursorY"));
        key(FIRE);
        assertEquals("LA", get(game, "typedName"));
        // The right soft key deletes the last letter.
        key(SOFT_RIGHT);
        assertEquals("L", get(game, "typedName"));
        // Eleven presses on A stop at ten letters in all (L plus nine A); the rest are ignored.
        for(int i = 0; i < 11; i++)
            key(FIRE);
        assertEquals("LAAAAAAAAA", get(game, "typedName"));
        // The left soft key confirms: the name and score go to the top slot and the table (202) is
        // shown.
        key(SOFT_LEFT);
        waitState(202);
        Object save = get(game, "save");
        assertEquals("LAAAAAAAAA", call(game, "decodeName", ((byte[][])get(save, "records"))[0]));
        assertEquals(777, ((int[])get(save, "scores"))[0]);

        // A new ScoreStore made in the game's own class loader reads the record store afresh, as
        // the next start would, and must find the same name bytes and scores.
        Object restarted = make("ScoreStore");
        call(restarted, "load");
        assertArrayEquals((byte[])((byte[][])get(save, "records"))[0], ((byte[][])get(restarted, "records"))[0]);
        assertArrayEquals(new int[] {777, 0, 0, 0, 0}, (int[])get(restarted, "scores"));
    }

    @Test
    public void e_aScoreBelowTheTableGoesStraightToIt() throws Exception
    {
        Object save = get(game, "save");
        // Five scores of 1000 fill every slot, so 999 ranks below all of them.
        for(int i = 0; i < 5; i++)
            call(save, "addScore", 1000, new byte[] {1});
        call(game, "setState", 121);
        set(game, "score", 999);
        // A score that cannot enter skips name entry and goes straight to the table, whose last
        // slot stays at 1000.
        key(SOFT_LEFT);
        waitState(202);
        assertEquals(1000, ((int[])get(save, "scores"))[4]);
        key(SOFT_RIGHT);
        waitState(1);
    }

    @Test
    public void f_namesAreEncodedAgainstTheAlphabet() throws Exception
    {
        // Each character becomes its index in the game's alphabet: L is 11, A 0, space 36, Z 25
        // and 9 is 35. Decoding gives back the same text.
        byte name[] = (byte[])call(game, "encodeName", "LA Z9");
        assertArrayEquals(new byte[] {11, 0, 36, 25, 35}, name);
        assertEquals("LA Z9", call(game, "decodeName", name));
    }
}
