/*
 * Wraps and draws white text in the device's small proportional font. load replaces the character
 * table from a UTF resource. wrap breaks text at newlines and spaces into rows of byte indexes
 * into that table, and drawRows turns the rows back into strings, so the table must not change
 * between the two calls. bind must be given the Graphics before draw or drawRows, because both use
 * the static field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text renderer - draws the texts with the phone's own font; a row is kept as the indexes
// of its characters in the font's character table.

public final class TextRenderer
{
    public TextRenderer()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // six rows fill the dialog's 60-pixel band
        lineHeight = 10;
        // Until load runs, the table holds only a space, so every character maps to index 0 and
        // draws as a space.
        table = " ";
    }

    public static void bind(Graphics g)
    {
        graphics = g;
    }

    public static DataInputStream openStream(InputStream in)
    {
        return new DataInputStream(in);
    }

    public final void load(String name) throws Exception
    {
        DataInputStream in = openStream(getClass().getResourceAsStream("res/" + name + ".utf"));
        // readUTF expects a two-byte length followed by modified UTF-8 data.
        table = in.readUTF();
        in.close();
    }

    public final byte[][] wrap(String text, int width)
    {
        Vector rows = new Vector();
        // Using <= means an empty text, or one ending in '\n', still yields a final empty row.
        for(int start = 0; start <= text.length();)
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String row = "";
            for(int i = start; i < end;)
            {
                int space = text.indexOf(' ', i);
                // A space beyond end belongs to a later line, so the word is cut at this line's
                // end.
                if(space < 0 || space > end)
                    space = end;
                String word = text.substring(i, space);
                // Only a non-empty row is broken, so a single word wider than width still sits
                // whole on its own row.
                if(row.length() > 0 && font.stringWidth(row + " " + word) > width)
                {
                    rows.addElement(glyphs(row));
                    row = word;
                } else
                {
                    row = row.length() > 0 ? row + " " + word : word;
                }
                // Two spaces in a row give an empty word, which is kept as an extra space in the
                // row.
                i = space + 1;
            }
            rows.addElement(glyphs(row));
            start = end + 1;
        }
        byte result[][] = new byte[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    public final void drawRows(byte rows[][], int x, int y, int height, int offset, int anchor, boolean clip)
    {
        // When clip is true, drawing is limited to the band from y to y+height across the
        // 176-pixel width. The full 176x208 clip is restored afterwards.
        graphics.setClip(0, clip ? y : 0, 176, clip ? height : 208);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        for(int i = 0; i < rows.length; i++)
        {
            // offset scrolls the rows. For example, with offset -20 and lineHeight 10, row 2 lands
            // at y, and any row whose top falls outside y..y+height is skipped.
            int rowY = y + offset + i * lineHeight;
            if(rowY >= y && rowY < y + height)
                graphics.drawString(text(rows[i]), x, rowY, Graphics.TOP | horizontal(anchor));
        }
        graphics.setClip(0, 0, 176, 208);
    }

    public final void draw(String text, int x, int y, int anchor)
    {
        // VCENTER is emulated by raising the text by half a line (5 pixels) and then drawing with
        // TOP.
        if((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight / 2;
        int vertical = anchor & (Graphics.BASELINE | Graphics.BOTTOM);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        graphics.drawString(text, x, y, (vertical != 0 ? vertical : Graphics.TOP) | horizontal(anchor));
    }

    private static int horizontal(int anchor)
    {
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // When no horizontal bit is given, LEFT is used, because drawString needs one.
        return h != 0 ? h : Graphics.LEFT;
    }

    private byte[] glyphs(String row)
    {
        byte result[] = new byte[row.length()];
        for(int i = 0; i < result.length; i++)
        {
            int glyph = table.indexOf(row.charAt(i));
            // A character missing from the table is stored as the table's space.
            result[i] = (byte)(glyph >= 0 ? glyph : table.indexOf(' '));
        }
        return result;
    }

    private String text(byte row[])
    {
        StringBuffer buffer = new StringBuffer();
        // & 0xFF reads the byte as 0..255, so indexes above 127, stored as negative bytes, still
        // work.
        for(int i = 0; i < row.length; i++)
            buffer.append(table.charAt(row[i] & 0xFF));
        return buffer.toString();
    }

    public int lineHeight;
    public String table;
    private final Font font;
    private static Graphics graphics;
}
