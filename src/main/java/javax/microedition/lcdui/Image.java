/*
 * Wraps a decoded Android Bitmap; images come into being only through createImage.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image
{
    public final Bitmap bitmap;
    
    private Image(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
    
    /**
     * Decodes PNG bytes; throws when they are not an image.
     */
    public static Image createImage(byte[] data, int offset, int length)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        // decodeByteArray returns null for undecodable bytes, so a bad image fails here rather
        // than when first drawn.
        if (bitmap == null)
            throw new IllegalArgumentException("not an image");
        return new Image(bitmap);
    }
    
    public int getWidth()
    {
        return bitmap.getWidth();
    }
    
    public int getHeight()
    {
        return bitmap.getHeight();
    }
}
