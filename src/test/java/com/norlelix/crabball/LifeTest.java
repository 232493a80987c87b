/*
 * Checks saved data and the ways out of the program. A first start has no store file and all-zero
 * data. Both a confirmed Exit from the main menu and the Android back key end the program and
 * write the store. Data set before exiting is read back after a restart. press sends whole key
 * presses to the running loop and polls a condition, and store gives the file whose existence the
 * tests use to tell whether a save happened.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Jobs 12 and 13: saved data across a restart, and the ways out of the program. */
@RunWith(Host.class)
public class LifeTest {
    static File store() {
        // This file is tied by the assertions to the record store named CrabVolley. Its existence
        // shows whether anything has been saved.
        return new File(MainActivity.activity.getFilesDir(), "CrabVolley.rms");
    }

    /** Presses a key while the game's own loop runs, until the game has done what it should. */
    static void press(int code, BooleanSupplier done) throws InterruptedException {
        // Makes up to 20 presses, each followed by up to 50 checks 10 ms apart. Each press gets
        // about half a second, and the whole call about ten seconds, before it fails.
        for (int tries = 0; tries < 20; tries++) {
            // Down and up are both sent, so each try is one whole press and no key stays held
            // between tries.
            MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            for (int wait = 0; wait < 50; wait++) {
                if (done.getAsBoolean())
                    return;
                Thread.sleep(10);
            }
        }
        fail("the game did not react to key " + code);
    }

    @Test
    public void firstStartHasNoStoreAndEmptyData() throws Exception {
        Host.start();
        // State 44 is the language list.
        assertEquals(44, BaseClass.gameState);
        assertFalse(store().exists());
        // Nothing was loaded, so every data byte is still zero.
        for (byte b : BaseClass.data)
            assertEquals(0, b);
    }

    @Test
    public void exitConfirmedEndsTheLoopSavesAndFinishes() throws Exception {
        Host.start();
        // One center press each moves through states 3, 1, 0, 2 and 4, from the sound question to
        // the main menu.
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 3);
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 1);
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 0);
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 4);
        // Index 5 is Exit, the last of the six main menu entries.
        press(KeyEvent.KEYCODE_DPAD_UP, () -> Interface.menuSelection == 5);
        // State 14 asks for confirmation. Until it is confirmed nothing is saved and the activity
        // stays open.
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> BaseClass.gameState == 14);
        press(KeyEvent.KEYCODE_DPAD_DOWN, () -> Interface.selection == 1);
        assertFalse(store().exists());
        assertFalse(MainActivity.activity.isFinishing());
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> MainActivity.activity.isFinishing());
        assertTrue(Application.exiting);
        assertTrue(store().exists());
        // Record 1 is read straight from the store, and its first byte is 1 after this path.
        assertEquals(1, RecordStore.openRecordStore("CrabVolley", false).getRecord(1)[0]);
    }

    @Test
    public void androidBackTakesTheSameWayOut() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        // Waits a few ticks so the loop is running before back is pressed.
        while (BaseClass.ticksCounter < 3)
            Thread.sleep(5);
        // The back key goes to the activity, not the surface, and finishes it at once.
        MainActivity.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainActivity.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(MainActivity.activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(Application.exiting);
        // Destroying the activity sets exiting and clears the display's canvas.
        assertNull(Display.canvas);
        // The save can land after destroy returns, so the file is polled for up to about a second.
        for (int wait = 0; wait < 100 && !store().exists(); wait++)
            Thread.sleep(10);
        assertTrue("saved on the way out", store().exists());
    }

    @Test
    public void savedDataOutlivesARestart() throws Exception {
        ActivityController<MainActivity> controller = Host.toMenu(false);
        Host.tapRow(1);
        Host.tapRow(0);
        Host.softKey(false);
        Host.turn(1);
        // Bytes 5 and 6, and ints at offsets 11 and 31, are set by hand so they can be checked
        // after the restart.
        BaseClass.data[5] = 3;
        BaseClass.data[6] = 2;
        BaseClass.saveIntToData(4321, 11);
        BaseClass.saveIntToData(1234, 31);
        // Row 5 is Exit and state 14 is the confirmation; row 1 then confirms it.
        Host.tapRow(5);
        Host.turn(1);
        assertEquals(14, BaseClass.gameState);
        Host.tapRow(1);
        Host.turn(1);
        assertTrue(Application.exiting);
        // run is called directly once exiting is set. The checks after the restart show that the
        // data was saved.
        Application.app.run();
        controller.pause().stop().destroy();
        // Starts the game again; the asserted values show that the saved bytes are back in
        // BaseClass.data.
        Host.takeOver();
        // Values set by the menu steps come back as well as the ones set by hand.
        assertEquals(1, BaseClass.data[0]);
        assertEquals(1, BaseClass.getIntFromData(1));
        assertEquals(3, BaseClass.data[5]);
        assertEquals(2, BaseClass.data[6]);
        assertEquals(4321, BaseClass.getIntFromData(11));
        assertEquals(1234, BaseClass.getIntFromData(31));
    }
}
