/*
 * Each update moves the cloud left by its speed. Once it passes x -43 it jumps to 219 and takes a
 * new random height, and paint draws the image for its row centred on posX.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Background sprite that scrolls left and wraps back to the right edge.

public final class Cloud extends Sprite
{

    public Cloud(int x, int row, int speed, GameScreen canvas)
    {
        super(x, 0, 0, 0, 12, canvas);
        this.row = row;
        this.speed = speed;
        reposition();
    }

    private void reposition()
    {
        // Row moves the random height band down 30 pixels per row.
        posY = GameScreen.randomInt(46) + 30 * row;
    }

    public final void update()
    {
        posX -= speed;
        if(posX < -43)
        {
            posX = 219;
            reposition();
        }
    }

    public final void paint(Graphics g)
    {
        g.drawImage(super.game.cloudFrames[row], posX, posY, Graphics.TOP | Graphics.HCENTER);
    }

    public int row;
    public int speed;
}
