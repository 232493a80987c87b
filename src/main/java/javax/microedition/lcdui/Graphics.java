/*
 * Draws filled rectangles, images and turned or mirrored image regions onto the Android canvas
 * held in the canvas field. Each drawing call saves the canvas and applies the stored clip through
 * clip(), draws, then restores, so clips never pile up on the canvas. Anchor bits become a
 * top-left corner through anchorX and anchorY before anything is drawn.
 */
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * MIDP drawing over an Android canvas. The clip is kept here and applied to each drawing call, so
 * setClip can widen it again.
 */
public class Graphics
{
    /**
     * Anchor bits are combined with |; TOP, LEFT and BASELINE all leave the point where it is.
     */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;
    
    /**
     * Turn in degrees and mirroring of each Sprite transform, by its value.
     */
    private static final int[] TURNS = {0, 180, 0, 180, 270, 90, 270, 90};
    /**
     * Read with TURNS at the same index: TRANS_ROT90 is 5, giving 90 degrees unmirrored, and
     * TRANS_MIRROR is 2, giving 0 degrees mirrored.
     */
    private static final boolean[] MIRRORS = {false, true, true, false, true, false, false, true};
    
    public Canvas canvas;
    private final Paint paint = new Paint();
    private int color;
    /**
     * The clip starts unbounded, with MAX_VALUE sizes, until setClip or clipRect narrows it.
     */
    private int clipX, clipY, clipWidth = Integer.MAX_VALUE, clipHeight = Integer.MAX_VALUE;
    
    public Graphics(Canvas canvas)
    {
        this.canvas = canvas;
    }
    
    public void setColor(int rgb)
    {
        color = rgb & 0xffffff;
    }
    
    public int getColor()
    {
        return color;
    }
    
    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = Math.max(0, w);
        clipHeight = Math.max(0, h);
    }
    
    public void clipRect(int x, int y, int w, int h)
    {
        // Right and bottom edges are summed as long because the default MAX_VALUE size would
        // overflow int.
        int right = (int)Math.min((long)x + w, (long)clipX + clipWidth);
        int bottom = (int)Math.min((long)y + h, (long)clipY + clipHeight);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipWidth = Math.max(0, right - clipX);
        clipHeight = Math.max(0, bottom - clipY);
    }
    
    public int getClipX() { return clipX; }
    public int getClipY() { return clipY; }
    public int getClipWidth() { return clipWidth; }
    public int getClipHeight() { return clipHeight; }
    
    public void fillRect(int x, int y, int w, int h)
    {
        paint.setColor(0xff000000 | color);
        clip();
        canvas.drawRect(x, y, x + w, y + h, paint);
        canvas.restore();
    }
    
    public void drawImage(Image img, int x, int y, int anchor)
    {
        clip();
        canvas.drawBitmap(img.bitmap, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), null);
        canvas.restore();
    }
    
    /**
     * Draws the w x h region at xSrc, ySrc turned by transform; the anchor places the turned
     * region.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor)
    {
        int turn = TURNS[transform];
        // Quarter turns swap the sides: a 10 x 20 region turned 90 degrees fills a 20 x 10 box.
        int tw = turn % 180 == 0 ? w : h, th = turn % 180 == 0 ? h : w;
        x = anchorX(x, tw, anchor);
        y = anchorY(y, th, anchor);
        Matrix m = new Matrix();
        // Moves the region's centre to the origin, mirrors, rotates, then moves it to the centre
        // of the anchored box.
        m.setTranslate(-xSrc - w / 2f, -ySrc - h / 2f);
        if (MIRRORS[transform])
            m.postScale(-1, 1);
        m.postRotate(turn);
        m.postTranslate(x + tw / 2f, y + th / 2f);
        clip();
        // Limits drawing to that box so the rest of the source bitmap stays hidden.
        canvas.clipRect(x, y, x + tw, y + th);
        canvas.drawBitmap(src.bitmap, m, null);
        canvas.restore();
    }
    
    private void clip()
    {
        canvas.save();
        canvas.clipRect(clipX, clipY, (int)Math.min(Integer.MAX_VALUE, (long)clipX + clipWidth),
                (int)Math.min(Integer.MAX_VALUE, (long)clipY + clipHeight));
    }
    
    private static int anchorX(int x, int w, int anchor)
    {
        return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
    }
    
    private static int anchorY(int y, int h, int anchor)
    {
        return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
    }
}
