/*
 * Walks the first screens and menus by taps, keys and soft keys, and checks state numbers, menu
 * texts and counted pixel colours. The path runs from the language list (state 44) through the
 * sound question (3), two splash screens (1 and 0) and the intro (2) to the main menu (4). From
 * there, entries open submenus, text screens (7, 8, 10, 11) or the exit confirmation (14).
 * Host.toMenu reaches the main menu directly, and its flag decides whether the sound entry reads
 * on or off.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Jobs 1 to 5: the start, the language list, the sound question and splash, the menus. */
@RunWith(Host.class)
public class MenusTest {
    @Test
    public void startDrawsTheLanguageList() throws Exception {
        Host.takeOver();
        // With no screen qualifier, the game still gets the 854x480 virtual screen.
        assertEquals(44, BaseClass.gameState);
        assertEquals(854, BaseClass.screenWidth);
        assertEquals(480, BaseClass.fullScreenHeight);
        assertArrayEquals(new String[] {"English", "Français", "Deutsch", "Italiano", "Español", "Português", "Português (Brasil)"},
                Interface.curMenu);
        assertTrue("white names over the menu background", Host.count(0xffffff) > 500 && Host.count(0x0b2d5b) > 100000);
        // The manifest's target SDK and the app name string are checked alongside the first
        // screen.
        assertEquals(23, MainActivity.activity.getApplicationInfo().targetSdkVersion);
        assertEquals("CrabVolley", MainActivity.activity.getString(R.string.app_name));
    }

    @Test
    public void pickingALanguageLoadsItsTable() throws Exception {
        Host.takeOver();
        // Row 2 is Deutsch. Picking it loads the German table at once, before the next turn, and
        // the sound question then shows the German caption.
        Host.tapRow(2);
        assertEquals("Spielen", BaseClass.getString(Text_ID.Play));
        Host.turn(1);
        assertEquals(3, BaseClass.gameState);
        assertEquals("Ton", Interface.formCaption);
    }

    @Test
    public void soundAnswerAndSplashScreensLeadToTheMenu() throws Exception {
        Host.takeOver();
        Host.tapRow(0);
        assertEquals("Play", BaseClass.getString(Text_ID.Play));
        Host.turn(1);
        // Row 1 of the sound question leaves data[0] at 0, which the main menu shows as sound on.
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(0, BaseClass.data[0]);
        assertEquals(1, BaseClass.gameState);
        // State 1 draws the logo on black, and a tap moves to state 0, the logo on white.
        assertTrue("the sliding logo on black", Host.count(0xf08a1c) > 1000 && Host.count(0) > 100000);
        Host.tap(400, 200);
        Host.turn(1);
        assertEquals(0, BaseClass.gameState);
        assertTrue("the logo on white", Host.count(0x14306a) > 10000 && Host.count(0xffffff) > 100000);
        // Center leaves the white logo for the intro, state 2, and the digit key 5 leaves the
        // intro for the menu.
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        assertEquals(2, BaseClass.gameState);
        assertTrue("the intro", Host.count(0xe8552a) > 10000);
        Host.key(KeyEvent.KEYCODE_5);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
    }

    @Test
    public void backOnTheIntroExits() throws Exception {
        Host.takeOver();
        Host.tapRow(0);
        Host.turn(1);
        Host.tapRow(0);
        Host.turn(1);
        Host.tap(400, 200);
        Host.turn(1);
        Host.tap(400, 200);
        Host.turn(1);
        assertEquals(2, BaseClass.gameState);
        // The flag is cleared so the assertion shows that the soft key on the intro is what sets
        // exiting.
        Application.exiting = false;
        Host.softKey(false);
        Host.turn(1);
        assertTrue(Application.exiting);
    }

