/*
 * Static toolkit shared by the game's screens. It loads the save block, the localized strings and
 * the resources, and keeps an image cache. It draws bitmap-font text, framed boxes and scroll
 * bars, queues sounds, and does fixed-point trigonometry in 1/256 units. load must run first: it
 * binds the screen, reads the save data, builds the font tables through getImage and loads the
 * strings. getImage builds missing images through makeImageData, which for font and crab images
 * rebuilds PNG bytes via unpackPng and createImageData using the shared static CRC register.
 * playSound only queues a sound; Runner's loop starts it later through playTickSounds.
 */
package com.norlelix.crabball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import android.content.res.Configuration;

public class BaseClass {
	//-------------------------
	//----- public programm vars and constants
	public static final int PI = 804;// pi in 1/256 units
	public static int screenWidth = 240;
	public static int screenHeight;
	public static int fullScreenHeight = 0;
	public static String debug = "";
	/**
	 * Cache of sin results for folded angles 0..PI/2, that is 403 entries, filled lazily by sin;
	 * an entry of 0 above index 0 means not computed yet.
	 */
	public static short[] sinusTable;
	
	public static boolean touchMode = true;
	
	public static final int NUMBERS = 2;
	public static final int NUMBERS_BIG = 3;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_BIG = 1;
	public static final int MAX_FONT = 4;
	
	public static Command cmdNegative;
	public static Command cmdPositive;
	
	public static Font defaultFont = Font.getDefaultFont();
	public static int fontHeight = defaultFont.getHeight();
	public static Random rand = new Random();
	/**
	 * Labels of the ok and back commands at index 0 and 1; setCommands stamps commandsSetTick
	 * whenever either changes.
	 */
	public static int currentLabels[] = new int[2];
	public static int commandsSetTick;
	/**
	 * Baseline offsets per font, used by drawString's BASELINE anchor and by getFontAscend.
	 */
	private static int fontAscend[] = new int[]{19, 28};
	/**
	 * Pixels added after each drawn glyph, per font; stringWidth counts the gap once between each
	 * pair of characters.
	 */
	public static int[] spaceBetweenChars = new int[]{2, 0, 2, 2};
	/**
	 * Code points at or above 0xff that map to glyph numbers 128 plus their index here; with the
	 * list empty, such characters are skipped unless they fall in 0x410..0x44f.
	 */
	public static int[] specialChars = new int[0];

	//game data
	public static byte[] data;

	public static int numImagesLoaded;
	public static int ticksCounter;
	/**
	 * Picks the crab palette resource and is the cache option for crab images, so changing it
	 * makes getImage build new crab images rather than reuse old ones.
	 */
	public static int frameOption;
	public static int gameState;
	public static int nextGameState;
	public static GameScreen screen;
	/**
	 * Localized strings from loadStrings; getString returns null for any index outside this array.
	 */
	public static String[] str;

	//controls var
	public static int keyPress;
	public static int keyCode;
	public static int key;
	public static int leftPresses;
	public static int rightPresses;
	public static boolean rightPressed, leftPressed, upPressed;
	public static long timeToRunLeft;
	public static long timeToRunRight;
	
	public static int initialMouseX;
	public static int initialMouseY;
	public static int mouseX;
	public static int mouseY;
	public static int lastMouseX;
	public static int lastMouseY;
	public static boolean mousePressed;
	public static boolean mouseIsPressed;
	public static boolean mouseReleased;
	
	//graphical resources
	public static byte[] resData;
	public static int[] resTable;
	
	/**
	 * Rectangle of the last drawBox call.
	 */
	public static int boxX, boxY, boxW, boxH;
	public static boolean loop;
	
	//---- sound variables
	private static final String dataRecordStoreName = "CrabVolley";
	public static int soundTicker;
	private static byte[][] soundsData;
	public static int lastImageLoading;
	/**
	 * Per-font tables indexed by character number 0..255, filled by initFonts: glyph width and the
	 * glyph's top-left corner inside the font image.
	 */
	private static int charWidths[][];
	private static int charOffsetsX[][];
	private static int charOffsetsY[][];
	/**
	 * Per font: first and last character present, and the row height used for both drawing and row
	 * wrapping.
	 */
	private static int fontsFirstChar[];
	private static int fontsLastChar[];
	private static int fontHeights[];
	private static final int fontSpacing = 0;
	public static final int TRANSPARENT = 0x00000000;
	public static final int OPAQUE      = 0xff000000;
	/**
	 * Tells createImageData to take each palette entry's alpha from that entry's own first byte.
	 */
	public static final int TRANSP_BY_PALETTE = -2;
	private static final int TRANSP_OPAQUE = -1;
	/**
	 * RGB of the text being drawn. drawString sets it before fetching the font image, so
	 * getImageOption keys the cached font image to this color and getFontData recolors the glyphs
	 * with it.
	 */
	private static int fontColor = 0;
	//--- image cache
	public static final int BASE = 8;
	/**
	 * Cache slots kept in step by index: image, resource id, tick of last use and option.
	 */
	private static Image imageArray[];
	private static int imageIDs[];
	private static int imageRating[];
	private static int imageOptions[];
	public static int pixels;
	/**
	 * Size of the image decoded by the most recent getRGBfromBMP call.
	 */
	public static int bmpLastWidth;
	public static int bmpLastHeight;
	
	private static Command additionalCommand;
	//--- vibrator
	public static int vibrationStartedTick;
	/**
	 * Queued and playing sounds, each an Object[] of {Integer id, Integer soundTicker when queued,
	 * AndroidSound or null until started}.
	 */
	private static Vector soundVector;
	private static AndroidSound[] sounds; 
	private static boolean runnerStarted = false;
	// Runner class for running a parallel process in background.
	public static class Runner implements Runnable
	{
		/**
		 * Polls about every 10 ms until Application.exiting is set, starting any queued sound that
		 * has no player yet.
		 */
		public void run()
		{
			while (!Application.exiting)
			{
				playTickSounds();
				Thread.yield();
				try{Thread.sleep(10);}catch(Exception e){}
			}
		}
	}
	
	//---------------------- USER FUNCTIONS -----------------------------------
	public static void loadStrings(int localeId)
	{
		// A negative id selects the locale from the Glu-Locale property. Its index is the number
		// of spaces before its first match in LANG_LIST; for a list "en fr de", "de" is found at 6
		// and the loop passes the spaces at 5 and 2, giving 2. With no property or no match the id
		// stays 0.
		if (localeId < 0)
		{
			localeId = 0;
			String locale = Application.app.getAppProperty("Glu-Locale");
			if (locale != null)
			{
				int pos = Constants.LANG_LIST.indexOf(locale);
				if (pos >= 0)
				{
					// count the separators before the match to get the locale index
					for (; pos > 0; pos--)
						if (Constants.LANG_LIST.charAt(pos) == ' ')
							localeId++;
					nextGameState = 3;
				}
			}
		}
		
		// The text resource is a short count followed by that many UTF strings. A read failure is
		// swallowed, leaving the remaining entries of the new array null.
		try
		{
			byte[] data = BaseClass.getResource(Resource.TXT_EN + localeId);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			str = new String[dis.readShort()];
			for (int i = 0; i < str.length; i++)
				str[i] = dis.readUTF();
		}
		catch (Exception e){}
		
	}

