// Stand-in for Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves:
// a Canvas that turns on full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
