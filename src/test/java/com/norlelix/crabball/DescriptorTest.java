/*
 * Each test sets keys in the static MIDlet.descriptor before starting the program, so the game
 * reads them as if the descriptor file had carried them; the Host runner gives every test a fresh
 * sandbox, so settings never carry over. Tests then walk the menus with taps and check game
 * states, form text, menu rows or the view intent that was opened.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 15: builds whose descriptor sets the demo, upsell, locale or cheat keys, and About. */
@RunWith(Host.class)
public class DescriptorTest {
    static void openedUrl(String url) {
        // The URL must be the next activity the game started, sent as a view intent.
        Intent intent = shadowOf(MainActivity.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /** From the Play menu, begins a new story on the easy level and plays from the map. */
    static void newStory() {
        Host.tapRow(0);
        Host.tapRow(0);
        Host.turn(1);
        Host.softKey(true);
        Host.turn(1);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
    }

    @Test
    public void demoBuildShowsItsLimitsEndsAtTheTimeLimitAndOffersTheFullVersion() throws Exception {
        // Demo keys set a limit of 2 locations and a time limit of 1 second.
        MIDlet.descriptor.setProperty("Glu-Demo-Enabled", "true");
        MIDlet.descriptor.setProperty("Glu-Demo-URL", "http://localhost/full");
        MIDlet.descriptor.setProperty("Glu-Demo-Game-Limit", "2");
        MIDlet.descriptor.setProperty("Glu-Demo-Time-Limit", "1");
        Host.toMenu(false);
        // The demo menu puts the full-version offer first and the demo start second.
        assertArrayEquals(new String[] {"Full version", "Start demo", "Customise", "High scores", "Instructions", "Sound: off", "Exit"},
                Interface.curMenu);
        Host.tapRow(1);
        newStory();
        assertEquals(43, BaseClass.gameState);
        String text = String.join(" ", Interface.formStrings);
        // The form text lists both limits.
        assertTrue(text, text.contains("Locations: 2") && text.contains("Time limit: 1 seconds"));
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
        Host.softKey(true);
        Host.tap(400, 200);
        // Twelve turns 120 ms apart let about 1.44 s pass, beyond the 1 s limit.
        Host.turn(12, 120);
        assertEquals(41, BaseClass.gameState);
        Host.softKey(true);
        Host.turn(1);
        assertEquals(42, BaseClass.gameState);
        // Row 1 of that screen opens the descriptor's demo URL.
        Host.tapRow(1);
        openedUrl("http://localhost/full");
    }

    @Test
    public void demoBuildEndsPastTheLocationLimit() throws Exception {
        MIDlet.descriptor.setProperty("Glu-Demo-Enabled", "true");
        MIDlet.descriptor.setProperty("Glu-Demo-URL", "http://localhost/full");
        MIDlet.descriptor.setProperty("Glu-Demo-Game-Limit", "2");
        Host.takeOver();
        // Data index 5 starts equal to the location limit of 2, and no time limit is set.
        BaseClass.data[5] = 2;
        Host.menu(false);
        Host.tapRow(1);
        Host.tapRow(0);
        Host.tapRow(0);
        Host.turn(1);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        assertEquals(41, BaseClass.gameState);
    }

    @Test
    public void upsellBuildOffersMoreGames() throws Exception {
        MIDlet.descriptor.setProperty("Glu-Upsell-Enabled", "true");
        MIDlet.descriptor.setProperty("Glu-Upsell-URL", "http://localhost/more");
        Host.toMenu(false);
        assertEquals("More games", Interface.curMenu[1]);
        // The upsell row is drawn in pure green, counted as pixels of the last frame.
        assertTrue("drawn green", Host.count(0x00ff00) > 100);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(18, BaseClass.gameState);
        Host.tapRow(1);
        openedUrl("http://localhost/more");
    }

    @Test
    public void localeKeySkipsTheLanguageList() throws Exception {
        MIDlet.descriptor.setProperty("Glu-Locale", "it");
        Host.takeOver();
        // With a locale set, the program goes straight to state 3 and its strings are already
        // Italian.
        assertEquals(3, BaseClass.gameState);
        assertEquals("Gioca", BaseClass.getString(Text_ID.Play));
    }

    @Test
    public void cheatKeyEndsMatchesAtTwoPoints() throws Exception {
        MIDlet.descriptor.setProperty("Glu-Cheat", "on");
        Host.toMenu(false);
        Host.tapRow(0);
        newStory();
        Host.softKey(true);
        Host.tap(400, 200);
        // Two landed balls end the match when the cheat key is on.
        Host.land(500);
        Host.land(500);
        assertEquals(Game.SCREEN_AWARD, Game.screen);
    }

    @Test
    public void aboutShowsTheDescriptorsVersion() throws Exception {
        MIDlet.descriptor.setProperty("MIDlet-Version", "2.5");
        Host.toMenu(false);
        Host.tapRow(3);
        Host.tapRow(2);
        Host.turn(1);
        // The About text carries the MIDlet-Version value.
        assertTrue(String.join(" ", Interface.formStrings).contains("Version 2.5"));
    }
}
