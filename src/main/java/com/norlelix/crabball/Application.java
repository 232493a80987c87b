/*
 * Runs the game as a MIDlet. The constructor builds the GameScreen and loads Game, and the first
 * startApp shows the screen and starts one thread running run(). That loop calls screen.turn()
 * until destroyApp sets exiting, then saves Game and BaseClass data and ends the MIDlet. The
 * lifecycle callbacks and the loop share state only through the static fields.
 */
package com.norlelix.crabball;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet implements Runnable, CommandListener
{
    public static void  showTrace(String s){}
    public static boolean exiting, paused, started;
    public static GameScreen screen;
    public static int fps, targetFPS;
    public static Application app;
    public static String lastTrace;
    
    public Application()
    {
        app = this;
        exiting = paused = started = false;
        
        screen = new GameScreen();
        screen.init();
        Game.load();
    }
    
    public void startApp() throws MIDletStateChangeException
    {
        // started ensures only one loop thread is ever created. A resume after pauseApp only
        // reaches showNotify below.
        if (!started)
        {
            started = true;
        Display.getDisplay(this).setCurrent(screen);
        
        GameScreen.shown = true;
        Display.getDisplay(this).setCurrent(screen);
            new Thread(this).start();
        }
        
        if (GameScreen.shown)
            screen.showNotify();
    }
    
    public void commandAction(Command c, Displayable d)
    {
    }
    
    public void pauseApp()
    {
        if (GameScreen.shown) screen.hideNotify();
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (Interface.hasBluetooth())
            BTLink.cancel();
        exiting = true;
    }
    
    public void run()
    {
        targetFPS = Constants.MAX_FPS;
        long now = System.currentTimeMillis();
        long paintTime = now;
        
        while (!exiting)
        {
            // An exception from a single frame is swallowed so the loop keeps running.
            try {screen.turn();} catch (Exception e){}
            if (!exiting && targetFPS > 0)
            {
                // Frame pacing: with targetFPS at 120, 1000 / 120 gives 8 ms, so the loop spins
                // until 8 ms after the last paint. The targetFPS > 0 test avoids a division by
                // zero, and the first condition ends the wait if the clock moves backwards. The 10
                // ms sleep below adds to this, so each pass lasts at least about 18 ms.
                while (paintTime <= System.currentTimeMillis() &&
                       (1000 / targetFPS) + paintTime > System.currentTimeMillis())
                    Thread.yield();
            }
            paintTime = System.currentTimeMillis();
            Thread.yield();
            try {Thread.sleep(10);} catch (Exception e){}
        }

        // Saving runs on the loop thread only after exiting has been set.
        Game.save();
        BaseClass.saveData();
        notifyDestroyed();
    }
}
