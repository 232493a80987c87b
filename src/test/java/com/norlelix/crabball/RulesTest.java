/*
 * Checks single rules of the game through Game and BaseClass statics. These are: which side scores
 * and serves after a landing, the limit of three touches, the game-over scores for each mode, the
 * fixed-point arcsine, and the Play menu without Bluetooth.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The rules the jobs rest on: points, touches, game over and the menus a phone gets. */
@RunWith(Host.class)
public class RulesTest {
    static void scoringMatch() throws Exception {
        Host.toMenu(false);
        Host.tapRow(0);
        Host.tapRow(1);
        Host.turn(1);
    }

    @Test
    public void theBallOnTheGroundGivesThePointToTheOtherSideWhoServes() throws Exception {
        scoringMatch();
        // A landing at x 2000 gives side 1 the point, and the next serve starts at three quarters
        // of the court width. A landing at 8000 does the reverse, serving from one quarter.
        Host.land(2000);
        assertEquals(1, Game.score[1]);
        assertEquals(3 * Game.GAME_W / 4, Game.ballX);
        Host.land(8000);
        assertEquals(1, Game.score[0]);
        assertEquals(Game.GAME_W / 4, Game.ballX);
    }

    @Test
    public void aFourthTouchInARowLosesThePoint() throws Exception {
        scoringMatch();
        // The player's crab has already touched the ball three times. The ball is dropped onto it
        // from just above, so the next turns add a fourth touch, which gives side 0 the point.
        Game.countHits = 3;
        Game.ballX = Game.crabs[1][0];
        Game.ballY = Game.crabs[1][1] + Game.CRAB_H / 2 + Game.BALL_R + 100;
        Game.speedX = 0;
        Game.speedY = -3000;
        Host.turn(4, 30);
        assertEquals(4, Game.countHits);
        Host.turn(20, 120);
        assertEquals(1, Game.score[0]);
        assertEquals(0, Game.score[1]);
    }

    @Test
    public void gameOverComesAtSixLostInScoringAndElevenInMatches() throws Exception {
        Host.takeOver();
        Game.mode = Game.MODE_SINGLE;
        // In single mode the game ends when score[0] reaches 6, whatever score[1] is. In classic
        // mode it ends when either side reaches 11.
        Game.score = new int[] {5, 20};
        assertFalse(Game.gameOver());
        Game.score[0] = 6;
        assertTrue(Game.gameOver());
        Game.mode = Game.MODE_CLASSIC;
        Game.score = new int[] {10, 10};
        assertFalse(Game.gameOver());
        Game.score[1] = 11;
        assertTrue(Game.gameOver());
        Game.score = new int[] {11, 3};
        assertTrue(Game.gameOver());
    }

    @Test
    public void arcSinInvertsSinUpToAQuarterTurn() {
        // Values are scaled so that 256 stands for 1. arcSin(256) is within 1 of PI/2, and sin
        // undoes arcSin exactly for -256 and 128.
        assertEquals(BaseClass.PI / 2, BaseClass.arcSin(256), 1);
        assertEquals(-256, BaseClass.sin(BaseClass.arcSin(-256)));
        assertEquals(128, BaseClass.sin(BaseClass.arcSin(128)));
    }

    @Test
    public void withoutAnAdapterThePlayMenuHasNoBluetooth() throws Exception {
        // With the shadow adapter reporting no Bluetooth, the Play menu drops its third entry.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.toMenu(false);
        Host.tapRow(0);
        assertArrayEquals(new String[] {"Classic", "Scoring"}, Interface.curMenu);
    }
}
