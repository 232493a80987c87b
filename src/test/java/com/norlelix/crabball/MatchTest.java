/*
 * Plays parts of a scoring match through Host turns and checks Game's static state. It covers crab
 * movement by keys and touch, the AI's return, point announcements, hitting the animal and the
 * pause menu. In Game.crabs, index 1 is the crab the player moves and index 0 is the AI's, and
 * entries 0 and 1 of each are x and y. Several cases set the ball's position and speed directly
 * and then let turns run, so the game's own rules decide the outcome.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Job 8: the match itself. */
@RunWith(Host.class)
public class MatchTest {
    /** From the main menu, starts a scoring match (location 16: the beach with sky and parrot). */
    static void scoringMatch() {
        // Row 0 opens Play and row 1 picks Scoring; one turn later, state 5 is the running match.
        Host.tapRow(0);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
    }

    static void hold(int code, int turns) {
        // Callers compare crab positions before and after, so only the direction of the move is
        // checked, not its length.
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Host.turn(turns, 30);
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.turn(1);
    }

    @Test
    public void theCrabRunsAndJumpsByKeysAndTouch() throws Exception {
        Host.toMenu(false);
        scoringMatch();
        int x = Game.crabs[1][0];
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        assertTrue(Game.crabs[1][0] > x);
        x = Game.crabs[1][0];
        // Digit keys 4 and 6 move the crab left and right like the pad, and 2 jumps.
        hold(KeyEvent.KEYCODE_4, 5);
        assertTrue(Game.crabs[1][0] < x);
        x = Game.crabs[1][0];
        hold(KeyEvent.KEYCODE_6, 5);
        assertTrue(Game.crabs[1][0] > x);
        hold(KeyEvent.KEYCODE_2, 3);
        assertTrue("jumping", Game.crabs[1][1] > Game.MIN_CRAB_Y);
        // Twenty more turns bring the crab back to the ground at MIN_CRAB_Y.
        Host.turn(20, 30);
        assertEquals(Game.MIN_CRAB_Y, Game.crabs[1][1]);
        x = Game.crabs[1][0];
        // A touch near the left edge and low on the screen moves the crab left without leaving the
        // ground. A touch higher up, at y 200, makes it jump.
        Host.touch(MotionEvent.ACTION_DOWN, 100, 450);
        Host.turn(5, 30);
        Host.touch(MotionEvent.ACTION_UP, 100, 450);
        assertTrue(Game.crabs[1][0] < x);
        assertEquals(Game.MIN_CRAB_Y, Game.crabs[1][1]);
        Host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        Host.turn(3, 30);
        Host.touch(MotionEvent.ACTION_UP, 100, 200);
        assertTrue("a touch above the ground jumps", Game.crabs[1][1] > Game.MIN_CRAB_Y);
    }

    @Test
    public void theAiReturnsTheBall() throws Exception {
        Host.toMenu(false);
        scoringMatch();
        // The AI crab's x is noted before the rally so its movement can be seen. The loop runs at
        // most 100 turns, until the ball passes the middle of the court.
        Game.initBall(0);
        int served = Game.crabs[0][0];
        for (int i = 0; i < 100 && Game.ballX < Game.GAME_W / 2; i++)
            Host.turn(1, 30);
        assertTrue("the AI moved", Game.crabs[0][0] != served);
        assertTrue("the ball went over the net", Game.ballX > Game.GAME_W / 2);
    }

    @Test
    public void pointsInARowAndAnAceAreAnnounced() throws Exception {
        Host.toMenu(false);
        scoringMatch();
        // Two landings at x 500 give side 1 two points in a row. The third point comes from a ball
        // dropped fast just above the ground with one touch counted, and it is announced as an
        // ace.
        Host.land(500);
        Host.land(500);
        Game.touchCounter = 1;
        Game.ballX = 500;
        Game.ballY = Game.BALL_R + 50;
        Game.speedY = -8000;
        Host.turn(3, 30);
        assertEquals("Ace!", Game.message);
        assertEquals(3, Game.inRow);
        // Twenty long turns let the message expire.
        Host.turn(20, 120);
        assertNull(Game.message);
        Game.ballX = 500;
        Game.ballY = Game.BALL_R + 50;
        Game.speedY = -8000;
        // Yellow pixels are counted before the fourth point, so the drawn message shows up as more
        // than 300 added pixels.
        int yellow = Host.count(0xffff00);
        Host.turn(3, 30);
        assertEquals("4 in a row!", Game.message);
        assertTrue("the message is drawn", Host.count(0xffff00) > yellow + 300);
    }

