package javax.microedition.lcdui;

import android.view.KeyEvent;

import com.norlelix.crabball.MainActivity;

/**
 * A Displayable drawn on MainActivity's surface at the surface's virtual resolution. Input
 * callbacks do nothing until a subclass overrides them.
 */
public abstract class Canvas extends Displayable
{
    /**
     * Called with the Graphics for each frame; a subclass draws the whole frame, since no region
     * is passed.
     */
    public abstract void paint(Graphics g);
    
    public void repaint()
    {
        // Every Canvas redraws through the one surface, so the whole frame is redrawn and there is
        // no per-Canvas region.
        MainActivity.surface.repaint();
    }
    
    /**
     * repaint() has already drawn the frame.
     */
    public void serviceRepaints()
    {
    }
    
    /**
     * The surface always fills the screen.
     */
    public void setFullScreenMode(boolean mode)
    {
    }
    
    public int getWidth()
    {
        return MainActivity.surface.width();
    }
    
    public int getHeight()
    {
        return MainActivity.surface.height();
    }
    
    /**
     * The direction pad's key codes are the game actions; other keys have none.
     */
    public int getGameAction(int keyCode)
    {
        // Android's KEYCODE_DPAD_UP to KEYCODE_DPAD_CENTER are consecutive codes (19 to 23), so
        // one range test covers the pad. The key code itself comes back as the action, and 0 means
        // none.
        return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER ? keyCode : 0;
    }
    
    /**
     * Subclasses override only the callbacks they use.
     */
    public void keyPressed(int keyCode) {}
    public void keyRepeated(int keyCode) {}
    public void keyReleased(int keyCode) {}
    public void pointerPressed(int x, int y) {}
    public void pointerDragged(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void sizeChanged(int w, int h) {}
    public void showNotify() {}
    public void hideNotify() {}
}
