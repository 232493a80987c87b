/*
 * Hands out one shared bold font whose height is measured with Android's bold default typeface.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The system font, bold, as Android's default typeface draws it.
 */
public class Font
{
    public static final int STYLE_BOLD = 1;
    private static final Font defaultFont = new Font();
    
    public static Font getDefaultFont()
    {
        return defaultFont;
    }
    
    public int getHeight()
    {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Measured afresh on each call; the result is the recommended line spacing, so leading is
        // included.
        return paint.getFontMetricsInt(null);
    }
}
