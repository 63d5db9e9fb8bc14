/*
 * Hosts the game as a MIDP application. startApp builds and starts one GameScreen only on the
 * first start, and static fields let other code reach the running MIDlet and game. destroyApp
 * clears both static fields.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet
{
    public Display display = null;
    public static GameScreen game = null;
    public static GameMIDlet instance = null;

    public GameMIDlet()
    {
	instance = this;
    }

    public void startApp()
    {
    	// Fetched on every start, so setDisplayable and setDisplayableGame only work after
    	// startApp has run at least once.
    	display = Display.getDisplay(this);
	if (game != null)
	    return;	// resumed: the game that runs goes on
	game = new GameScreen(this);
	game.start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
	game = null;
	instance = null;
    }

    public void quit()
    {
	notifyDestroyed();
    }

    public static GameMIDlet getInstance()
    {
	return instance;
    }

    public void setDisplayable(Displayable d)
    {
	display.setCurrent(d);
    }

    public void setDisplayableGame()
    {
    	display.setCurrent(game);
    }
}
