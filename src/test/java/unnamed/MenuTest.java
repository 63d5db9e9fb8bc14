/*
 * Boots the game once and walks its logo, title and main menu in test name order. Each test starts
 * on the main menu (1), where the previous one left it, and the last test quits the game. Menu
 * items are reached by index: 0 opens level select (110), 1 the rules (103), 2 switches sound, 3
 * shows the high-score table (202) and 4 the about text (104). Settings are checked both in memory
 * and in record 8 of the MARSrecord store, where the game writes them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start and the menus, as a player runs them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static Object game;

    @BeforeClass
    public static void boot() throws Exception
    {
        game = start();
    }

    static byte[] stored(int record) throws Exception
    {
        // The store is opened without creating it, so a missing store throws instead of giving an
        // empty record.
        RecordStore store = RecordStore.openRecordStore("MARSrecord", false);
        byte data[] = store.getRecord(record);
        store.closeRecordStore();
        return data;
    }

    static void open(int item, int state) throws Exception
    {
        // DOWN moves the selector one item; the loop stops on the wanted index, then FIRE opens it
        // and the wait checks that the expected state is reached.
        while(getInt(game, "menuIndex") != item)
            key(DOWN);
        key(FIRE);
        waitState(state);
    }

    @Test
    public void a_logoThenTitleThenMenuWithMusic() throws Exception
    {
        // statesSeen lists each new state Phone.start polled, in order, so the logo (112) must
        // appear and the title (115) after it.
        assertTrue(statesSeen.indexOf(112) >= 0);
        assertTrue(statesSeen.indexOf(115) > statesSeen.indexOf(112));
        assertNotNull(get(game, "backgroundImage"));
        Object sound = get(game, "soundPlayer");
        assertEquals(Player.STARTED, ((Player[])get(sound, "players"))[0].getState());
    }

    @Test
    public void b_selectorWrapsAndSoundIsKept() throws Exception
    {
        // The five items wrap: UP from item 0 reaches 4, and DOWN from 4 returns to 0.
        key(UP);
        assertEquals(4, getInt(game, "menuIndex"));
        key(DOWN);
        assertEquals(0, getInt(game, "menuIndex"));
        // Opening item 2 stays on the menu (1) and sets volume 0; the next FIRE sets 100. Each
        // change is written to record 8 at once, not only on exit.
        open(2, 1);
        byte settings[] = (byte[])get(get(game, "save"), "settings");
        assertEquals(0, settings[0]);
        assertEquals(0, stored(8)[0]);
        key(FIRE);
        assertEquals(100, settings[0]);
        assertEquals(100, stored(8)[0]);
    }

    @Test
    public void c_aTrackThatDidNotLoadBreaksNeitherTheVolumeNorTheMenu() throws Exception
    {
        Object sound = get(game, "soundPlayer");
        Player players[] = (Player[])get(sound, "players");
        Player loaded[] = players.clone();
        // Emptying two player slots makes them look like tracks that failed to load. setVolume and
        // the state change that plays the music must not throw, and the loaded players are put
        // back even if they do.
        players[0] = null;
        players[3] = null;
        try
        {
            call(sound, "setVolume", 50);
            call(game, "setState", 1);
        }
        finally
        {
            System.arraycopy(loaded, 0, players, 0, players.length);
        }
        // The volume is still recorded while some players are missing.
        assertEquals(50, getInt(sound, "volume"));
    }

    @Test
    public void d_rulesAndAboutScrollAndGoBack() throws Exception
    {
        open(1, 103);
        assertEquals(0, getInt(game, "scrollIndex"));
        // DOWN raises scrollIndex at once; scrollPos follows over later frames, so the test waits
        // for the two to meet before scrolling back.
        key(DOWN);
        int scrolled = getInt(game, "scrollIndex");
        assertTrue(scrolled > 0);
        until("marker", () -> getInt(game, "scrollPos") == scrolled);
        key(UP);
        assertTrue(getInt(game, "scrollIndex") < scrolled);
        key(SOFT_RIGHT);
        waitState(1);
        open(4, 104);
        // The about text is read into scrollData as more than 14 lines.
        assertTrue(((byte[][])get(game, "scrollData")).length > 14);
        key(SOFT_RIGHT);
        waitState(1);
    }

    @Test
    public void e_highScoresShowTheStoredTable() throws Exception
    {
        open(3, 202);
        Object save = get(game, "save");
        byte records[][] = (byte[][])get(save, "records");
        for(int i = 0; i < 5; i++)
        {
            // With no score stored yet, every slot holds the default name and a score of 0.
            assertEquals("LPIGM", call(game, "decodeName", records[i]));
            assertEquals(0, ((int[])get(save, "scores"))[i]);
        }
        key(SOFT_RIGHT);
        waitState(1);
    }

    @Test
    public void f_levelSelectOffersOnlyReachedLevels() throws Exception
    {
        open(0, 110);
        // No level beyond 0 is reached yet, so FIRE on level 1 leaves the game in level select.
        assertEquals(0, getInt(game, "maxLevel"));
        key(DOWN);
        key(FIRE);
        assertEquals(110, getInt(game, "state"));
        // From level 1, two UPs wrap the cursor past 0 to 7, and DOWN wraps it back to 0, so the
        // list holds eight levels.
        key(UP);
        key(UP);
        assertEquals(7, getInt(game, "levelCursor"));
        key(DOWN);
        assertEquals(0, getInt(game, "levelCursor"));
        key(SOFT_RIGHT);
        waitState(1);
    }

    @Test
    public void g_rightSoftKeySavesAndExits() throws Exception
    {
        ((byte[])get(get(game, "save"), "settings"))[3] = 7;
        // A marker byte put into settings only in memory must turn up in record 8, which shows
        // that the right soft key saves before the game stops.
        key(SOFT_RIGHT);
        until("exit", () -> (Boolean)get(game, "stopped"));
        assertEquals(7, stored(8)[3]);
    }
}
