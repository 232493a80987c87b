package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * One display for the app. Its current Canvas is the one MainActivity hands input and paint to.
 */
public class Display
{
    public static Canvas canvas;
    private static final Display display = new Display();
    
    /**
     * The MIDlet argument is not used; every caller gets the same Display.
     */
    public static Display getDisplay(MIDlet m)
    {
        return display;
    }
    
    public void setCurrent(Displayable d)
    {
        // Other Displayables are ignored, so canvas keeps the last Canvas set and stays null until
        // one is set.
        if (d instanceof Canvas)
            canvas = (Canvas)d;
    }
}
