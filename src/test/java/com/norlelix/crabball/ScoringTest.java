/*
 * Drives the game through the Host helpers and checks the scoring mode and the stored score
 * tables. The tests seed or read score rows in BaseClass.data directly: ints four slots apart from
 * offset 31, and one medal byte per row from offset 51. The third test calls Game.addScore without
 * the UI.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 7 and 9: the scoring mode and the two high-score tables. */
@RunWith(Host.class)
public class ScoringTest {
    @Test
    public void scoringMatchCountsLivesAndEntersTheTableAtGameOver() throws Exception {
        Host.toMenu(false);
        Host.tapRow(0);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
        assertEquals(Game.MODE_SINGLE, Game.mode);
        assertEquals(6, Game.aiLevel);
        // Pixels in the lives colour while five lives are shown; losing one life should remove a
        // fifth of them, so 500 such pixels would fall to 400.
        int fiveLives = Host.count(0xe0203c);
        Host.land(9500);
        assertEquals(1, Game.score[0]);
        assertEquals(fiveLives * 4 / 5, Host.count(0xe0203c));
        Game.score[1] = 3;
        Game.fishHits = 2;
        // With these values the expected score depends on match time alone; a totalTime of 5000
        // would give 3200 - 50 = 3150.
        assertEquals(3200 - (int) (Game.totalTime / 100), Game.getScore());
        Game.score[0] = 5;
        // Side 0 reaches six, which ends the match and opens the game-over question.
        Host.land(9500);
        assertEquals(Game.SCREEN_GAME_OVER_ASK, Game.screen);
        int score = BaseClass.getIntFromData(11);
        assertTrue(score > 3000);
        String text = String.join(" ", Interface.formStrings);
        assertTrue(text, text.contains("New high score! Place 1") && text.contains("Score: " + score) && text.contains("Play again?"));
        Host.softKey(false);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
    }

    @Test
    public void scoreTablesShowFiveRowsWithMedalsAndGoBack() throws Exception {
        Host.takeOver();
        int[] scores = {9000, 7000, 5000};
        for (int i = 0; i < scores.length; i++) {
            BaseClass.saveIntToData(scores[i], 31 + i * 4);
            // Medal bytes 0, 1 and 2 on three rows, so each of the three medal colours checked
            // below should appear.
            BaseClass.data[51 + i] = (byte) i;
        }
        Host.menu(false);
        Host.tapRow(2);
        assertEquals("High scores", Interface.formCaption);
        Host.tapRow(0);
        Host.turn(1);
        assertEquals(17, BaseClass.gameState);
        assertTrue("bronze, silver and gold medals", Host.count(0xcd7f32) > 500 && Host.count(0xc0c0c0) > 500 && Host.count(0xffd700) > 500);
        Host.softKey(true);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(16, BaseClass.gameState);
        // The second table was not seeded, so no silver pixels are expected there.
        assertEquals(0, Host.count(0xc0c0c0));
    }

    @Test
    public void newScoresShiftTheLowerOnesDown() throws Exception {
        Host.takeOver();
        Game.mode = Game.MODE_CLASSIC;
        Game.score = new int[] {0, 0};
        int[] table = {5000, 3000, 1000, 900, 800};
        for (int i = 0; i < 5; i++) {
            BaseClass.saveIntToData(table[i], 31 + i * 4);
            BaseClass.data[51 + i] = (byte) (i % 3);
        }
        // The score to add is at offset 7, and its medal byte comes from data[6]. addScore returns
        // the zero-based row it took: here 1, just below 5000.
        BaseClass.data[6] = 2;
        BaseClass.saveIntToData(4000, 7);
        assertEquals(1, Game.addScore());
        int[] expected = {5000, 4000, 3000, 1000, 900};
        byte[] medals = {0, 2, 1, 2, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], BaseClass.getIntFromData(31 + i * 4));
            assertEquals(medals[i], BaseClass.data[51 + i]);
        }
        BaseClass.saveIntToData(850, 7);
        // 850 is below every remaining row, so addScore returns -1 and the bottom row keeps 900.
        assertEquals(-1, Game.addScore());
        assertEquals(900, BaseClass.getIntFromData(31 + 16));
    }
}
