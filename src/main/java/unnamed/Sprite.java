package unnamed;

import javax.microedition.lcdui.Graphics;

// Base of every actor; (posX, posY) is the foot point: centre, bottom.

public abstract class Sprite
{
    public Sprite(int x, int y, int width, int height, int kind, GameScreen game)
    {
        posX = x;
        posY = y;
        boxWidth = width;
        boxHeight = height;
        this.kind = kind;
        this.game = game;
    }

    public abstract void paint(Graphics g);

    // The hero's fall and jump: gravity adds 1 a frame, a solid cell above stops the rise
    // (a '-' ledge lets it through from below), landing on a solid cell ends it in state 1.
    public void update()
    {
        if(state == 4)
            return;
        if(state != 0)
        {
            if(game.blockedAt(posX, posY) != 0)
                return;
            velocityY = 0;
            setState(0);
        }
        for(int i = Math.abs(velocityY); i > 0; i--)
            if(velocityY < 0)
            {
                if(game.blockedAt(posX, posY - boxHeight - 1) != 0 && game.tileValue != 45)
                {
                    velocityY = 0;
                    break;
                }
                posY--;
            } else
            {
                if(posY % 20 == 0 && game.blockedAt(posX, posY) != 0)
                {
                    velocityY = 0;
                    overrideDirection = 0;
                    setState(1);
                    return;
                }
                posY++;
            }
        velocityY++;
    }

    public void setState(int newState)
    {
        state = newState;
    }

    public void takeDamage(int damage)
    {
    }

    public boolean hitAt(int x, int y)
    {
        return x >= screenX - boxWidth / 2 && x < screenX + boxWidth / 2 && y >= screenY - boxHeight && y < screenY;
    }

    // A jump the player asked for (launched) starts only from the ground; a knock always does.
    public void launch(int v)
    {
        if(launched != 0 && state == 0)
        {
            launched = 0;
            return;
        }
        launched = 0;
        velocityY = v;
        setState(0);
    }

    public GameScreen game;
    public int posX;
    public int posY;
    public int boxWidth;
    public int boxHeight;
    public int kind;
    public int state;
    public int direction;
    public int health;
    public int hitFlash;
    public boolean removed;
    public int facingFrame;
    public int animTime;
    public int screenX;
    public int screenY;
    public int shakeX;
    public int shakeY;
    public int velocityY;
    public int launched;
    public int overrideDirection;
    public int tileCol;
    public int tileRow;
}
