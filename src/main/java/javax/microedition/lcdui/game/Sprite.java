/*
 * Transform values used as indices into the turn and mirror tables of Graphics.
 */
package javax.microedition.lcdui.game;

/**
 * The transforms Graphics.drawRegion takes.
 */
public class Sprite
{
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
}
