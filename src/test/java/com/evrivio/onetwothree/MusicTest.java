/*
 * Checks the soundtrack player that the main activity keeps in its player field: the music check
 * box and its stored setting, the alternation of the two tracks, and how pause, resume and destroy
 * act on the player. Launch registers a 60 s duration for every media source, so looper time can
 * run a track to its end.
 */
package com.evrivio.onetwothree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.CheckBox;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test
    public void musicBoxTurnsTheSoundtrackOffAndOn() throws Exception {
        MainActivity activity = Launch.mainActivity();
        CheckBox music = activity.findViewById(R.id.main_is_music);
        // The player created at launch, since music is on by default.
        MediaPlayer first = player(activity);

        // Unchecking stores MUSIC as false in SHARED_PREFS, a file apart from the SHARE_PREFS that
        // holds the sizes and bests; it also releases the player to END and clears the field.
        music.performClick();
        assertFalse(musicSetting(activity));
        assertEquals(State.END, shadowOf(first).getState());
        assertNull(player(activity));

        // A fresh launch reads the stored setting: the box starts unchecked and no player is made.
        MainActivity next = Launch.mainActivity();
        assertFalse(((CheckBox) next.findViewById(R.id.main_is_music)).isChecked());
        assertNull(player(next));

        // Checking the first activity's box again creates a new player and starts it.
        music.performClick();
        assertTrue(musicSetting(activity));
        assertEquals(State.STARTED, shadowOf(player(activity)).getState());
    }

    @Test
    public void tracksTakeTurns() throws Exception {
        MainActivity activity = Launch.mainActivity();
        int[] expected = {R.raw.onetwothree_soundtrack_1, R.raw.onetwothree_soundtrack_2,
                R.raw.onetwothree_soundtrack_1};
        // Tracks go 1, 2, 1: each 61 s step passes the end of a 60 s track, and the next track
        // starts playing.
        for (int track : expected) {
            ShadowMediaPlayer playing = shadowOf(player(activity));
            assertEquals(track, playing.getSourceResId());
            assertEquals(State.STARTED, playing.getState());
            // Each track lasts a minute under the media info that Launch registers.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        }
    }

    @Test
    public void musicFollowsTheActivityLifecycle() throws Exception {
        ActivityController<? extends Activity> controller = Launch.fromLauncher();
        MediaPlayer player = player(controller.get());

        // Pausing pauses the player, resuming restarts the same one, and destroy releases it.
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(player).getState());
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(player).getState());
    }

    private static MediaPlayer player(Activity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    /**
     * A missing key reads as true, the same as music being on.
     */
    private static boolean musicSetting(Activity activity) {
        return activity.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).getBoolean("MUSIC", true);
    }
}
