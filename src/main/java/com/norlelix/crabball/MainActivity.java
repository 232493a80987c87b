/*
 * Hosts the game in an Android activity. onCreate installs a full-screen SurfaceViewStub; the
 * first surfaceChanged with no MIDlet creates and starts an Application; resume, pause and a
 * finishing destroy are forwarded to the MIDlet's startApp, pauseApp and destroyApp.
 * SurfaceViewStub forwards touch, key and trackball input to Display.canvas, and draws that canvas
 * when repaint locks the surface. The game is drawn at a virtual size, picked from four widths by
 * closeness to the view width, through a bitmap stretched over the view whenever that size differs
 * from the view.
 */
package com.norlelix.crabball;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainActivity extends Activity {
	public static MIDlet midlet;
	public static MainActivity activity;
	public static SurfaceViewStub surface;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // A fresh launch drops any MIDlet kept in the static field; with saved state the running
        // one is kept, so surfaceChanged does not start another.
        if (savedInstanceState == null) midlet = null;
        surface = new SurfaceViewStub(this);
        SurfaceHolder h = surface.getHolder();
        h.addCallback(new SurfaceCallback());
        surface.setFocusable(true);
        surface.setFocusableInTouchMode(true);
        setContentView(surface);
        
        try {
        	// Class.forName throws when the Bluetooth class is missing, so BTLink.init runs only
        	// where it exists; any Throwable is logged and ignored.
        	Class test = Class.forName("android.bluetooth.BluetoothAdapter");
        	if (test != null) BTLink.init();
        } catch (Throwable e) {
        	System.out.println("Error initing BT: " + e);
        }
    }
    
    /**
     * Before the first surfaceChanged, midlet is still null, so a first launch is started there
     * rather than here.
     */
    protected void onResume() {
    	super.onResume();
    	if (midlet != null) {
	    	try {midlet.startApp();}
	    	catch (MIDletStateChangeException e) {e.printStackTrace();}
    	}
    }
    
    protected void onPause() {
    	super.onPause();
    	if (midlet != null) midlet.pauseApp();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Only a real finish destroys the MIDlet and clears the statics; a destroy for
    	// re-creation, such as a rotation, keeps the game for the next activity.
    	if (isFinishing()) {
	    	if (midlet != null) try {
	    		midlet.destroyApp(true);
	    	} catch (MIDletStateChangeException e) {}
	    	midlet = null;
	    	Display.canvas = null;
    	}
    }
    
    private class SurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    		if (midlet == null) {
    			midlet = new Application();
        		try {midlet.startApp();}
        		catch (MIDletStateChangeException e) {e.printStackTrace();}
    		}
    		if (Display.canvas != null) Display.canvas.sizeChanged(w, h);
        }
        public void surfaceCreated(SurfaceHolder holder) {}
        public void surfaceDestroyed(SurfaceHolder holder) {}
    }
    
    public class SurfaceViewStub extends SurfaceView implements View.OnKeyListener {
    	/**
    	 * Trackball travel that an axis must build up before a move key is sent.
    	 */
    	private static final float CONST_MV = 1.0f;
		
		private Bitmap bitmap;
    	private Canvas buffer;
    	private Graphics internalGraphics;
    	
    	// virtual resolutions the game is rendered at before scaling
    	private int[][] supportedResolutions = {
    		{320, 240},
    		{480, 330},
    		{800, 600},
    		{854, 640}
    	};
    	
    	private float dtx, dty;
    	
    	public SurfaceViewStub(Context context) {
    		super(context);
    		this.setOnKeyListener(this);
    	}
    	
    	/** Standard override to get touch events. */
    	@Override 
    	public boolean onTouchEvent(MotionEvent event) {
    		if (Display.canvas != null) {
    			// Scales view pixels to the virtual size; e.g. x 540 on a 1080-wide view rendering
    			// at 854 gives 540 * 854 / 1080 = 427.
    			int x = (int)event.getX() * width() / Math.max(1, getWidth());
    			int y = (int)event.getY() * height() / Math.max(1, getHeight());
    			switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN: Display.canvas.pointerPressed(x, y); break;
    			case MotionEvent.ACTION_UP: Display.canvas.pointerReleased(x, y); break;
    			case MotionEvent.ACTION_MOVE: Display.canvas.pointerDragged(x, y); break;
    			}
    		}
    		return true;          
    	} // onTouchEvent
    	
    	public boolean onKey(View v, int keyCode, KeyEvent msg) {
    		if (v == this && Display.canvas != null) {
    			if (msg.getAction() == MotionEvent.ACTION_DOWN) {
    				if (msg.getRepeatCount() == 0) Display.canvas.keyPressed(keyCode);
    				else Display.canvas.keyRepeated(keyCode);
    			} else if (msg.getAction() == MotionEvent.ACTION_UP) Display.canvas.keyReleased(keyCode);
    		}
    		// The key event is left unconsumed, so normal Android key handling also runs.
    		return false;
    	} // onKey
    	
    	public boolean onTrackballEvent(MotionEvent event) { 
    		int dx = 0, dy = 0;
    		
    		// trackball movement is mapped onto the digit keys, a click onto key 5
    		if (Display.canvas != null) switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN: dtx = dty = 0; break;
    		// A click is sent as a press and release of key 5, which convertKey maps to the d-pad
    		// center.
    		case MotionEvent.ACTION_UP:
    			dtx = dty = 0;
    			Display.canvas.keyPressed(KeyEvent.KEYCODE_5);
    			Display.canvas.keyReleased(KeyEvent.KEYCODE_5);
    			break;
    		case MotionEvent.ACTION_MOVE:
	    		// Motion builds up per axis, and a move starts once an axis reaches plus or minus
	    		// CONST_MV, taking the other axis's rounded total as a diagonal part; motion
	    		// against the built-up sign drops it. E.g. x = 0.6 twice, with dty at 0.3, gives
	    		// dtx 1.2, so dx = 1, dy = 0 and key 6 is pressed.
	    		float x = event.getX(), y = event.getY();
	    		dtx += x;
	    		dty += y;
	    		if (y > 0) {
	    			if (dty >= CONST_MV) {dy = 1; dx = Math.round(dtx);}
	    			if (dty < 0) dty = 0;
	    		} else if (y < 0) {
	    			if (dty <= -CONST_MV) {dy = -1; dx = Math.round(dtx);}
	    			if (dty > 0) dty = 0;
	    		}
	    		if (x > 0) {
	    			if (dtx >= CONST_MV) {dx = 1; dy = Math.round(dty);}
	    			if (dtx < 0) dtx = 0;
	    		} else if (x < 0) {
	    			if (dtx <= -CONST_MV) {dx = -1; dy = Math.round(dty);}
	    			if (dtx > 0) dtx = 0;
	    		}
	    		Display.canvas.keyReleased(KeyEvent.KEYCODE_5);
	    		// Each used axis is reset and the move is sent as a keypad digit, as a press only:
	    		// 9, 3, 7 and 1 for diagonals, 6, 4, 8 and 2 for straight moves.
	    		if (dy != 0) dty = 0;
	    		if (dx != 0) {
	    			dtx = 0;
	    			if (dx == 1) {
	    				if (dy == 1) Display.canvas.keyPressed(KeyEvent.KEYCODE_9);
	    				else if (dy == -1) Display.canvas.keyPressed(KeyEvent.KEYCODE_3);
	    				else Display.canvas.keyPressed(KeyEvent.KEYCODE_6);
	    			} else {
	    				if (dy == 1) Display.canvas.keyPressed(KeyEvent.KEYCODE_7);
	    				else if (dy == -1) Display.canvas.keyPressed(KeyEvent.KEYCODE_1);
	    				else Display.canvas.keyPressed(KeyEvent.KEYCODE_4);
	    			}
	    		} else if (dy == 1) Display.canvas.keyPressed(KeyEvent.KEYCODE_8);
	    		else if (dy == -1) Display.canvas.keyPressed(KeyEvent.KEYCODE_2);
	    		break;
    		case MotionEvent.ACTION_CANCEL: dtx = dty = 0; Display.canvas.keyReleased(KeyEvent.KEYCODE_5); break;
    		}
    	    return true; 
    	} // onTrackballEvent
		
		/**
		 * The game draws straight onto the surface when the virtual size equals the view size;
		 * otherwise it draws into a bitmap of the virtual size, recreated only when that size
		 * changes, which is then stretched to the view.
		 */
		protected void onDraw(Canvas canvas) {
			int w = width(), h = height();
    		if (w == getWidth() && h == getHeight()) buffer = null;
    		else if (buffer == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
    			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    			buffer = new Canvas(bitmap);
    		}
			
			try {
				if (internalGraphics == null) internalGraphics = new Graphics(buffer == null ? canvas : buffer);
				else internalGraphics.canvas = buffer == null ? canvas : buffer;
				if (Display.canvas != null) Display.canvas.paint(internalGraphics);
				if (buffer != null) canvas.drawBitmap(
					bitmap, 
					new Rect(0, 0, w, h), 
					new Rect(0, 0, getWidth(), getHeight()), 
					null
				);
			} catch (Exception e) {}
		}
		
		public void repaint() {
			Canvas canvas = null;
			try {
				canvas = getHolder().lockCanvas(null);
				onDraw(canvas);
			} catch (Throwable e) {}
			// Posts only when a canvas was locked, so a failed lock posts nothing.
			if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
		}
		
		public int width() {
			return supportedResolutions == null ? getWidth() : supportedResolutions[getResolution()][0];
		} // width
		
		public int height() {
			if (supportedResolutions == null) return getHeight();
			int i = getResolution();
			// Height follows the view's aspect ratio at the virtual width, capped by the table;
			// e.g. a 1280x720 view picks 854 and gets min(640, 854 * 720 / 1280 = 480) = 480.
			return Math.min(supportedResolutions[i][1], supportedResolutions[i][0] * getHeight() / Math.max(1, getWidth()));
		} // height
		
		/**
		 * Walks down from the largest entry while the next smaller width is strictly closer to the
		 * view width, so ties keep the larger; e.g. for width 400, 854 and 800 are dropped, then
		 * 80 versus 80 keeps 480.
		 */
		public int getResolution() {
			if (supportedResolutions == null) return 0;
			int i, w = getWidth();
			i = supportedResolutions.length - 1;
			while (i > 0) if (Math.abs(w - supportedResolutions[i][0]) > Math.abs(w - supportedResolutions[i - 1][0])) --i;
				else break;
			return i;
		} // getResolution
    }
}
