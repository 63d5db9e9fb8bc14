/*
 * Keeps a fixed prefix and a visibility flag; draw adds the caller's text to the prefix and draws
 * it top-centred through the screen's text renderer, but only while visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Caption
{
    public Caption(GameScreen canvas, String text, int id)
    {
        this.canvas = canvas;
        visible = true;
        prefix = text;
        index = id;
    }

    public final void draw(Graphics g, int x, int y, String text)
    {
        if(visible)
            canvas.textRenderer.draw(prefix + text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public boolean visible;
    public String prefix;
    public int index;
    private final GameScreen canvas;
}
