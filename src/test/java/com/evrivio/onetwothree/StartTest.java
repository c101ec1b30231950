/*
 * Checks the main screen as the launcher starts it. The game view is a square sized from the
 * display width, and that side is stored for later use. It also checks the default texts, the
 * three board sizes, the music starting, the banner's look, and a stored 3 x 3 best shown at
 * startup.
 */
package com.evrivio.onetwothree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheMainScreen() throws Exception {
        MainActivity activity = Launch.mainActivity();

        // The side is 90% of the display width, truncated; a 320 px display gives 288, the side
        // GameTest works with.
        int side = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
        View gameView = activity.findViewById(R.id.main_view);
        assertEquals(side, gameView.getWidth());
        assertEquals(side, gameView.getHeight());
        // Stored as WIDTH in SHARE_PREFS, where GameTest reads the board side.
        assertEquals(side, activity.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE).getInt("WIDTH", 0));

        assertEquals("00:00:00", text(activity, R.id.main_chronometer));
        assertEquals("Best: ???", text(activity, R.id.main_highscore));
        assertEquals(View.GONE, activity.findViewById(R.id.main_new_highscore).getVisibility());
        Spinner sizes = activity.findViewById(R.id.main_size_list);
        // Three board sizes are offered, with 3 x 3 selected first.
        assertEquals(3, sizes.getCount());
        assertEquals("3 x 3", sizes.getSelectedItem().toString());
        assertEquals("Start", text(activity, R.id.main_start_button));
        assertEquals("Facebook", text(activity, R.id.main_facebook_button));
        assertEquals("Rate", text(activity, R.id.main_rate_button));

        assertTrue(((CheckBox) activity.findViewById(R.id.main_is_music)).isChecked());
        // Music is on by default, so the launch has already started the soundtrack.
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        View banner = activity.findViewById(R.id.main_ad_view);
        // loadAd gives the banner a light grey background and a 50 dp minimum height, so after
        // layout its height is above zero.
        assertEquals(Color.LTGRAY, ((ColorDrawable) banner.getBackground()).getColor());
        assertTrue(banner.getHeight() > 0);
    }

    @Test
    public void showsTheStoredBestForThreeByThree() throws Exception {
        // Written before launch so the activity finds it when it shows the best for the initial 3
        // x 3 size.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE)
                .edit().putString("HIGHSCORE_3", "00:01:02").commit();

        assertEquals("Best: 00:01:02", text(Launch.mainActivity(), R.id.main_highscore));
    }

    /**
     * Reads a TextView's text as a String for comparison.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