    /** Waits for the next animal to swim or fly into the court and hits it with the ball. */
    static void hitTheAnimal(int w, int h) {
        long now = System.currentTimeMillis();
        // The first turn jumps to 100 ms before the next multiple of 15000 ms of wall-clock time.
        // For example, with now % 15000 at 4000 it advances 10900 ms.
        Host.turn(1, (int) (15000 - now % 15000) - 100);
        Host.turn(4, 50);
        assertNotNull(Game.animal);
        // Waits until the animal's x lies between 1500 and 8500.
        while (Game.animal[0] < 1500 || Game.animal[0] > 8500)
            Host.turn(1, 50);
        // Puts the ball over the animal's centre. The half-size offsets, given in sprite pixels,
        // are scaled by SCALE_Q/SCALE_P into game units, and the x offset is also multiplied by
        // animal[3].
        Game.ballX = Game.animal[0] - Game.animal[3] * w / 2 * Game.SCALE_Q / Game.SCALE_P;
        Game.ballY = Game.animal[1] - h / 2 * Game.SCALE_Q / Game.SCALE_P;
        // With zero speed the ball stays where it was put, so one short turn decides the hit.
        Game.speedX = 0;
        Game.speedY = 0;
        Host.turn(1, 10);
        assertEquals(1, Game.fishHits);
        // A hit switches the animal to frames from animalFramesInfos[1] up to, but not including,
        // animalFramesInfos[2].
        assertTrue("hit frames", Game.animal[2] >= Game.animalFramesInfos[1] && Game.animal[2] < Game.animalFramesInfos[2]);
    }

    @Test
    public void theParrotCanBeHitUnderTheSky() throws Exception {
        Host.toMenu(false);
        scoringMatch();
        int clouds = 0;
        // Sums eight cloud shades, each 0x030303 darker than the last.
        for (int k = 0; k < 8; k++)
            clouds += Host.count(0xb4c8dc - k * 0x030303);
        assertTrue("sky and clouds", Host.count(0x1f4e8c) > 10000 && clouds > 1000);
        hitTheAnimal(56, 40);
        // A first frame info of 130 marks the parrot, and the hit also starts an effect.
        assertEquals(130, Game.animalFramesInfos[0]);
        assertNotNull(Game.effect);
    }

    @Test
    public void aFishCanBeHitUnderWater() throws Exception {
        // Story level 1 draws no sky pixels, and its animal has one of two first frame infos.
        StoryTest.continueStory(1, 0);
        assertEquals(0, Host.count(0x1f4e8c));
        hitTheAnimal(60, 30);
        assertTrue(Game.animalFramesInfos[0] == 149 || Game.animalFramesInfos[0] == 172);
    }

    @Test
    public void thePauseMenuContinuesTogglesSoundAndExitsWithConfirmation() throws Exception {
        ActivityController<MainActivity> controller = Host.toMenu(false);
        scoringMatch();
        // Taps near the top right of the 854-wide screen to open the pause menu.
        Host.tap(830, 20);
        assertEquals(Game.SCREEN_MENU, Game.screen);
        assertArrayEquals(new String[] {"Continue", "Sound: off", "Exit to menu"}, Interface.curMenu);
        // A data[0] of 0 shows as sound on and 1 as off, so toggling from off writes 0.
        Host.tapRow(1);
        assertEquals(0, BaseClass.data[0]);
        assertEquals("Sound: on", Interface.curMenu[1]);
        Host.tapRow(0);
        assertEquals(Game.SCREEN_NONE, Game.screen);
        // Pausing the activity opens the pause menu, and resuming keeps it open rather than going
        // back to play.
        controller.pause();
        assertEquals("leaving the app pauses the match", Game.SCREEN_MENU, Game.screen);
        controller.resume();
        assertEquals(Game.SCREEN_MENU, Game.screen);
        Host.tapRow(2);
        assertEquals(Game.SCREEN_CONFIRM_EXIT, Game.screen);
        assertEquals(BaseClass.getString(Text_ID.ReallyExit), String.join(" ", Interface.formStrings));
        // Row 1 of the confirmation leaves the match, and one turn later state 4 is the main menu.
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
    }
}