    @Test
    public void mainMenuOpensSubmenusTogglesSoundAndGoesBack() throws Exception {
        Host.toMenu(true);
        assertEquals(4, BaseClass.gameState);
        assertEquals("Menu", Interface.formCaption);
        assertArrayEquals(new String[] {"Play", "Customise", "High scores", "Instructions", "Sound: on", "Exit"}, Interface.curMenu);
        Host.tapRow(4);
        assertEquals(1, BaseClass.data[0]);
        assertEquals("Sound: off", Interface.curMenu[4]);
        Host.tapRow(0);
        assertEquals("Play", Interface.formCaption);
        assertArrayEquals(new String[] {"Classic", "Scoring", "Bluetooth"}, Interface.curMenu);
        // DOWN then CENTER opens Classic, the first entry of the Play menu.
        Host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Classic", Interface.formCaption);
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard"}, Interface.curMenu);
        // Each softKey(false) goes back one menu level; at level 0 it leads to the exit
        // confirmation instead.
        Host.softKey(false);
        assertEquals("Play", Interface.formCaption);
        Host.softKey(false);
        assertEquals(0, Interface.menuLevel);
        assertEquals("Menu", Interface.formCaption);
        Host.softKey(false);
        Host.turn(1);
        assertEquals(14, BaseClass.gameState);
    }

    @Test
    public void instructionsShowTheirTextsAndReturn() throws Exception {
        Host.toMenu(false);
        Host.tapRow(3);
        assertEquals("Instructions", Interface.formCaption);
        // Rows 0 to 3 of Instructions open Rules (7), Controls (8), the screen with the version
        // text (10) and Credits (11). Center or softKey(true) returns to the Instructions menu in
        // state 4.
        Host.tapRow(0);
        Host.turn(1);
        assertEquals(7, BaseClass.gameState);
        assertEquals("Rules", Interface.formCaption);
        assertTrue(String.join(" ", Interface.formStrings).contains("11 points"));
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
        assertEquals("Instructions", Interface.formCaption);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(8, BaseClass.gameState);
        // The form's strings are joined with spaces, so newlines in the source text are replaced
        // by spaces before comparing.
        assertEquals(BaseClass.getString(BaseClass.getControlsText()).replace('\n', ' '), String.join(" ", Interface.formStrings));
        Host.softKey(true);
        Host.turn(1);
        Host.tapRow(2);
        Host.turn(1);
        assertEquals(10, BaseClass.gameState);
        assertTrue(String.join(" ", Interface.formStrings).contains("Version 1.01"));
        Host.softKey(true);
        Host.turn(1);
        Host.tapRow(3);
        Host.turn(1);
        assertEquals(11, BaseClass.gameState);
        assertEquals("Credits", Interface.formCaption);
    }

    @Test
    @Config(qualifiers = "w320dp-h220dp-land-mdpi")
    public void aTapBelowTheLastRowOfAListDraggedPastItsEndPicksNothing() throws Exception {
        // On this small screen, the language list is longer than its box and can be dragged.
        Host.takeOver();
        // The drag runs from the box's last pixel row up to its top, scrolling the list by almost
        // the box's height.
        int bottom = BaseClass.boxY + BaseClass.boxH - 1;
        Host.touch(MotionEvent.ACTION_DOWN, 160, bottom);
        Host.turn(1);
        Host.touch(MotionEvent.ACTION_MOVE, 160, BaseClass.boxY);
        Host.turn(1);
        Host.touch(MotionEvent.ACTION_UP, 160, BaseClass.boxY);
        Host.turn(1);
        // Aims five pixels below the last row. boxY plus rows times font height is where the list
        // ends before scrolling, and scrollY moves that end up.
        int below = BaseClass.boxY + Interface.curMenu.length * BaseClass.getFontHeight(1) - Interface.scrollY + 5;
        Host.touch(MotionEvent.ACTION_DOWN, 160, below);
        Host.touch(MotionEvent.ACTION_UP, 160, below);
        Host.turn(2);
        // The game is still on the language list with no selection, so the tap fell outside every
        // row.
        assertEquals(44, BaseClass.gameState);
        assertEquals(-1, Interface.selection);
    }

    @Test
    public void longTextScrolls() throws Exception {
        Host.toMenu(false);
        Host.tapRow(3);
        // Row 3 of the main menu, then row 3 of Instructions, leads to Credits in state 11.
        Host.tapRow(3);
        Host.turn(1);
        assertEquals(11, BaseClass.gameState);
        // Down scrolls over a few turns. Up for ten turns brings scrollY back to exactly 0, so it
        // does not go below the top.
        Host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.turn(4);
        assertTrue("scrolled to " + Interface.scrollY, Interface.scrollY > 0);
        Host.key(KeyEvent.KEYCODE_DPAD_UP);
        Host.turn(10);
        assertEquals(0, Interface.scrollY);
    }
}
