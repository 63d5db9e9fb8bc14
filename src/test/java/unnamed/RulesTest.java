/*
 * Checks the save store, the pak reader and the text wrapper directly on the test's own classes. A
 * headless phone is started without a MIDlet only to supply the record store and the fonts. Each
 * test begins with the MARSrecord store deleted, so every first load starts from the defaults.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// The record store, the pak reader and text wrapping, on the headless phone with no MIDlet running.
public class RulesTest
{
    /**
     * The name bytes every table slot holds after a first start.
     */
    static final byte DEFAULT_NAME[] = {11, 15, 8, 6, 12};

    @BeforeClass
    public static void phone()
    {
        // Started with no arguments, so no MIDlet runs.
        Headless.main(new String[0]);
    }

    @Before
    public void emptyStore() throws Exception
    {
        try
        {
            // Deleting a store that does not exist throws; that case is ignored.
            RecordStore.deleteRecordStore("MARSrecord");
        }
        catch(Exception notThere) { }
    }

    static ScoreStore loaded()
    {
        ScoreStore store = new ScoreStore();
        store.load();
        return store;
    }

    @Test
    public void firstStartFillsTheTableAndSettingsWithDefaults()
    {
        ScoreStore store = loaded();
        for(int i = 0; i < 5; i++)
        {
            assertArrayEquals(DEFAULT_NAME, store.records[i]);
            assertEquals(0, store.scores[i]);
        }
        // The first settings byte is the volume, which defaults to 60.
        assertArrayEquals(new byte[] {60, 1, 0, 0}, store.settings);
    }

    @Test
    public void addedScoresKeepTheirOrderAndTwoByteEncodingAcrossALoad() throws Exception
    {
        ScoreStore store = loaded();
        store.addScore(300, new byte[] {0});
        store.addScore(100, new byte[] {1});
        store.addScore(500, new byte[] {2});
        // Of the equal scores, the later 300 (name 3) is placed above the earlier one (name 0).
        store.addScore(300, new byte[] {3});
        RecordStore rms = RecordStore.openRecordStore("MARSrecord", false);
        byte scores[] = rms.getRecord(7);
        rms.closeRecordStore();
        // Record 7 keeps each score in two bytes, high then low, in base 128: the top score 500 is
        // 3*128 + 116.
        assertEquals(3, scores[0]);
        assertEquals(116, scores[1]);
        // A fresh load decodes the same order; the fifth slot keeps its default name and 0.
        ScoreStore again = loaded();
        assertArrayEquals(new int[] {500, 300, 300, 100, 0}, again.scores);
        int names[] = {2, 3, 0, 1};
        for(int i = 0; i < 4; i++)
            assertEquals(names[i], again.records[i][0]);
        assertArrayEquals(DEFAULT_NAME, again.records[4]);
    }

    @Test
    public void settingsAreKeptAfterASaveAndANewLoad()
    {
        ScoreStore store = loaded();
        store.settings[0] = 0;
        store.settings[2] = 5;
        store.save();
        // After a save and a fresh load, only the changed bytes differ from the defaults.
        assertArrayEquals(new byte[] {0, 1, 5, 0}, loaded().settings);
    }

    @Test
    public void pakBlocksAreReadByLengthUnmaskedAndSkipped()
    {
        DataReader reader = new DataReader();
        // interface.pak holds 13 blocks, whose lengths are read on open.
        reader.open("res/interface.pak", (byte)1);
        assertEquals(13, reader.lengths.length);
        // Skipping three blocks leaves the index on block 3. Reading it returns exactly lengths[3]
        // bytes and moves the index to 4.
        reader.skipBlocks(3);
        int length = reader.lengths[3];
        byte block[] = reader.readBlock();
        assertEquals(length, block.length);
        assertEquals(4, reader.index);
        // The block starts with the PNG signature bytes, which shows it comes back unmasked.
        assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, new byte[] {block[0], block[1], block[2], block[3]});
        reader.close();
    }

    @Test
    public void wrapBreaksAtLineEndsAndBetweenWordsWithinTheWidth() throws Exception
    {
        TextRenderer renderer = new TextRenderer();
        renderer.load("font");
        Field field = TextRenderer.class.getDeclaredField("font");
        field.setAccessible(true);
        // The width is exactly that of "aa bb cc", so three two-letter words fit a row and a
        // fourth does not.
        int width = ((Font)field.get(renderer)).stringWidth("aa bb cc");
        // The words wrap into rows of three, three and one, and the line break puts "hh" on a row
        // of its own.
        byte rows[][] = renderer.wrap("aa bb cc dd ee ff gg\nhh", width);
        String expected[] = {"aa bb cc", "dd ee ff", "gg", "hh"};
        assertEquals(expected.length, rows.length);
        for(int i = 0; i < rows.length; i++)
        {
            String row = "";
            // Rows hold indexes into the renderer's character table, which are mapped back to text
            // here.
            for(int k = 0; k < rows[i].length; k++)
                row += renderer.table.charAt(rows[i][k]);
            assertEquals(expected[i], row);
        }
    }
}
