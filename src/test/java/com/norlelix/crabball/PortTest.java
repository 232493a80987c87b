/*
 * Checks that the port's Graphics and Image draw onto an Android Bitmap where MIDP anchors, clips
 * and Sprite transforms put them. A 20x10 red image with one blue corner pixel shows where the
 * source's top-left ends up. Pixels left at 0 show what was not drawn, since a new ARGB bitmap
 * starts fully transparent.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The port's Graphics and Image draw real pixels where anchors, clips and transforms put them. */
@RunWith(Host.class)
public class PortTest {
    /**
     * The colours are written as Bitmap.getPixel returns them, with full alpha.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** A 20x10 red PNG whose top-left pixel is blue. */
    static Image image() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        bitmap.setPixel(0, 0, BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Image.createImage(png.toByteArray(), 0, png.size());
    }

    @Test
    public void anchorsClipsAndTransformsPlacePixels() {
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(target));
        Image im = image();
        // Centred at (50, 50), the image covers x 40 to 59 and y 45 to 54.
        g.drawImage(im, 50, 50, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(BLUE, target.getPixel(40, 45));
        assertEquals(RED, target.getPixel(59, 54));
        assertEquals(0, target.getPixel(39, 45));
        g.setClip(0, 0, 100, 55);
        // Anchored by its bottom right at (50, 60), the image covers x 30 to 49 and y 50 to 59.
        // The clip cuts off rows 55 and below.
        g.drawImage(im, 50, 60, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(RED, target.getPixel(30, 54));
        assertEquals(0, target.getPixel(30, 55));
        // The new rectangle is intersected with the current clip, leaving x 10 to 99 and y 10 to
        // 14.
        g.clipRect(10, 10, 100, 5);
        assertEquals(10, g.getClipX());
        assertEquals(5, g.getClipHeight());
        assertEquals(90, g.getClipWidth());
        // The colour is given without alpha but is drawn opaque.
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 100, 100);
        assertEquals(0xff00ff00, target.getPixel(10, 14));
        assertEquals(0, target.getPixel(10, 15));
        g.setClip(0, 0, 100, 100);
        // Rotated by 90 degrees, the region becomes 10 wide and 20 high and covers x 80 to 89 and
        // y 70 to 89. The blue corner moves to the top right.
        g.drawRegion(im, 0, 0, 20, 10, Sprite.TRANS_ROT90, 80, 70, Graphics.TOP | Graphics.LEFT);
        assertEquals(BLUE, target.getPixel(89, 70));
        assertEquals(RED, target.getPixel(80, 89));
        assertEquals(0, target.getPixel(90, 70));
        // Mirrored and anchored bottom left at (0, 100), the image covers x 0 to 19 and y 90 to
        // 99, with blue at the top right.
        g.drawRegion(im, 0, 0, 20, 10, Sprite.TRANS_MIRROR, 0, 100, Graphics.LEFT | Graphics.BOTTOM);
        assertEquals(BLUE, target.getPixel(19, 90));
        assertEquals(RED, target.getPixel(0, 90));
        // Turned by 180 degrees and centred on x 50, the image covers x 40 to 59 and y 20 to 29,
        // with blue at the bottom right.
        g.drawRegion(im, 0, 0, 20, 10, Sprite.TRANS_ROT180, 50, 20, Graphics.HCENTER | Graphics.TOP);
        assertEquals(BLUE, target.getPixel(59, 29));
    }

    @Test(expected = IllegalArgumentException.class)
    public void bytesThatAreNoImageThrow() {
        // Four bytes that no decoder accepts must raise IllegalArgumentException.
        Image.createImage(new byte[] {1, 2, 3, 4}, 0, 4);
    }
}
