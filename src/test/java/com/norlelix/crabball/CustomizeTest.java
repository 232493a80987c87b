/*
 * Checks the customize screen by counting pixels of a colour option's body colour in the last
 * frame, and by reading the look value kept at data index 1. The expected values step that value
 * as c0 + 28*(c1 + 3*(c2 + 4*c3)), with one option on each row; more than 3000 matching pixels
 * mark the crab as shown.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: the crab's look, stepped on the customize screen and used by matches and the map. */
@RunWith(Host.class)
public class CustomizeTest {
    /** The body colour of a colour option, from its palette. */
    static int body(int colour) {
        byte[] palette = BaseClass.getResource(27 + colour);
        // Palette bytes 5, 6 and 7 are read as red, green and blue.
        return (palette[5] & 0xff) << 16 | (palette[6] & 0xff) << 8 | palette[7] & 0xff;
    }

    @Test
    public void optionsStepTheCrabAndBackSavesIt() throws Exception {
        Host.toMenu(false);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(39, BaseClass.gameState);
        assertTrue(Host.count(body(0)) > 3000);
        Host.tapRow(0);
        assertEquals(1, BaseClass.getIntFromData(1));
        // After row 0 steps the colour, no pixel of colour 0's body remains and colour 1's body
        // fills the crab.
        assertEquals(0, Host.count(body(0)));
        assertTrue(Host.count(body(1)) > 3000);
        int before = Host.count(0xffffff);
        Host.tapRow(1);
        assertEquals(1 + 28, BaseClass.getIntFromData(1));
        assertNotEquals(before, Host.count(0xffffff));
        Host.tapRow(2);
        Host.tapRow(3);
        Host.tapRow(3);
        // Row 3 tapped twice adds 2*28*3*4 = 672, giving 1 + 28*(1 + 3*(1 + 4*2)) = 785.
        assertEquals(1 + 28 * (1 + 3 * (1 + 4 * 2)), BaseClass.getIntFromData(1));
        Host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1 + 28 * (1 + 3 * (1 + 4 * 1)), BaseClass.getIntFromData(1));
        Host.key(KeyEvent.KEYCODE_DPAD_UP);
        Host.key(KeyEvent.KEYCODE_DPAD_UP);
        Host.key(KeyEvent.KEYCODE_DPAD_UP);
        Host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Three ups move the selection from row 3 to row 0, where left takes c0 from 1 to 0,
        // leaving 28*16 = 448.
        assertEquals(28 * (1 + 3 * (1 + 4 * 1)), BaseClass.getIntFromData(1));
        Host.softKey(false);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
        RecordStore store = RecordStore.openRecordStore("CrabVolley", false);
        byte[] saved = store.getRecord(1);
        // The record holds the value as a big-endian int in bytes 1 to 4.
        assertEquals(28 * 16, (saved[1] & 0xff) << 24 | (saved[2] & 0xff) << 16 | (saved[3] & 0xff) << 8 | saved[4] & 0xff);
    }

    @Test
    public void matchesAndTheMapUseTheCrabsColour() throws Exception {
        Host.takeOver();
        BaseClass.saveIntToData(5, 1);
        Host.menu(false);
        Host.tapRow(0);
        Host.tapRow(0);
        Host.tapRow(0);
        Host.turn(1);
        Host.softKey(true);
        Host.turn(1);
        assertEquals(40, BaseClass.gameState);
        // The map's crab marker, and then the player's crab in the match, are drawn in colour
        // option 5's body colour.
        assertTrue("the crab marker", Host.count(body(5)) > 100);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        Host.softKey(true);
        Host.tap(400, 200);
        assertEquals(5, Game.crabDetails[Game.MY_CRAB]);
        assertTrue("the player's crab", Host.count(body(5)) > 3000);
    }
}
