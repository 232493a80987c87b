/*
 * Checks sound playback by recording each MediaPlayer that Robolectric creates, together with its
 * shadow. The tests then count players and inspect their data source, looping flag and state. Only
 * players made after listen is called are recorded. The third test calls BaseClass's queue methods
 * directly and moves soundTicker by hand.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Job 11: the numbered sounds through MediaPlayer, and the rules of the sound queue. */
@RunWith(Host.class)
public class SoundTest {
    /**
     * Filled in creation order by listen's callback, so index 0 is the first player made after
     * listen.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    final List<ShadowMediaPlayer> shadows = new ArrayList<>();

    void listen() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadows.add(shadow);
        });
    }

    /** From the main menu, starts a scoring match. */
    static void match() {
        Host.tapRow(0);
        Host.tapRow(1);
        Host.turn(1);
        assertEquals(5, BaseClass.gameState);
    }

    @Test
    public void soundOnPlaysTheLogoAndLoopsMusicUntilPaused() throws Exception {
        listen();
        ActivityController<MainActivity> controller = Host.takeOver();
        Host.tapRow(0);
        Host.turn(1);
        Host.tapRow(1);
        Host.turn(1);
        // With sound on, the logo tune is the only player so far, and it plays Sound.mid from the
        // app's file area.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(MainActivity.activity.getFileStreamPath("Sound.mid").getPath()), shadows.get(0).getDataSource());
        assertEquals(State.STARTED, shadows.get(0).getState());
        for (int i = 0; i < 3; i++) {
            Host.tap(400, 200);
            Host.turn(1);
        }
        match();
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isLooping());
        assertEquals(State.STARTED, shadows.get(players.size() - 1).getState());
        // Pausing the activity must release the looping music, which leaves its shadow in END.
        controller.pause();
        assertEquals(State.END, shadows.get(players.size() - 1).getState());
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        listen();
        Host.toMenu(false);
        match();
        Host.land(9500);
        assertEquals(0, players.size());
    }

    @Test
    public void theQueueRefusesRepeatsAndKeepsTenByPriority() throws Exception {
        Host.toMenu(true);
        // Clears anything the menu queued; listen is called after this so that only the players
        // below are counted.
        BaseClass.stopSounds();
        listen();
        // Repeats are refused within one tick, so the loop below steps soundTicker before each add
        // to keep the nine sound-0 requests apart.
        BaseClass.soundTicker = 1000;
        BaseClass.playSound(2);
        BaseClass.playSound(2);
        BaseClass.playTickSounds();
        assertEquals("a repeat in the same tick is refused", 1, players.size());
        for (int i = 0; i < 9; i++) {
            BaseClass.soundTicker++;
            BaseClass.addSound(0);
        }
        BaseClass.soundTicker++;
        // The first sound and nine more make ten held, so sound 1 is refused and only nine new
        // players appear, ten in all.
        BaseClass.addSound(1);
        BaseClass.playTickSounds();
        assertEquals("the lowest priority sound is refused when ten are queued", 10, players.size());
        // Sound 9 enters the full queue by pushing out the entry of sound 2, whose player is
        // ended.
        BaseClass.addSound(9);
        BaseClass.playTickSounds();
        assertEquals(11, players.size());
        assertEquals("it takes the place of the lowest", State.END, shadows.get(0).getState());
        // Setting data[0] to 1 turns sound off, so this request makes no player.
        BaseClass.data[0] = 1;
        BaseClass.soundTicker++;
        BaseClass.playSound(9);
        BaseClass.playTickSounds();
        assertEquals("nothing plays with sound off", 11, players.size());
    }
}
