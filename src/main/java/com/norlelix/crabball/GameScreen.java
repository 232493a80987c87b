/*
 * Runs the game's tick loop on a MIDP canvas. Each turn advances the current screen, clears
 * one-tick input, applies a requested screen change, plays tick sounds and repaints. Input
 * callbacks write BaseClass static fields, which the current screen reads during its turn. Setting
 * BaseClass.nextGameState to a non-negative value requests a change; on the next turn
 * initGameState closes the old screen and builds a Game or an Interface, or exits for state 13.
 */
package com.norlelix.crabball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import android.view.KeyEvent;

public class GameScreen extends MyCanvas {
	
	public static final int fontSoftKeys = 0;
	
	public final static int KEY_BACK = -7;
	public final static int KEY_OK = -6;
	
	public static BaseClass currentScreen;
	public static Image screenBuffer;
	public static Graphics screenBufferGraphics;
	public static boolean bufferUpdated, shown;
	public static boolean repaintFinished;
	public static long timeLogic;
	
	public void init() {
		setFullScreenMode(true);
		BaseClass.nextGameState = 44;
		BaseClass.load();
		initGameState();
	} // init
	
	public void initGameState() {
		releaseKeys();
		BaseClass.ticksCounter = 0;
		// state 13 means exit
		if (BaseClass.nextGameState == 13) {
			BaseClass.stopSounds();
			Application.exiting = true;
			return;
		}
		if (currentScreen != null) currentScreen.close();

		BaseClass.gameState = BaseClass.nextGameState;
		// Back at -1, no change is pending, so turn stops calling initGameState and keyPressed
		// accepts keys again.
		BaseClass.nextGameState = -1;
		
		// state 5 is the game itself, everything else is a menu screen
		if (BaseClass.gameState == Game.STATE_GAME)
			currentScreen = new Game();
		else currentScreen = new Interface();
		currentScreen.init();
	} // initGameState
	
	public void turn() {
		++BaseClass.ticksCounter;
		++BaseClass.soundTicker;
		// This parses as (!paused && shown) || game, so menu screens advance only while shown and
		// unpaused, but the Game screen advances every tick, even while paused.
		if (!Application.paused && shown || BaseClass.gameState == Game.STATE_GAME) currentScreen.turn();
		// One-tick inputs are cleared only after the screen's turn, and the last mouse position
		// catches up, so the next turn sees only new events and new movement.
		BaseClass.keyPress = 0;
		BaseClass.mousePressed = false;
		BaseClass.mouseReleased = false;
		BaseClass.lastMouseX = BaseClass.mouseX;
		BaseClass.lastMouseY = BaseClass.mouseY;
		// A change requested during this turn happens here, so the repaint below already draws the
		// new screen.
		if (BaseClass.nextGameState >= 0) initGameState();
		BaseClass.playTickSounds();
		if (!Application.paused && shown) {
			repaint();
			serviceRepaints();
		}
	} // turn
	
	public void paint(final Graphics g) {
		try {update(g);}
		catch (final Exception ex) {}
	} // paint
	
	public void update(final Graphics g) {
		// Layout runs once, on the first paint after tick 1, and screenHeight leaves room for the
		// soft-key strip; e.g. a 320-high canvas with a 24-high OK frame gives 320 - 24 - 1 = 295.
		if (BaseClass.fullScreenHeight == 0) {
			if (BaseClass.ticksCounter <= 1) return;
			BaseClass.screenWidth = getWidth();
			BaseClass.fullScreenHeight = getHeight();
			BaseClass.screenHeight = BaseClass.fullScreenHeight - BaseClass.getFrameHeight(Resource.IM_OK) - 1;
		}
		g.setClip(0, 0, BaseClass.screenWidth, BaseClass.fullScreenHeight);
		g.setColor(0x000000);
		if (currentScreen != null) currentScreen.paint(g);

		// update soft buttons
		g.setClip(0, 0, BaseClass.screenWidth, getHeight());
		updateSoftButtons(g);
	} // update
	
