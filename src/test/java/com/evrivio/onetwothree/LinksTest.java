/*
 * Launches the app and clicks the two link buttons. Each click must start a VIEW intent: one for
 * the studio page and one for the app's store listing.
 */
package com.evrivio.onetwothree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void linkButtonsOpenTheStudioPageAndTheStoreListing() throws Exception {
        MainActivity activity = Launch.mainActivity();

        activity.findViewById(R.id.main_facebook_button).performClick();
        // Robolectric records started activities instead of opening them, and
        // getNextStartedActivity takes them off in order.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/examplestudio", page.getDataString());

        activity.findViewById(R.id.main_rate_button).performClick();
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        // The listing uses the market scheme with the app's own package name.
        assertEquals("market://details?id=com.evrivio.onetwothree", listing.getDataString());
    }
}
