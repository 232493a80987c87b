/*
 * Drives the game through Android's input and activity life cycle and checks the static game state
 * that each path reaches. Touches, key events and trackball motion go to MainActivity.surface and
 * are read back from BaseClass fields. ActivityController steps pause, resume, recreate and
 * destroy, and Application's flags and instance show their effect. Each case starts through Host
 * and relies on the static fields it leaves behind.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 16: Android's input and life cycle reaching the game. */
@RunWith(Host.class)
public class InputTest {
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void touchIsScaledToTheVirtualResolution() throws Exception {
        // A 1280x720 dp screen at mdpi is 1280x720 pixels, which the game sees as an 854x480
        // virtual screen.
        Host.takeOver();
        assertEquals(1280, Host.shown.getWidth());
        assertEquals(854, BaseClass.screenWidth);
        assertEquals(480, BaseClass.fullScreenHeight);
        assertTrue("the list drawn stretched", Host.count(0x0b2d5b) > 400000);
        // The touch lands at the middle of the screen. Each axis is scaled on its own:
        // 640*854/1280 gives 427 and 360*480/720 gives 240.
        Host.touch(MotionEvent.ACTION_DOWN, 640, 360);
        assertEquals(427, BaseClass.mouseX);
        assertEquals(240, BaseClass.mouseY);
    }

    @Test
    public void keyDownRepeatAndUpReachTheGame() throws Exception {
        Host.takeOver();
        // BaseClass.key holds the Android key code itself, and DPAD_LEFT is 21.
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(21, BaseClass.key);
        assertTrue(BaseClass.leftPressed);
        long now = SystemClock.uptimeMillis();
        // A repeat count of 1 marks an auto-repeat, and the key must stay held rather than be
        // reset.
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
        assertEquals(21, BaseClass.key);
        // Key up clears both the code and the direction flag.
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, BaseClass.key);
        assertFalse(BaseClass.leftPressed);
        // On the language list this sequence ends on Deutsch, the third entry, which the German
        // Play text proves.
        Host.key(KeyEvent.KEYCODE_8);
        Host.key(KeyEvent.KEYCODE_8);
        Host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Deutsch picked by keys", "Spielen", BaseClass.getString(Text_ID.Play));
    }

    @Test
    public void theTrackballMapsToDigitKeys() throws Exception {
        Host.takeOver();
        long now = SystemClock.uptimeMillis();
        // A move of +1 on x arrives as code 22, the DPAD_RIGHT code.
        MainActivity.surface.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 0, 0));
        assertEquals("right is 6", 22, BaseClass.key);
        // There are two downward moves, each giving code 20 and each followed by one turn. A click
        // then picks French, the second language.
        for (int i = 0; i < 2; i++) {
            MainActivity.surface.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 1, 0));
            assertEquals("down is 8", 20, BaseClass.keyPress);
            Host.turn(1);
        }
        // ACTION_UP on the trackball acts as the click that picks the selected entry.
        MainActivity.surface.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.turn(1);
        assertEquals("a click is 5", "Jouer", BaseClass.getString(Text_ID.Play));
    }

    @Test
    public void aConfigurationChangeKeepsTheRunningGame() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        // State 3 follows a center press on the language list, and the assertions below show that
        // recreate keeps it.
        LifeTest.press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 3);
        Application app = Application.app;
        // recreate builds a new activity. The same Application instance and game state must
        // survive it, and the new activity must not be finishing.
        controller.recreate();
        Host.showSurface();
        assertFalse(MainActivity.activity.isFinishing());
        assertSame(app, Application.app);
        assertEquals(3, BaseClass.gameState);
        // A further press still advances the state, so the loop keeps running after the
        // recreation.
        LifeTest.press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 1);
    }

    @Test
    public void pauseResumeAndDestroyReachTheMidlet() throws Exception {
        ActivityController<MainActivity> controller = Host.toMenu(false);
        controller.pause();
        // Pausing sets Application.paused, and a key sent while paused leaves the menu level at 0.
        assertTrue(Application.paused);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("menus stand still while paused", 0, Interface.menuLevel);
        controller.resume();
        assertFalse(Application.paused);
        // The flag is cleared so the final assertion proves that destroying the activity is what
        // sets exiting.
        Application.exiting = false;
        controller.pause().stop().destroy();
        assertTrue(Application.exiting);
    }
}