	public static void load()
	{
		// The order matters: data must exist before loadData copies into it, and the font tables
		// must exist before any text is drawn or measured.
		screen = Application.screen;
		// The save block is DATA_SIZE bytes. loadData copies at most that many bytes from the newest
		// record, so a shorter record leaves the rest as zeros.
		data = new byte[Constants.DATA_SIZE];
		loadData();
		initFonts();
		loadStrings(-1);
		
		// Creates the empty sound queue that playSound, playTickSounds and needPlaySound all use.
		loadSounds();
	}
	
	/**
	 * A repeated call with the same pair keeps the old tick, so commandsSetTick tells how long the
	 * current labels have been shown.
	 */
	public static void setCommands(int ok, int back)
	{
		if (ok != currentLabels[0] || back != currentLabels[1])
		{
			commandsSetTick = ticksCounter;
			currentLabels[0] = ok;
			currentLabels[1] = back;
		}
	}
	
	/**
	 * Empty hooks for subclasses: per-screen setup, drawing and per-tick update.
	 */
	public void init()
	{
	}
	public void paint(Graphics g)
	{
	}
	
	public void turn()
	{
	}
	
	/**
	 * Sets every cache rating to -1, older than any non-negative tick, so getImage evicts these
	 * images first.
	 */
	public void close()
	{
		if (imageRating != null)
			for (int i = 0; i < imageRating.length; i++)
				imageRating[i] = -1;
	}
	
