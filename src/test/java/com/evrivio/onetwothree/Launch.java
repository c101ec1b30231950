package com.evrivio.onetwothree;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as the launcher does, with the host's part that Robolectric leaves out. */
final class Launch {

    private Launch() {
    }

    /** Resolves the launcher intent, then builds and sets up the activity that it names. */
    static ActivityController<? extends Activity> fromLauncher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // MediaPlayer.create gives null under Robolectric until media info is registered.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is whatever the manifest's launcher entry names.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, intent).setup();
        // The window manager makes the window visible on a device, which lets the timer tick.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs what setup and the visibility change queued, so the screen is ready on return.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static MainActivity mainActivity() throws ClassNotFoundException {
        // Throws ClassCastException if the launcher names another activity.
        return (MainActivity) fromLauncher().get();
    }
}