	public void updateSoftButtons(final Graphics g) {
		g.setColor(0xFFFFFF);
		// The Menu label shows the pause icon; any other non-negative label shows OK on the left and
		// BACK on the right. A negative label hides that key.
		if (BaseClass.currentLabels != null && BaseClass.currentLabels[0] >= 0) drawSoftKey(g, BaseClass.currentLabels[0] == Text_ID.Menu ? Resource.IM_PAUSE :
				Resource.IM_OK, Constants.LEFT_SOFTKEY_DX);
		if (BaseClass.currentLabels != null && BaseClass.currentLabels[1] >= 0) drawSoftKey(g, BaseClass.currentLabels[1] == Text_ID.Menu ? Resource.IM_PAUSE :
				Resource.IM_BACK, BaseClass.screenWidth - Constants.RIGHT_SOFTKEY_DX);
	} // updateSoftButtons
	
	/**
	 * Centres the frame on x, then clamps its left edge to at least 1 and at most screenWidth - w
	 * - 1; e.g. w = 40 at x = 10 gives 10 - 20 = -10, raised to 1.
	 */
	public void drawSoftKey(final Graphics g, final int label, int x) {
		final int w = BaseClass.getFrameWidth(label);
		x = Math.max(1, x - w / 2);
		BaseClass.drawFrame(g, label, Math.min(BaseClass.screenWidth - w - 1, x), BaseClass.screenHeight, Graphics.TOP | Graphics.LEFT);
	} // drawSoftKey
	
	public void keyPressed(int key) {
		if (BaseClass.nextGameState >= 0) return;
		BaseClass.touchMode = false;
		BaseClass.keyCode = key;
		key = convertKey(key);
		// keyCode keeps the raw code, while key holds the converted one until release and keyPress
		// holds it for one turn only.
		BaseClass.key = key;
		BaseClass.keyPress = key;
		if (key == KeyEvent.KEYCODE_DPAD_UP) BaseClass.upPressed = true;
		if (key == KeyEvent.KEYCODE_DPAD_LEFT) BaseClass.leftPressed = true;
		if (key == KeyEvent.KEYCODE_DPAD_RIGHT) BaseClass.rightPressed = true;
	} // keyPressed
	