	//-------- data
	public static void saveData()
	{
		// Opens or creates the store. If it has records, the one with the id just below the next
		// id to be assigned is overwritten; otherwise the first record is added. Any failure is
		// dropped, and the data stays only in memory.
		try
		{
			RecordStore rs = RecordStore.openRecordStore(dataRecordStoreName, true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}catch(Exception e){}
	}
	
	public static void loadData()
	{
		try
		{
			// Opened without create, so on a first run the call throws and data keeps its zeros.
			RecordStore rs = RecordStore.openRecordStore(dataRecordStoreName, false);
			byte[] tmp = rs.getRecord(rs.getNextRecordID() - 1);
			System.arraycopy(tmp, 0, data, 0, Math.min(data.length, tmp.length));
			rs.closeRecordStore();
		}catch(Exception e){}
	}
	
	public static void saveIntToData(int value, int store_pos)
	{
		try
		{
			// Writes the value big-endian, capped at BYTES_PER_INT bytes; for example 300 becomes
			// 00 00 01 2C at store_pos.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(value);
			byte[] tmp = baos.toByteArray();
			System.arraycopy(tmp, 0, data, store_pos, Math.min(tmp.length, Constants.BYTES_PER_INT));
		}catch(Exception e){}
	}
	
	public static int getIntFromData(int pos)
	{
		try
		{
			// Reads BYTES_PER_INT bytes back as a big-endian int; reading past the end of data
			// throws, and 0 is returned.
			return (new DataInputStream(new ByteArrayInputStream(data, pos, Constants.BYTES_PER_INT))).readInt();
		}catch(Exception e){}
		return 0;
	}
	
	public static void saveNameToData(String str, int store_pos)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(str);
			byte[] tmp = baos.toByteArray();
			// A name takes at most BYTES_PER_NAME bytes: a 2-byte length plus the UTF text. A longer string is
			// cut off, and reading it back then fails and returns "".
			System.arraycopy(tmp, 0, data, store_pos, Math.min(tmp.length, Constants.BYTES_PER_NAME));
		}catch(Exception e){}
	}
	
	public static String getNameFromData(int pos)
	{
		try
		{
			return (new DataInputStream(new ByteArrayInputStream(data, pos, Constants.BYTES_PER_NAME))).readUTF();
		}catch(Exception e){}
		return "";
	}
	
	/**
	 * Every addToArray overload returns a new array that is one element or one array longer, with
	 * the old entries copied first. A null first argument counts as empty, and the inputs are left
	 * unchanged.
	 */
	public static String[] addToArray(String arr[], String val)
	{
		String[] res;
		if (arr == null)
			res = new String[1];
		else
		{
			res = new String[arr.length + 1];
			System.arraycopy(arr, 0, res, 0, arr.length);
		}
		res[res.length - 1] = val;
		return res;
	}
	
	/**
	 * array2 must not be null; its elements fill the tail of the result.
	 */
	public static String[] addToArray(String array[], String[] array2)
	{
		String[] res;
		if (array == null)
			res = new String[array2.length];
		else
		{
			res = new String[array.length + array2.length];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		System.arraycopy(array2, 0, res, res.length - array2.length, array2.length);
		return res;
	}
	
	public static int[] addToArray(int array[], int array2[])
	{
		int[] res;
		if (array == null)
			res = new int[array2.length];
		else
		{
			res = new int[array.length + array2.length];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		System.arraycopy(array2, 0, res, res.length - array2.length, array2.length);
		return res;
	}
	
	public static int[] addToArray(int array[], int value)
	{
		int[] res;
		if (array == null)
			res = new int[1];
		else
		{
			res = new int[array.length + 1];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		res[res.length - 1] = value;
		return res;
	}
	
	public static short[] addToArray(short array[], short array2[])
	{
		short[] res;
		if (array == null)
			res = new short[array2.length];
		else
		{
			res = new short[array.length + array2.length];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		System.arraycopy(array2, 0, res, res.length - array2.length, array2.length);
		return res;
	}
	
	public static short[] addToArray(short array[], short value)
	{
		short[] res;
		if (array == null)
			res = new short[1];
		else
		{
			res = new short[array.length + 1];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		res[res.length - 1] = value;
		return res;
	}
	
	public static byte[] addToArray(byte array[], byte value)
	{
		byte[] res;
		if (array == null)
			res = new byte[1];
		else
		{
			res = new byte[array.length + 1];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		res[res.length - 1] = value;
		return res;
	}
	
	public static int[][] addToArray(int array[][], int[] array2)
	{
		int[][] res;
		if (array == null)
			res = new int[1][];
		else
		{
			res = new int[array.length + 1][];
			System.arraycopy(array, 0, res, 0, array.length);
		}
		// The row is stored by reference, so later changes to array2 show in the result.
		res[res.length - 1] = array2;
		return res;
	}
	
	public static long[] timerValues;
	public static long[] timerResults;
	
	public static void startDebugTimer(int n)
	{
	}
	
	public static void stopDebugTimer(int n)
	{
	}
	
	public static String getString(int i)
	{
		return i < 0 || str == null || i >= str.length ? null : str[i];
	}
	
	/**
	 * A leading '/' is added so the name resolves from the resource root. Any exception while
	 * opening or reading yields null rather than a partial array.
	 */
	public static byte[] getResource(String path)
	{
		if (path.charAt(0) != '/')
			path = "/" + path;
		//try to get data from resources
		try
		{
			InputStream is = Application.getResourceAsStream(path);
			byte[] data = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// len starts at 1 only to enter the loop; reading in 1 KB chunks stops when read
			// returns 0 or -1.
			for (int len = 1; len > 0;)
			{
				len = is.read(data);
				if (len > 0)
					baos.write(data, 0, len);
			}
			is.close();
			return baos.toByteArray();
		}catch(Exception e){}
		return null;
	}
	
	public static int random(int max)
	{
		// Gives 0..max-1, for example 0..5 for max 6; a max of zero or less is returned unchanged.
		return max <= 0 ? max : Math.abs(rand.nextInt()) % max;
	}

	public static int getFrameHeight(int n)
	{
		return getImage(n).getHeight();
	}
	
	public static int getFrameWidth(int n)
	{
		return getImage(n).getWidth();
	}
	
	public static void drawFrame(Graphics g, int n, int x, int y, int anchor)
	{
		g.drawImage(getImage(n), x, y, anchor);
	}
	
	/**
	 * fr holds 6 unsigned bytes per part: source x, source y, width, height, then x and y offsets
	 * added to the draw position. Part 2 reads fr[12..17]. The clip is narrowed to the part's
	 * rectangle and the whole image is shifted so the source rectangle lands there. The caller's
	 * clip is restored afterwards.
	 */
	public static void drawPartOfFrame(Graphics g, int n, int part, int x, int y, byte[] fr)
	{
		part *= 6;
		x += fr[part + 4] & 0xff;
		y += fr[part + 5] & 0xff;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, fr[part + 2] & 0xff, fr[part + 3] & 0xff);
		Image im = getImage(n);
		g.drawImage(im, x - (fr[part] & 0xff), y - (fr[part + 1] & 0xff), Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public static void drawTiled(Graphics g, int n, int x, int y, int w, int h)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		Image im = BaseClass.getImage(n);
		int ww = im.getWidth();
		int hh = im.getHeight();
		// Tiles start at x and y rounded down to multiples of the tile size, so tiling lines up
		// with a fixed grid; for example x 50 with a 32-pixel tile starts at 32.
		for (int xx = x - x % ww; xx < x + w; xx+= ww)
			for (int yy = y - y % hh; yy < y + h; yy += hh)
				g.drawImage(im, xx, yy, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Splits the resource into rows of len2 bytes, dropping trailing bytes that don't fill a row.
	 * Without withSigns each byte is unsigned, so -1 becomes 255.
	 */
	public static int[][] getDoubleArrayFromRes(String path, int len2, boolean withSigns)
	{
		byte[] val = getResource(path);
		int res[][] = new int[val.length / len2][len2];
		for (int i = 0; i < res.length; i++)
		{
			res[i] = new int[len2];
			for (int j = 0; j < len2; j++)
				res[i][j] = !withSigns && val[i * len2 + j] < 0 ? val[i * len2 + j] + 256 : val[i * len2 + j];
		}
		return res;
	}
	
	/**
	 * Reads big-endian signed shorts, two bytes each; an odd last byte is ignored.
	 */
	public static int[] getShortsFromRes(int n)
	{
		byte[] val = getResource(n);
		int[] res = new int[val.length / 2];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(val));
		try
		{
			for (int i = 0; i < res.length; i++)
				res[i] = dis.readShort();
		}
		catch (Exception e){}
		return res;
	}
	
	// font images take the font color as their option, crab frames the crab's frame option
	public static int getImageOption(int n)
	{
		// A result of -1 means the image has no option, and makeImageData loads its resource bytes
		// directly.
		return n >= Resource.IM_FONT && n < Resource.IM_FONT + MAX_FONT ? fontColor :
			(n >= Resource.IM_CRAB_MIN && n <= Resource.IM_CRAB_MAX ? BaseClass.frameOption : -1);
	}
	
	/**
	 * Image cache of IMAGE_CACHE slots with least-recently-used eviction. imageRating holds the tick of
	 * last use. Images with an option (font color or crab frame option) are cached per option, so
	 * one id can fill several slots, one for each color.
	 */
	public static Image getImage(int n)
	{
		// A MIN_MEMORY above zero also forces eviction while free heap is below it.
		int maxImages = Constants.IMAGE_CACHE;
		int minMemory = Constants.MIN_MEMORY;
		int index = 0;
		if (imageArray == null)
		{
			imageArray = new Image[maxImages];
			imageIDs = new int[maxImages];
			imageRating = new int[maxImages];
			imageOptions = new int[maxImages];
			pixels = 0;
		}
		int opt = getImageOption(n);
		int emptyPosition = -1;
		// A hit refreshes the rating. The first empty slot seen while scanning is remembered for a
		// miss.
		for (int i = 0; i < maxImages; i++)
			if (imageIDs[i] == n && imageArray[i] != null && (opt < 0 || opt == imageOptions[i]))
			{
				imageRating[i] = ticksCounter;
				return imageArray[i];
			}
			else 
				if (emptyPosition < 0 && imageArray[i] == null)
					emptyPosition = i;
		byte data[] = null;
		// The image is first built in a free slot. Any failure, out-of-memory included (hence
		// Throwable), leaves the slot null and falls into the eviction loop.
		if (emptyPosition >= 0)
			try{
				data = makeImageData(n);
				imageArray[emptyPosition] = Image.createImage(data, 0, data.length);
			}catch(Throwable e){}
		// evict the least recently used images until the new one fits
		while (index >= 0 && (emptyPosition < 0 || imageArray[emptyPosition] == null || minMemory > 0 && 
				Runtime.getRuntime().freeMemory() < minMemory))
		{
			// Finds the occupied slot with the smallest rating, other than the target slot. index
			// stays -1 once nothing is left to evict, which ends the loop.
			index = -1;
			for (int i = 0; i < maxImages; i++)
				if (i != emptyPosition && imageArray[i] != null && (index < 0 || imageRating[index] > imageRating[i]))
					index = i;
			if (index >= 0)
			{
				imageArray[index] = null;
				// With no free slot at all, the first evicted slot becomes the target.
				if (emptyPosition < 0)
					emptyPosition = index;
			}
			if (minMemory > 0)
				if (Runtime.getRuntime().freeMemory() < minMemory)
				{
					System.gc();
					Thread.yield();
				}
			// Retries the build, reusing bytes already made by an earlier attempt.
			if (imageArray[emptyPosition] == null)
				try{
					if (data == null)
						data = makeImageData(n);
					imageArray[emptyPosition] = Image.createImage(data, 0, data.length);
				}catch(Throwable e){}
		}
		// If every attempt failed, the slot stays null and null is returned.
		imageOptions[emptyPosition] = opt;
		imageIDs[emptyPosition] = n;
		imageRating[emptyPosition] = ticksCounter;
		return imageArray[emptyPosition];
	}
	
	/**
	 * Drops every cached image but keeps ids and ratings; getImage treats null slots as empty.
	 */
	public static void freeImages()
	{
		if (imageArray != null)
			for (int i = 0; i < imageArray.length; i++)
				imageArray[i] = null;
		System.gc();
		Thread.yield();
	}
	
	/**
	 * Draws the text four times in the outline color, one pixel left, up, right and down, then
	 * once in color on top. Each color is a separate font-image cache option.
	 */
	public static void drawStringOutlined(Graphics g, String str, int x, int y, int anchor, int fnt, int color, int outline)
	{
		g.setColor(outline);
		drawString(g, str, x - 1, y, anchor, fnt);
		drawString(g, str, x, y - 1, anchor, fnt);
		drawString(g, str, x + 1, y, anchor, fnt);
		drawString(g, str, x, y + 1, anchor, fnt);
		g.setColor(color);
		drawString(g, str, x, y, anchor, fnt);
	}

	/**
	 * The thumb covers scroll..scroll+windowSize out of total, scaled to a track inside a
	 * one-pixel margin; total must not be 0. With height 102, scroll 50, window 25 and total 200,
	 * the track is 100 and the thumb runs from 25 to 37 below its top.
	 */
	public static void drawScrollBar(Graphics g, int scrX, int scrY, int height, int scroll, int windowSize, int total)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setColor(0x00ffffff);
		g.fillRect(scrX - Constants.SCROLLBAR_W, scrY, Constants.SCROLLBAR_W, height);
		scrY += 1;
		height -= 2;
		g.setClip(0, scrY, screenWidth, height);
		int top = scrY + scroll * height / total;
		int bottom = scrY + (scroll + windowSize) * height / total;
		g.setColor(BaseClass.CLR_BOX);
		g.fillRect(scrX - Constants.SCROLLBAR_W + 1, top, 4, bottom - top);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Resource ids are file names at the root; id 12 reads "/12".
	 */
	public static byte[] getResource(int res_id)
	{
		return getResource("" + res_id);
	}

	/**
	 * Priority per sound id, used by needPlaySound when every channel is taken; sound ids must
	 * index this table.
	 */
	private static byte[] soundPriorities = new byte[]{9, 0, 5, 8, 1, 1, 1, 7, 6, 9, 6, 6, 6, 6, 6};
	
	/**
	 * Images with an option are rebuilt by unpackPng; the others are raw resource bytes handed to
	 * Image.createImage. An empty result becomes null.
	 */
	public static byte[] makeImageData(int imageID)
	{
		byte[] ret = null;
		if (getImageOption(imageID) != -1)
			try{ret = unpackPng(imageID);}catch(Exception e){}
		else
			ret = getResource(imageID);
		return ret.length == 0 ? null : ret;
	}
	
	// decodes a BMP resource to ARGB pixels, magenta becomes transparent
	public static int[] getRGBfromBMP(int imageID)
	{
		// Rows are stored bottom-up, hence height-1-i, and lineSize is taken as imageDataSize /
		// height so it includes row padding. In 4-bit data an even column reads the high nibble
		// and an odd column the low one.
		byte[] data = getResource(imageID);
		// BMP header fields are little-endian. Without a color count,
		// the palette size is found from the data offset minus the 14+40 header bytes.
		int bodyOffset = readIntLE(data, 10, 4);
		int width = readIntLE(data, 18, 4);
		int height = readIntLE(data, 22, 4);
		int bitCount = readIntLE(data, 28, 2);
		int imageDataSize = readIntLE(data, 34, 4);
		int colors = readIntLE(data, 46, 4);
		// For example a data offset of 1078 gives (1078 - 54) / 4 = 256 colors.
		if (colors == 0)
			colors = (bodyOffset - 14 - 40) / 4;
		int[] palette = new int[colors];
		if (bitCount <= 8)
			for (int i = 0; i < colors; i++)
				palette[i] = readIntLE(data, i * 4 + 54, 4);
		int[] rgbData = new int[width * height + 2];
		int lineSize = imageDataSize / height;
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++)
			{
				int c = 0;
				if (bitCount == 24)
					c = readIntLE(data, (height - 1 - i) * lineSize + bodyOffset + j * bitCount / 8, bitCount / 8);
				else if (bitCount == 8)
					c = palette[data[(height - 1 - i) * lineSize + bodyOffset + j] & 0xff];
				else if (bitCount == 4)
					c = palette[(data[(height - 1 - i) * lineSize + bodyOffset + j * bitCount / 8]
							& (15 << ((1 - j % 2) * bitCount))) >> ((1 - j % 2) * bitCount)];
				if (c == 0xff00ff)
					c = 0;
				else
					c |= 0xff000000;
				rgbData[i * width + j] = c;
			}
		bmpLastWidth = width;
		bmpLastHeight = height;
		return rgbData;
	}
	
	/**
	 * Builds an unsigned little-endian value from len bytes; bytes 36 00 with len 2 give 54.
	 */
	private static int readIntLE(byte[] data, int offset, int len)
	{
		int s = 0;
		for (int i = 0; i < len; i++)
			s += (data[offset + i] & 0xff) << (i * 8);
		return s;
	}

	/**
	 * Font resource BIN_FONT_INFO + i holds first char, last char and height, then one width per char. Glyph
	 * positions are laid out in rows across font image IM_FONT + i, wrapping when the next glyph would
	 * pass the image width. This needs the image cache, so the fonts are set up after the save
	 * data is loaded.
	 */
	private static void initFonts()
	{
		int i;
		charWidths = new int[MAX_FONT][];
		charOffsetsX = new int[MAX_FONT][];
		charOffsetsY = new int[MAX_FONT][];
		fontsFirstChar = new int[MAX_FONT];
		fontsLastChar = new int[MAX_FONT];
		fontHeights = new int[MAX_FONT];
		for (i = 0; i < MAX_FONT; i++)
		{
			byte[] b = BaseClass.getResource(Resource.BIN_FONT_INFO + i);
			// A font without an info resource keeps null tables and must not be drawn with.
			if (b != null && b.length > 0)
			{
				charWidths[i] = new int[256];
				charOffsetsX[i] = new int[256];
				charOffsetsY[i] = new int[256];
				fontsFirstChar[i] = b[0] & 0xff;
				fontsLastChar[i] = b[1] & 0xff;
				fontHeights[i] = b[2] & 0xff;
				// The font image is measured through getImage, with whatever fontColor is current,
				// to know where rows wrap.
				int fontW = getFrameWidth(Resource.IM_FONT + i);
				int x = 0;
				int y = 0;
				for (int j = fontsFirstChar[i]; j <= fontsLastChar[i]; j++)
				{
					// A glyph that would pass the image width starts a new row. With a 100-pixel
					// image and widths 40, 40, 30, the third glyph goes to x 0, y = font height.
					charWidths[i][j] = b[j + 3 - fontsFirstChar[i]];
					if (charWidths[i][j] + x > fontW)
					{
						x = 0;
						y += fontHeights[i];
					}
					charOffsetsX[i][j] = x;
					charOffsetsY[i][j] = y;
					x += charWidths[i][j];
				}
			}
		}
	}

	/**
	 * Gives the same result as drawStringOutlined; only the order of the offset passes differs.
	 */
	public static void outlineString(Graphics g, String str, int x, int y, int anchor, int fnt, int color, int outline)
	{
		g.setColor(outline);
		drawString(g, str, x - 1, y, anchor, fnt);
		drawString(g, str, x + 1, y, anchor, fnt);
		drawString(g, str, x, y - 1, anchor, fnt);
		drawString(g, str, x, y + 1, anchor, fnt);
		g.setColor(color);
		drawString(g, str, x, y, anchor, fnt);
	}

	public static void drawString(Graphics g, String str, int x, int y, int anchor, int fnt)
	{
		int i;
		// Out-of-range fonts fall back to font 0. HCENTER and RIGHT shift x by the measured width,
		// and VCENTER, BOTTOM and BASELINE shift y. Without these anchors, x and y are the
		// top-left.
		if (fnt >= BaseClass.MAX_FONT)
			fnt = 0;
		// Must be set before getImage, so that the font image for this color is found or built.
		fontColor = g.getColor() & 0xffffff;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(str, fnt) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(str, fnt);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= fontHeights[fnt] / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= fontHeights[fnt];
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= fontAscend[fnt];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Image im = getImage(Resource.IM_FONT + fnt);
		// Stops once x passes screenWidth, so text running off the right edge costs no further
		// draws.
		for (i = 0; i < str.length() && x < screenWidth; i++)
		{
			int number = getCharNumber(str.charAt(i), fnt);
			// Unknown characters (-1) and zero-width glyphs draw nothing and add no spacing.
			if (number >= 0)
			{
				int width = charWidths[fnt][number];
				if (width != 0)
				{
					// The clip is the glyph cell intersected with the caller's clip; the whole
					// font image is drawn offset so this glyph lands at x, y.
					g.setClip(x, y, width, fontHeights[fnt]);
					g.clipRect(clipX, clipY, clipWidth, clipHeight);
					g.drawImage(im, x - charOffsetsX[fnt][number], y - charOffsetsY[fnt][number], Graphics.TOP | Graphics.LEFT);
					x += spaceBetweenChars[fnt] + width;
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Widths 5, 6 and 4 with spacing 2 give 15 + 2 * 2 = 19; an empty string gives 0.
	 */
	public static int stringWidth(String str, int fnt)
	{
		if (fnt >= BaseClass.MAX_FONT)
			fnt = 0;
		int result = 0;
		for (int i = 0; i < str.length(); i++)
			result += charWidth(str.charAt(i), fnt);
		return spaceBetweenChars[fnt] * Math.max(0, str.length() - 1) + result;
	}

	public static int charWidth(char c, int fnt)
	{
		if (fnt >= BaseClass.MAX_FONT)
			fnt = 0;
		int num = getCharNumber(c, fnt);
		return num < 0 ? 0 : charWidths[fnt][num];
	}
	
	/**
	 * Below 0xff the code itself is the glyph number. 0x410..0x44f (Cyrillic capital A to small
	 * ya) maps to 0xc0..0xff, so 0x416 gives 0xc6. Listed special characters map to 128 plus their
	 * index, and anything else to -1.
	 */
	public static int getCharNumber(int num, int fnt)
	{
		if (num >= 0xff)
		{
			if (num >= 0x410 && num <= 0x44f)
				num = num - 0x410 + 0xc0;
			else
			{
				int i = 0;
				for (i = 0; i < specialChars.length; i++)
					if (num == specialChars[i])
						break;
				num = i < specialChars.length ? i + 128 : -1;
			}
		}
		return num;		
	}
	
	public static int getFontHeight(int fnt)
	{
		return fontHeights[fnt];
	}
	
	public static int getFontAscend(int fnt)
	{
		return fontAscend[fnt];
	}
	
	/**
	 * Byte 5 is the palette size, and 4-byte entries start at byte 6 with alpha first. Each
	 * visible entry whose first or third color byte is nonzero gets fontColor, so pure black
	 * entries keep their color. The freshly read array is changed in place.
	 */
	private static byte[] getFontData(int imageID)
	{
		byte[] data = getResource(imageID);
		int pal_size = data[5] & 0xff;
		int fr = (fontColor >> 16) & 0xff; 
		int fg = (fontColor >> 8) & 0xff; 
		int fb = (fontColor) & 0xff;
		
		for (int pos = 0; pos < pal_size; pos++)
		{
			int p = pos * 4 + 6;
			if (data[p] == TRANSPARENT)
				continue;
			int data1 = data[p + 1] & 0xff;
			int data3 = data[p + 3] & 0xff;
			if (data1 > 0 || data3 > 0)
			{
				data[p + 1] = (byte)fr;
				data[p + 2] = (byte)fg;
				data[p + 3] = (byte)fb;
			}
		}
		return data;
	}
	
	//------------- sounds ------------------------
	public static void loadSounds()
	{
		// Replaces the queue without stopping players held by the old one.
		soundVector = new Vector();
	}
	
	/**
	 * Maps the type constant to a MIME string for AndroidSound.create; an unknown type passes
	 * null.
	 */
	private static AndroidSound loadSound(byte data[], int type) throws Throwable
	{
		if (data == null || data.length == 0)
			return null;
		String typestr = null;
		switch (type)
		{
		case Constants.WAV:
			typestr = Constants.WAV_TYPE;
			break;
		case Constants.MID:
			typestr = "audio/midi";
			break;
		case Constants.QCP:
			typestr = "audio/vnd.qcelp";
			break;
		case Constants.MP3: 
			typestr = "audio/mpeg";
			break;
		} 
		return AndroidSound.create(data, typestr);
	}
	
	private static AndroidSound loadSound(InputStream data, int type) throws Throwable
	{
		return null;
	}
	
	public static void playSound(int sound)
	{
		// SOUND_OFF at DATA_SOUND disables sound.
		if (data[Constants.DATA_SOUND] != Constants.SOUND_OFF)
			addSound(sound);
	}
	
	public static void playTickSounds()
	{
		// Starts each entry that has no player. If starting fails the entry is removed, and i
		// steps back so the next entry isn't skipped.
		for (int i = 0; i < soundVector.size(); i++)
			if (((Object[])soundVector.elementAt(i))[2] == null)
			{
				AndroidSound player = playSoundNow(((Integer)((Object[])soundVector.elementAt(i))[0]).intValue(), false);
				if (player == null)
					soundVector.removeElementAt(i--);
				else
					((Object[])soundVector.elementAt(i))[2] = player;
			}
	}
	
	public static void addSound(int soundID)
	{
		// The entry records soundTicker at the moment it is queued, for the same-tick and age
		// checks.
		if (needPlaySound(soundID))
			soundVector.addElement(new Object[]{Integer.valueOf(soundID), Integer.valueOf(soundTicker), null});
	}
	
	/**
	 * Decides whether soundID may be queued, and prunes old entries at the same time. Each entry
	 * is {id, tick queued, player or null}. A duplicate in the same tick is refused. SND_BACK_THEME_1
	 * is refused while it is still playing. Entries older than 60 ticks, or from a later tick, are
	 * removed once they are no longer playing; a null player counts as playing.
	 */
	public static boolean needPlaySound(int soundID)
	{
		boolean res = true;
		int i;
		for (i = 0; i < soundVector.size(); i++)
		{
			int id = ((Integer)((Object[])soundVector.elementAt(i))[0]).intValue();
			int tick = ((Integer)((Object[])soundVector.elementAt(i))[1]).intValue();
			boolean needDelete = false;
			if (soundID == id && tick == soundTicker)
				res = false;
			// With soundTicker 100, an entry from tick 39 is stale (39 + 60 < 100), but one from
			// tick 40 is kept.
			if ((tick + 1 * 60 < soundTicker || tick > soundTicker) && 
					!soundIsPlaying((AndroidSound)((Object[])soundVector.elementAt(i))[2]))
				needDelete = true;
			if (soundID == id && id == Resource.SND_BACK_THEME_1 && soundIsPlaying((AndroidSound)((Object[])soundVector.elementAt(i))[2]))
				res = false;
			if (needDelete)
			{
				stopSound((AndroidSound)((Object[])soundVector.elementAt(i))[2]);
				soundVector.removeElementAt(i--);
			}
		}
		// At SOUND_CHANNELS entries, the queued sound with the lowest priority is stopped to make room. The
		// new sound is refused when every queued sound has a higher priority than it.
		if (res && soundVector.size() >= Constants.SOUND_CHANNELS)
		{
			// Full channels holding priorities 6 and 1 with a new sound of priority 5: the
			// priority-1 entry is stopped and removed. A new sound of priority 0 is refused, and
			// an equal priority replaces the entry.
			int k = -1;
			int min = 100;
			for (i = 0; i < soundVector.size(); i++)
			{
				int id = ((Integer)((Object[])soundVector.elementAt(i))[0]).intValue();
				if (min > soundPriorities[id])
				{
					k = i;
					min = soundPriorities[id];
				}
			}
			if (min > soundPriorities[soundID])
				res = false;
			else
			{
				stopSound((AndroidSound)((Object[])soundVector.elementAt(k))[2]);
				soundVector.removeElementAt(k);
			}
		}
		return res;
	}
	
	public static boolean soundIsPlaying(AndroidSound sound)
	{
		return sound == null ? true : sound.isPlaying();
	}
	
	public static AndroidSound playSoundNow(int sound, boolean loop)
	{
		AndroidSound player = null; 
		int type;
		// The sound resources start at SND_START. The background themes loop.
		byte array[] = BaseClass.getResource(sound + Resource.SND_START);
		if (array == null)
			return null;
		// SND_GLU is MIDI, the rest are WAV
		type = sound == Resource.SND_GLU ? Constants.MID : Constants.WAV; 
		try
		{
			player = loadSound(array, type);
		}catch(Throwable e){}
		// Null when the resource is missing or can't be decoded; playTickSounds then drops the
		// entry.
		if (player == null)
			return null;
		try
		{
			if (sound == Resource.SND_BACK_THEME_1 || sound == Resource.SND_BACK_THEME_2)
				player.setLoop(true);
			player.play();
		}catch(Throwable e){}
		return player;
	}
	
	public static void prefetchSound(int sound)
	{
	}
	
	public static void stopSounds()
	{
		try
		{
			// Stops and releases each player, then empties the queue.
			for (int i = 0; i < soundVector.size(); i++)
				stopSound((AndroidSound)((Object[])soundVector.elementAt(i))[2]);
			soundVector.removeAllElements();
		}catch(Exception e){}
	}
	
	public static void stopSound(int sound)
	{
		try
		{
			// Removes every entry with this id, stepping i back after each removal.
			for (int i = 0; i < soundVector.size(); i++)
				if (((Integer)((Object[])soundVector.elementAt(i))[0]).intValue() == sound)
				{
					stopSound((AndroidSound)((Object[])soundVector.elementAt(i))[2]);
					soundVector.removeElementAt(i--);
				}
		}catch(Exception e){}
	}

	public static void stopSound(AndroidSound player)
	{
		if (player == null)
			return;
		// stop and deallocate are tried separately, so a failing stop still releases the player.
		try{player.stop();}catch(Throwable e){}
		try{player.deallocate();}catch(Throwable e){}
	}
	
	public static void startVibration()
	{
	}
	
	public static void stopVibration()
	{
	}
	
	//-------- math ---------------------------
	public static int sin(int x)
	{
		// Angles are in 1/256 radian (PI = 804) and the result is sin * 256. The angle is folded
		// into 0..PI/2 with a sign: negate, reduce mod 2 * PI, mirror above PI with the sign
		// flipped, then mirror above PI/2.
		int res = 1;
		if (x < 0)
		{
			x = -x;
			res = -1;
		}
		x %= BaseClass.PI * 2;
		if (x > BaseClass.PI)
		{
			x = BaseClass.PI * 2 - x;
			res *= -1;
		}
		if (x > BaseClass.PI / 2)
			x = BaseClass.PI - x;
		if (sinusTable == null)
			sinusTable = new short[BaseClass.PI / 2 + 1];
		// A cached entry is used only when it is positive; index 0 is 0 by definition.
		if (x == 0 || sinusTable[x] > 0)
			return res * sinusTable[x];
		int t = x;
		int n = 1; 
		int k = x;
		// above pi/4 use the cosine series of the complementary angle
		if (x > BaseClass.PI/4){
			n = 0;
			t = 256;
			x = BaseClass.PI / 2 - x;
		}
		// A Taylor series in 8.8 fixed point: each term is the previous one times -x * x / (n * (n
		// - 1)), with the products shifted right by 8, until a term rounds to 0. For x = 402 the
		// cosine branch starts at 256 with angle 0, so the next term is 0 and the result is 256.
		int sum = t;
		while (t != 0)
		{
			n += 2;
			t = (-t*x>>8)*x/n/(n-1)>>8;		// calculating 'an'
			sum+=t;				// adding 'an' to the 'sum'
		}
		// Stored under the folded angle k, before any complement, so the index matches the lookup
		// at the top.
		sinusTable[k] = (short)sum;
		return res * sum;
	}
	
	public static int cos(int x)
	{
		// cos(0) = sin(402) = 256.
		return sin(BaseClass.PI / 2 - x);
			
	}
	
	public static int tan(int x)
	{
		// Result in 1/256 units; x must not make cos zero, which would divide by zero.
		return (sin(x)<<8)/cos(x);
	}
	
	/**
	 * Returns the angle of vector (x, y) in 1/256 radians. The signs of x and y fold the vector
	 * into the first quadrant, recording an offset res and direction n. When y > x the axes are
	 * swapped about PI/2. The loop then bisects with steps 128, 64, ..., 1, moving cat toward
	 * sin(cat) * x == cos(cat) * y, that is tan(cat) = y / x.
	 */
	public static int arcTan(int x, int y)
	{
		int res = 0, n = 1;
		if (y < 0)
		{
			n = -1;
			y = -y;
		}
		if (x<0)
		{
			res = PI;
			n *= -1;
			x = -x;
		}
		if (y > x)
		{
			res += n * PI / 2;
			n *= -1;
			int tmp = y;
			y = x;
			x = tmp;
		}
		// Reached only when both components are zero.
		if (x == 0)
			return 0;
		int i = 128; 
		int k = 1; 
		int cat = 0;
		while (i != 0 && k != 0)
		{
			k = sin(cat) * x - cos(cat) * y;
			if (k > 0)
				cat -= i;
			if (k < 0)
				cat += i;
			i >>= 1;
		}
		return n * cat + res;
	}
	
	/**
	 * Binary search over angles for sin(c) == x, with x in 1/256 units. The upper bound is PI / 2,
	 * where sin reaches its largest value, 256.
	 */
	public static int arcSin(int x)
	{
		int n = 1;
		if (x < 0)
		{
			n = -1;
			x = -x;
		}
		int a = 0;
		int b = PI / 2;
		while (a < b)
		{
			int c = (a + b) / 2, r = sin(c);
			if (r == x)
				return n * c;
			if (r < x)
				a = c + 1;
			if (r > x)
				b = c - 1;
		}
		// With no exact match, returns a, where the search closed.
		return n * a;
	}
	
	public static int arcCos(int x)
	{
		return PI / 2 - arcSin(x);
	}
	
	/**
	 * Integer square root: res doubles while b quadruples until b reaches n, so the start is at
	 * least sqrt(n). Newton steps of (n / res - res) / 2 run until a step is 0. For n = 10: start
	 * 4, step -1 gives 3, then step 0. The final check handles n = 12: start 4, step (3 - 4) / 2 =
	 * 0, then 12 == 3 * 4 lowers res to 3.
	 */
	public static int sqrt(int n)
	{
		int res;
		if (n <= 0)
			res = 0;
		else 
		{
			res = 1;
			int b = 1, d;
			// b > 0 ends the doubling if b overflows.
			while (b < n && b > 0)
			{
				res <<= 1;
				b <<= 2;
			}
			d = 1;
			while (d != 0)
			{
				d = (n / res - res) / 2;
				res += d;
			}
			if (n == (res - 1) * res)
				res--;
		}
		return res;
	}
	
	/**
	 * The same power-of-two start and Newton steps on long values.
	 */
	public static long sqrt(long n)
	{
		long res = 1;
		long b = 1, d;
		while (b < n && b > 0)
		{
			res <<= 1;
			b <<= 2;
		}
		d = 1;
		while (d != 0)
		{
			d = (n / res - res) / 2;
			res += d;
		}
		if (n == (res - 1) * res)
			res--;
		return res;
	}
	

	//--------- drawing -------------------------
	public static int CLR_PINK = 16717440;
	public static int CLR_BOX = 147901;
  /**
   * Fills the box, then frames it with IM_FRAME, a 3x3 grid of d-pixel tiles. Edges go tile by
   * tile under a one-tile clip, and the corners last. The inner rectangle is inset by d - 6, so
   * the frame sits 6 pixels outside the fill and d - 6 inside it; for d = 16 the top edge spans y
   * - 6 to y + 10.
   */
  public static void drawBox(final Graphics g, int x, int y, int w, int h)
  {
    boxX = x;
    boxY = y;
    boxW = w;
    boxH = h;
    g.setColor(CLR_BOX);
    // the box frame image holds 3x3 tiles
    int d = BaseClass.getFrameHeight(Resource.IM_FRAME) / 3;
    g.fillRect(x, y, w, h);
    x += d - 6;
    y += d - 6;
    w -= 2 * (d - 6);
    h -= 2 * (d - 6);
    for (int xx = x; xx < x + w; xx+= d)
    {
    	// The image is drawn one tile left of xx, so only its top-middle tile shows through the
    	// clip; the bottom pass aligns the image bottom so its bottom row shows.
    	g.setClip(xx, y - d, Math.min(d, x + w - xx), d);
    	BaseClass.drawFrame(g, Resource.IM_FRAME, xx - d, y - d, Graphics.TOP | Graphics.LEFT);
    	g.setClip(xx, y + h, Math.min(d, x + w - xx), d);
    	BaseClass.drawFrame(g, Resource.IM_FRAME, xx - d, y + h + d, Graphics.BOTTOM | Graphics.LEFT);
    }
    for (int yy = y; yy < y + h; yy+= d)
    {
    	g.setClip(x - d, yy, d, Math.min(d, y + h - yy));
    	BaseClass.drawFrame(g, Resource.IM_FRAME, x - d, yy - d, Graphics.TOP | Graphics.LEFT);
    	g.setClip(x + w, yy, d, Math.min(d, y + h - yy));
    	BaseClass.drawFrame(g, Resource.IM_FRAME, x + w + d, yy - d, Graphics.TOP | Graphics.RIGHT);
    }
    g.setClip(x - d, y - d, d, d);
    BaseClass.drawFrame(g, Resource.IM_FRAME, x - d, y - d, Graphics.TOP | Graphics.LEFT);
    g.setClip(x - d, y + h, d, d);
    BaseClass.drawFrame(g, Resource.IM_FRAME, x - d, y + h + d, Graphics.BOTTOM | Graphics.LEFT);
    g.setClip(x + w, y - d, d, d);
    BaseClass.drawFrame(g, Resource.IM_FRAME, x + w + d, y - d, Graphics.TOP | Graphics.RIGHT);
    g.setClip(x + w, y + h, d, d);
    BaseClass.drawFrame(g, Resource.IM_FRAME, x + w + d, y + h + d, Graphics.BOTTOM | Graphics.RIGHT);
    // Ends with a full-screen clip, not the caller's; a caller needing another clip must set it
    // again.
    g.setClip(0, 0, BaseClass.screenWidth, BaseClass.fullScreenHeight);
  }
  
	public static int[] crabOptions = new int[]{28, 3, 4, 7};
	// the palette resource is picked by the current frame option
	private static byte[] getCrabData(int imageID) throws IOException
	{
		// Palette entries are 4 bytes, alpha then RGB, so the length / 4 is the entry count.
		byte data[] = getResource(BaseClass.frameOption + Resource.BIN_CRAB_PALLETTE);
		int pal_size = data.length / 4;
		boolean big;
		int width, height;
		if (imageID == Resource.IM_CRAB_MAP)
		{
			// The map crab's size comes from its pixel resource length: over 200 bytes uses the
			// Constants size, else the DefaultConstants size.
			int size = getResource(imageID).length;
			if (size > 200)
				big = true;
			else
				big = false;
			width = big ? Constants.MAP_CRAB_W : DefaultConstants.MAP_CRAB_W;
			height = big ? Constants.MAP_CRAB_H : DefaultConstants.MAP_CRAB_H;
		}
		else
		{
			// Other crab frames read width and height from bytes 2 and 3 of their 6-byte
			// Game.crabFrames entry; IM_CRAB_MIN + 1 reads bytes 8 and 9.
			width = (Game.crabFrames[(imageID - Resource.IM_CRAB_MIN) * 6 + 2] & 0xff);
			height = (Game.crabFrames[(imageID - Resource.IM_CRAB_MIN) * 6 + 3] & 0xff);
		}
		// The image resource is passed unchanged as IDAT data, wrapped with this palette and with
		// alpha taken from each entry.
		return createImageData(width, height, 8, getResource(imageID), 
				0, -1, data, 0, new int[]{0, pal_size}, TRANSP_BY_PALETTE, 0xff);
	}
	
	public static int getControlsText()
	{
		boolean HAS_ALPHA_KEYS = MainActivity.activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS; 
		boolean HAS_ARROWS = MainActivity.activity.getResources().getConfiguration().navigation != Configuration.NAVIGATION_NONAV;
		// Picks the control help string by the device's input: alpha keys, arrows, both or neither.
		return HAS_ALPHA_KEYS && HAS_ARROWS ? Text_ID.TextControlsTouchAndArrowsAndNums : 
			(HAS_ALPHA_KEYS ? Text_ID.TextControlsTouchAndNums : 
			(HAS_ARROWS ? Text_ID.TextControlsTouchAndArrows : Text_ID.TextControlsTouch));

	}
	
	//-------- graphics ----------------------------------------------
	static final byte[] PNG_HEADER = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 
		IHDR = new byte[] { 73, 72, 68, 82 }, PLTE = new byte[] { 80, 76, 84, 69 }, 
		IDAT = new byte[] { 73, 68, 65, 84 }, IEND = new byte[] { 73, 69, 78, 68 },
		tRNS = new byte[] { 0x74, 0x52, 0x4E, 0x53 };

	/**
	 * True only when the demo URL property exists and Glu-Demo-Enabled is exactly "true".
	 */
	public static boolean isDemo()
	{
    return Application.app.getAppProperty("Glu-Demo-URL") != null &&
           Application.app.getAppProperty("Glu-Demo-Enabled") != null &&
           Application.app.getAppProperty("Glu-Demo-Enabled").compareTo("true") == 0;
	}
  
  public static int levelsLimit()
  {
    // In demo mode with Glu-Demo-Game-Limit set, returns that number minus one, so 3 gives 2;
    // otherwise 6.
    return isDemo() && Application.app.getAppProperty("Glu-Demo-Game-Limit") != null ? Integer.parseInt(Application.app.getAppProperty("Glu-Demo-Game-Limit")) - 1 : 6;
  }
	
	/**
	 * Builds a whole indexed-color PNG in memory: signature, IHDR, PLTE, optional tRNS, one IDAT
	 * and IEND, each chunk with its length and CRC. pal_conf holds {start, count} pairs of palette
	 * entries, so {0, 16} copies entries 0..15. A def_size of -1 means up to the end of
	 * def_stream.
	 */
	static byte[] createImageData(int width, int height,
			int bits_per_pixel, byte[] def_stream, int def_offs, 
			int def_size, byte[] palette, int pal_offs, int[] pal_conf, int transparence, int opaque)
				throws IOException {
		int palette_size = 0;
		if (def_size == -1)
			def_size = def_stream.length - def_offs;
		for (int i = 0; i != pal_conf.length; i += 2)
			palette_size += pal_conf[i + 1];

		ByteArrayOutputStream image_buf = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(image_buf);
		// Resets the shared CRC register before the first chunk; the value returned is discarded.
		crc_getValue();

		// PNG_HEADER
		ds.write(PNG_HEADER);
		// Each chunk writes its data length before its type; the CRC covers only the type and the
		// data.
		ds.writeInt(13);
		// IHDR
		ds.write(IHDR);
		crc_update(IHDR);
		ds.writeInt(width);
		crc_updateInt(width);
		ds.writeInt(height);
		crc_updateInt(height);
		ds.writeByte(bits_per_pixel);
		crc_updateByte(bits_per_pixel);
		// Color type 3 (indexed), then compression, filter and interlace all 0.
		ds.writeByte(3);
		crc_updateByte(3);
		ds.writeByte(0);
		crc_updateByte(0);
		ds.writeByte(0);
		crc_updateByte(0);
		ds.writeByte(0);
		crc_updateByte(0);
		ds.writeInt(crc_getValue());
		// PLTE
		ds.writeInt(palette_size * 3);
		ds.write(PLTE);
		crc_update(PLTE);
		{
			for (int i = 0; i != pal_conf.length; i += 2)
			{
				for (int n = pal_conf[i]; n != pal_conf[i] + pal_conf[i + 1]; n++)
				{
					// Entries are 4 bytes with alpha first, so RGB sits at offsets 1 to 3.
					int r = palette[n * 4 + pal_offs + 1] & 0xff, 
						g = palette[n * 4 + pal_offs + 2] & 0xff, 
						b = palette[n * 4 + pal_offs + 3] & 0xff;
					ds.writeByte(r);
					crc_updateByte(r);
					ds.writeByte(g);
					crc_updateByte(g);
					ds.writeByte(b);
					crc_updateByte(b);
				}
			}
		}
		ds.writeInt(crc_getValue());
		// tRNS
		if (transparence >= 0 && opaque == 0xff)
		{
			ds.writeInt(1);
			ds.write(tRNS);
			crc_update(tRNS);
			ds.writeByte(transparence);
			crc_updateByte(transparence);
			ds.writeInt(crc_getValue());
		}
		else if (transparence >= 0 && opaque != 0xff)
		{
			ds.writeInt(palette_size);
			ds.write(tRNS);
			crc_update(tRNS);
			for (int i = 0; i != palette_size; i++)
			{
				if (i != transparence)
				{
					ds.write(opaque);
					crc_updateByte(opaque);
				}
				else
				{
					ds.write(0);
					crc_updateByte(0);
				}
			}
			ds.writeInt(crc_getValue());
		}
		else if (transparence == TRANSP_BY_PALETTE)
		{
			ds.writeInt(palette_size);
			ds.write(tRNS);
			crc_update(tRNS);
			for (int i = 0; i != pal_conf.length; i += 2)
			{
				for (int n = pal_conf[i]; n != pal_conf[i] + pal_conf[i + 1]; n++)
				{
					int alpha = palette[n * 4 + pal_offs] & 0xff;
					ds.writeByte(alpha);
					crc_updateByte(alpha);
				}
			}
			ds.writeInt(crc_getValue());
		}

		// IDAT
		ds.writeInt(def_size);
		ds.write(IDAT);
		crc_update(IDAT);
		// def_stream is copied unchanged, so it must already be PNG image data as IDAT requires.
		ds.write(def_stream, def_offs, def_size);
		crc_update(def_stream, def_offs, def_size);
		ds.writeInt(crc_getValue());

		// IEND
		ds.writeInt(0);
		ds.write(IEND);
		crc_update(IEND);
		ds.writeInt(crc_getValue());
		ds.close();
		return image_buf.toByteArray();
	}
	
	static byte[] unpackPng(int resource_id) throws IOException
	{
		byte data[];
		// Font images are recolored first, and crab images are built whole by getCrabData. Bytes
		// that already start with the PNG signature come back as they are. Otherwise the layout
		// is: byte 0 bits per pixel, bytes 1-2 and 3-4 big-endian width and height, byte 5 palette
		// count (0 means 256), 4-byte entries, then the IDAT data. A count of 16 puts that data at
		// 6 + 64 = 70.
		if (resource_id >= Resource.IM_FONT && resource_id < Resource.IM_FONT + MAX_FONT)
			data = getFontData(resource_id);
		else if (resource_id >= Resource.IM_CRAB_MIN && resource_id <= Resource.IM_CRAB_MAX)
			return getCrabData(resource_id);
		else
			data = getResource(resource_id);
    
		int i = 0;
		// Counts the leading bytes that match the signature; fewer than all of them means a packed
		// image.
		for (; i < data.length && i < PNG_HEADER.length && data[i] == PNG_HEADER[i]; i++)
			{}
		if (i < PNG_HEADER.length)
		{
			int bpp = data[0];
			int width = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
			int height = ((data[3] & 0xff) << 8) + (data[4] & 0xff);
			int paletteCount;
			if (data[5] == 0)
				paletteCount = 256;
			else
				paletteCount = data[5] & 0xff;
			data = BaseClass.createImageData(width, height, bpp, data, 6 + 4 * paletteCount, -1, data, 6,	new int[] {0, paletteCount}, TRANSP_BY_PALETTE, 0xff);
		}
		return data;
	}
	
	// ===========================================================================
	// PNG CRC
	// ===========================================================================

	static int crc_crc = 0xffffffff;

	/**
	 * One static CRC register serves every caller. crc_getValue returns the finished value and
	 * resets the register, so each chunk must be checksummed on its own, ending with crc_getValue.
	 */
	static final int[] crc_table = new int[256];
	static {
		// Sets bit 31 - e for each exponent e listed, giving the bit-reversed polynomial that the
		// right-shifting loop below needs.
		byte[] a = new byte[] { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
		int poly = 0;
		for (int i = 0; i < 14; i++)
			poly |= 1 << (31 - a[i]);
		for (int i = 0; i < 256; i++) {
			// Each entry is byte i shifted through eight steps, XORing the polynomial when the low
			// bit is 1; the & 0x7fffffff makes >> act as an unsigned shift.
			int c = i;
			for (int j = 0; j < 8; j++)
				c = (c & 1) != 0 ? (poly ^ ((c >> 1) & 0x7fffffff)) : ((c >> 1) & 0x7fffffff);
			crc_table[i] = c;
		}
	}

	static int crc_getValue() {
		// The final value is the complemented register, and the register goes back to all ones for
		// the next chunk.
		int v_crc = ~crc_crc;
		crc_crc = 0xffffffff;
		return v_crc;
	}

	static void crc_updateByte(int data) {
		// One lookup per byte: the register's low byte XOR data picks the entry, which is XORed
		// with the register shifted right 8, masked to stay unsigned.
		crc_crc = crc_table[(crc_crc ^ (data)) & 0xff] ^ ((crc_crc >> 8) & 0xffffff);
	}

	static void crc_update(byte[] buffer) {
		crc_update(buffer, 0, buffer.length);
	}

	static void crc_update(byte[] buffer, int s, int l) {
		for (int i = 0; i < l; i++)
			crc_updateByte(buffer[s + i]);
	}

	static void crc_updateInt(int v) {
		// Feeds the int high byte first, the same order DataOutputStream.writeInt writes it.
		crc_updateByte((byte) (v >> 24));
		crc_updateByte((byte) (v >> 16));
		crc_updateByte((byte) (v >> 8));
		crc_updateByte((byte) v);
	}
}
