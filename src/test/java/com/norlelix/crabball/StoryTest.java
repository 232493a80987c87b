/*
 * Walks the classic story through the Host helpers, using menu taps, soft keys, the centre key and
 * scripted landings, and checks game state numbers, Game.screen and form text. continueStory
 * writes the saved location to data[5] and the difficulty to data[6] before Host.menu, so the
 * Continue path starts from that point on the map. Each test forces a win or a loss by setting one
 * side to 10 and landing once: a landing at 500 scores for side 1, one at 9500 for side 0. Screens
 * inside a match change on a soft key alone, while leaving the match needs Host.turn.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6: the classic story, from the menu through a match to awards, the story end and medals. */
@RunWith(Host.class)
public class StoryTest {
    /**
     * Starts with the story saved at a location (and difficulty), opens Play, Classic, Continue
     * from the main menu and plays from the location map.
     */
    static void continueStory(int location, int difficulty) throws InterruptedException {
        Host.takeOver();
        // Written after takeOver and before Host.menu, so the values are in place when the menu
        // opens.
        BaseClass.data[5] = (byte) location;
        BaseClass.data[6] = (byte) difficulty;
        Host.menu(false);
        Host.tapRow(0);
        Host.tapRow(0);
        Host.tapRow(0);
        Host.turn(1);
        assertEquals(40, BaseClass.gameState);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
    }

    @Test
    public void newStoryTellsTheStoryShowsTheMapAndTheTutorial() throws Exception {
        Host.toMenu(false);
        Host.tapRow(0);
        Host.tapRow(0);
        assertEquals("Classic", Interface.formCaption);
        Host.tapRow(2);
        Host.turn(1);
        assertEquals(45, BaseClass.gameState);
        // The form holds exactly TextStoryStart; its lines are joined with spaces for the
        // comparison.
        assertEquals(BaseClass.getString(Text_ID.TextStoryStart), String.join(" ", Interface.formStrings));
        Host.softKey(true);
        Host.turn(1);
        assertEquals(40, BaseClass.gameState);
        // Starting a new story leaves difficulty 2 in data[6].
        assertEquals(2, BaseClass.data[6]);
        assertTrue("the map", Host.count(0x0e4a7a) > 100000);
        Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
        assertEquals(Game.MODE_CLASSIC, Game.mode);
        // The first location plays at aiLevel 0, while continuing at location 3 and difficulty 0
        // gives aiLevel 3.
        assertEquals(0, Game.aiLevel);
        assertEquals(Game.SCREEN_TUTORIAL, Game.screen);
        Host.softKey(true);
        assertEquals(Game.SCREEN_TUTORIAL_CONTROLS, Game.screen);
        // Form lines are joined with spaces, so the line breaks in the controls text are turned
        // into spaces before comparing.
        assertEquals(BaseClass.getString(BaseClass.getControlsText()).replace('\n', ' '), String.join(" ", Interface.formStrings));
        Host.tap(400, 200);
        assertEquals(Game.SCREEN_NONE, Game.screen);
    }

    @Test
    public void winningShowsTheAwardAndTheMermaidThenTheNextLocation() throws Exception {
        continueStory(3, 0);
        assertEquals(3, Game.aiLevel);
        Game.score[1] = 10;
        // Side 1 goes from 10 to 11 and wins the match.
        Host.land(500);
        assertEquals(11, Game.score[1]);
        assertEquals(Game.SCREEN_AWARD, Game.screen);
        // Location 3, counted from zero, is the fourth, and its award colour must cover more than
        // 5000 pixels.
        assertTrue("the award of the fourth location", Host.count(0x40e0d0) > 5000);
        Host.softKey(true);
        assertEquals(Game.SCREEN_MERMAID, Game.screen);
        assertTrue("the mermaid", Host.count(0x2ec4b6) > 10000);
        Host.softKey(true);
        Host.turn(1);
        assertEquals(40, BaseClass.gameState);
        // The next location is saved and also preselected on the map.
        assertEquals(4, BaseClass.data[5]);
        assertEquals(4, Interface.selection);
    }

    @Test
    public void losingAsksToPlayAgain() throws Exception {
        continueStory(1, 0);
        Game.score[0] = 10;
        Host.land(9500);
        assertEquals(Game.SCREEN_GAME_OVER_ASK, Game.screen);
        // After the loss the form gives the final score as 0:11.
        assertTrue(String.join(" ", Interface.formStrings).contains("You lose 0:11"));
        Host.softKey(true);
        // Playing again restarts the match from 0 without leaving the match state.
        assertEquals(0, Game.score[0]);
        assertEquals(Game.SCREEN_NONE, Game.screen);
        assertEquals(5, BaseClass.gameState);
    }

    @Test
    public void theSeventhWinEndsTheStoryWithAMedalAndTheScores() throws Exception {
        // Location 6, the seventh, at difficulty 1; the silver medal and the table entry checked
        // below follow from these values.
        continueStory(6, 1);
        Game.score[1] = 10;
        Host.land(500);
        // Read before the soft keys, so the table check compares against this match's score.
        int total = Game.getScore();
        Host.softKey(true);
        Host.softKey(true);
        assertEquals(Game.SCREEN_MERMAID, Game.screen);
        Host.softKey(true);
        assertEquals(Game.SCREEN_STORY_END, Game.screen);
        assertEquals(BaseClass.getString(Text_ID.TextStoryFinish), String.join(" ", Interface.formStrings));
        // Finishing the story resets the saved location to 0.
        assertEquals(0, BaseClass.data[5]);
        Host.softKey(true);
        assertEquals(Game.SCREEN_MEDAL, Game.screen);
        assertTrue("the silver medal", Host.count(0xc0c0c0) > 5000);
        Host.softKey(true);
        Host.turn(1);
        assertEquals(17, BaseClass.gameState);
        assertEquals("the story's score enters the table once", total, BaseClass.getIntFromData(31));
        // The new top row's medal byte equals the difficulty, 1, just as addScore took the medal
        // from data[6] in the scoring tests.
        assertEquals(1, BaseClass.data[51]);
    }
}