	/**
	 * Maps a raw key code to the d-pad codes for up, down, left, right and fire (the center), or
	 * KEY_BACK; unmapped keys return unchanged.
	 */
	public int convertKey(final int key) {
		int k = 0; 
		try {
			k = getGameAction(key);
		} catch (final Exception e) {}
		// Android key codes 7..16 are the digits 0..9, 17 is star, 18 is pound
		if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 || key == KeyEvent.KEYCODE_POUND || key == KeyEvent.KEYCODE_STAR)
			k = key;
		// The keypad doubles as a d-pad and overrides the digit code set above: 2 up, 8 down, 4
		// left, 6 right.
		if (key == KeyEvent.KEYCODE_2) k = KeyEvent.KEYCODE_DPAD_UP;
		if (key == KeyEvent.KEYCODE_8) k = KeyEvent.KEYCODE_DPAD_DOWN;
		if (key == KeyEvent.KEYCODE_4) k = KeyEvent.KEYCODE_DPAD_LEFT;
		if (key == KeyEvent.KEYCODE_6) k = KeyEvent.KEYCODE_DPAD_RIGHT;
		if (key == KeyEvent.KEYCODE_5 || key == KEY_OK) k = KeyEvent.KEYCODE_DPAD_CENTER; // 5 or left soft key: fire
		if (key != 0 && (key == KEY_BACK || key == 0)) k = KEY_BACK;
		final int[] actionKeys = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN};
		final int[][] KeysPriority = {Constants.KEY_FIRE, Constants.KEY_LEFT, Constants.KEY_RIGHT, Constants.KEY_UP, Constants.KEY_DOWN};
		// Lists are checked in the order fire, left, right, up, down, and a later match wins; if
		// the key is missing from list i but k already holds that action, k is cleared. E.g. if
		// Constants.KEY_LEFT lacks KEYCODE_4, a 4 first becomes DPAD_LEFT, is cleared to 0 here,
		// and the raw 4 is returned.
		for (int i = 0; i < KeysPriority.length; ++i) if (KeysPriority[i] != null) {
			int j = 0;
			while (j < KeysPriority[i].length && key != KeysPriority[i][j])
				++j;
			if (j < KeysPriority[i].length) k = actionKeys[i];
			else if (k == actionKeys[i]) k = 0;
		}
		// A raw center key that lost its mapping returns 0 rather than passing through as fire.
		if (k == 0 && key == KeyEvent.KEYCODE_DPAD_CENTER) return 0;
		if (k != 0) return k;
		return key;
	} // convertKey
	
	public void keyReleased(int key) {
		// A key that sends only a release gets a synthetic press first, so its keyPress is still
		// set.
		if (key == Constants.KEY_SENDS_ONLY_RELEASE) keyPressed(Constants.KEY_SENDS_ONLY_RELEASE);
		key = convertKey(key);
		if (key == KeyEvent.KEYCODE_DPAD_UP) BaseClass.upPressed = false;
		if (key == KeyEvent.KEYCODE_DPAD_LEFT) BaseClass.leftPressed = false;
		if (key == KeyEvent.KEYCODE_DPAD_RIGHT) BaseClass.rightPressed = false;
		BaseClass.key = 0;
	} // keyReleased
	
	public static void releaseKeys() {
		BaseClass.mousePressed = false;
		BaseClass.mouseIsPressed = false;
		BaseClass.mouseReleased = false;
		BaseClass.upPressed = false;
		BaseClass.leftPressed = false;
		BaseClass.rightPressed = false;
		BaseClass.key = 0;
	} // releaseKeys
	
	public void sizeChanged(final int w, final int h) {
	} // sizeChanged
	
	public void showNotify() {
		Application.paused = false;
	} // showNotify
	
	public void hideNotify() {
		// While paused, menu screens stop turning and turn skips repainting; a running Game is
		// still turned and is told through Game.onCall.
		Application.paused = true;
		BaseClass.stopSounds();
		releaseKeys();
		if (BaseClass.gameState == Game.STATE_GAME) Game.onCall();
	} // hideNotify
	
	/**
	 * A touch on a shown soft key only posts that key; any other touch starts a press, with the
	 * current, last and initial positions all at the touch point.
	 */
	public void pointerPressed(final int x, final int y) {
		BaseClass.touchMode = true;
		if (processPointerOnSoftKeys(x, y) == false) {
			BaseClass.mouseIsPressed = true;
			BaseClass.mousePressed = true;
			BaseClass.mouseX = x;
			BaseClass.mouseY = y;		
			BaseClass.lastMouseX = x;
			BaseClass.lastMouseY = y;
			BaseClass.initialMouseX = x;
			BaseClass.initialMouseY = y;
		}
	} // pointerPressed
	
	public void pointerDragged(final int x, final int y) {
		BaseClass.mouseX = x;
		BaseClass.mouseY = y;
	} // pointerDragged;
	
	public void pointerReleased(final int x, final int y) {
		BaseClass.mouseIsPressed = false;
		BaseClass.mouseReleased = true;
		BaseClass.mouseX = x;
		BaseClass.mouseY = y;
	} // pointerReleased
	
	public boolean processPointerOnSoftKeys(final int x, final int y) {
		// Only touches at or below screenHeight are tested, each against a box of the IM_OK width
		// placed as in drawSoftKey; e.g. screenWidth 240, RIGHT_SOFTKEY_DX 20 and w 40 give 240 -
		// 20 - 20 = 200, clamped to 199, so x from 199 to 238 hits the right key.
		if (y >= BaseClass.screenHeight) for (int i = 0; i < BaseClass.currentLabels.length; ++i) if (BaseClass.currentLabels[i] >= 0) {
			final int w = BaseClass.getFrameWidth(Resource.IM_OK);
			int offset = (i == 0 ? Constants.LEFT_SOFTKEY_DX : BaseClass.screenWidth - Constants.RIGHT_SOFTKEY_DX);
			offset -= w / 2;
			offset = Math.max(1, offset);
			offset = Math.min(BaseClass.screenWidth - w - 1, offset);
			if (x < offset || x >= offset + w) continue; 
			// The left key posts the d-pad center and the right key posts KEY_BACK straight to
			// keyPress, bypassing keyPressed, so touch mode stays on and key is not set.
			BaseClass.keyPress = i == 0 ? KeyEvent.KEYCODE_DPAD_CENTER : KEY_BACK;
			return true;
		}
		return false;
	} // processPointerOnSoftKeys
} // GameScreen
