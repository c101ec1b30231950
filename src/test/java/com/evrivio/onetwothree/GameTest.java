/*
 * Drives the whole game under Robolectric. Each test launches the main activity and attaches a
 * FrameHolder as the game view's surface, so the view's drawing thread renders real frames to
 * bitmaps. The board is then read back from the numbers each frame draws as text. Taps go in
 * through dispatchTouchEvent, and slides are followed by waiting for frames. Main-looper time is
 * advanced with ShadowLooper to run the timer, the ad handling and the win handling. The random
 * fields in the activity and the view are replaced by reflection with fixed values, which picks
 * the ad branch or a known board. Best times are checked in SHARE_PREFS under HIGHSCORE_ plus the
 * board side.
 */
package com.evrivio.onetwothree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Kept so fasterWinReplacesTheBest can take the activity through destroy and then check the
     * released sounds.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private MainView view;
    private FrameHolder surface;
    private SharedPreferences prefs;
    /**
     * Board side in pixels, as the activity stored it under WIDTH at launch; the surface, the
     * touch points and the cell arithmetic all use it.
     */
    private int side;

    @Before
    public void setUp() throws Exception {
        controller = Launch.fromLauncher();
        activity = (MainActivity) controller.get();
        prefs = activity.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        side = prefs.getInt("WIDTH", 0);
        view = activity.findViewById(R.id.main_view);
        // Keeps the interstitial branch of Start out of the way unless a test asks for it.
        ReflectionHelpers.setField(activity, "random", returning(0));
        // The holder hands out square frames of this side, matching the size passed to
        // surfaceChanged.
        surface = new FrameHolder(side);
        // surfaceCreated starts the view's drawing thread, which surfaceRunsAndStopsTheThread
        // checks; surfaceChanged then gives the view its size.
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, PixelFormat.RGBA_8888, side, side);
    }

    @After
    public void tearDown() {
        // Stops the drawing thread so it does not keep posting frames after the test ends.
        view.surfaceDestroyed(surface);
    }

    @Test
    public void choosingASizeShowsItsBestAndStartBuildsThatBoard() throws Exception {
        // The key's suffix is the board side, so this is the stored 4 x 4 best; it is written
        // before the selection so the listener finds it.
        prefs.edit().putString("HIGHSCORE_4", "00:02:03").commit();
        Spinner sizes = activity.findViewById(R.id.main_size_list);

        // Item 1 is 4 x 4 and item 2 is 5 x 5, as the 24 tiles below show (25 cells less the empty
        // one); idling the main looper runs the selection listener.
        sizes.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Best: 00:02:03", text(R.id.main_highscore));

        sizes.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Best: ???", text(R.id.main_highscore));
        start();
        // nextFrame waits for two posts, so the frame it returns was drawn wholly after Start.
        assertEquals(24, FrameHolder.tiles(surface.nextFrame()).size());
        // 288 px hold five whole cells of 57 px; a tap in the 3 px left over keeps the board drawn.
        touchAt(side - 1, side - 1);
        // One frame is skipped so the board checked next is drawn well after the tap has been
        // handled.
        surface.nextFrame();
        assertEquals(24, FrameHolder.tiles(surface.nextFrame()).size());
    }

    @Test
    public void startShufflesByLegalMovesAndRunsTheTimer() throws Exception {
        start();
        // setUp leaves the view's own random alone, so this is a real shuffle of the 3 x 3 board.
        int[] cells = cells(surface.nextFrame());

        // Counts each number from 0 to 8 and records where the empty cell (0) is; every count must
        // be exactly one.
        int[] seen = new int[9];
        int empty = -1;
        for (int cell = 0; cell < 9; cell++) {
            seen[cells[cell]]++;
            if (cells[cell] == 0) empty = cell;
        }
        for (int number = 0; number < 9; number++) {
            assertEquals("tile " + number, 1, seen[number]);
        }
        // Each legal move swaps the empty cell with a neighbour: the permutation's parity follows
        // the empty cell's distance from the bottom-right corner.
        int inversions = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < 9; j++) {
                // The empty cell counts as 9, its place in the solved order, so inversions are
                // taken against the solved board.
                int a = cells[i] == 0 ? 9 : cells[i];
                int b = cells[j] == 0 ? 9 : cells[j];
                if (a > b) inversions++;
            }
        }
        // Worked on the known board {1,2,3,4,5,0,7,8,6}: with 0 as 9 there are 5 inversions (9
        // over 7, 8 and 6; 7 and 8 over 6), which is odd. Its empty cell at index 5 is one step
        // from the corner: (2-1+2-2)%2 = 1.
        assertEquals((2 - empty / 3 + 2 - empty % 3) % 2, inversions % 2);

        assertEquals("00:00:00", text(R.id.main_chronometer));
        // 3661 s is 1 h, 1 min and 1 s; the timer moves only as the main looper's clock is
        // advanced.
        ShadowLooper.idleMainLooper(3661, TimeUnit.SECONDS);
        assertEquals("01:01:01", text(R.id.main_chronometer));
    }

    @Test
    public void startShowsALoadedInterstitialInsteadOfAGame() throws Exception {
        // A random of 3 sends Start down the interstitial branch; the field read next holds the ad
        // that Start will show.
        ReflectionHelpers.setField(activity, "random", returning(3));
        InterstitialAd shown = ReflectionHelpers.getField(activity, "interstitial");

        activity.findViewById(R.id.main_start_button).performClick();
        // Showing the ad uses it up, and the activity puts a fresh, loaded ad in its field; no
        // board is drawn and the timer stays at zero.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(shown.isLoaded());
        InterstitialAd next = ReflectionHelpers.getField(activity, "interstitial");
        assertNotSame(shown, next);
        assertTrue(next.isLoaded());
        assertTrue(FrameHolder.tiles(surface.nextFrame()).isEmpty());
        assertEquals("00:00:00", text(R.id.main_chronometer));

        // With no interstitial ready the game starts all the same.
        next.show();
        start();
        assertEquals(8, FrameHolder.tiles(surface.nextFrame()).size());
    }

    @Test
    public void tapSlidesOnlyATileNextToTheEmptyCell() throws Exception {
        // On the known board the empty cell is at row 1, column 2, under tile 3 and right of tile
        // 5.
        startKnownBoard();
        int[] board = {1, 2, 3, 4, 5, 0, 7, 8, 6};
        assertBoard(board);

        // (0,0) is not next to the empty cell and (1,2) is the empty cell itself, so neither tap
        // moves anything.
        tap(0, 0);
        assertBoard(board);
        tap(1, 2);
        assertBoard(board);

        // Tile 3 slides down, over several frames.
        touch(0, 2);
        // With side 288 a cell is 96 px. Tile 3 at rest in row 0 has its baseline at 72, and 72 +
        // 24 = 96 leaves no remainder. A baseline part way down, say 100, gives 124 % 96 = 28.
        int cell = side / 3;
        boolean between = false;
        // At least one of these 25 frames must catch the tile off a cell boundary, and by the end
        // it rests in the cell below.
        for (int i = 0; i < 25; i++) {
            // At rest a number's baseline sits a quarter cell above its cell's bottom edge.
            between |= ((int) FrameHolder.tiles(surface.nextFrame()).get(3).y + cell / 4) % cell != 0;
        }
        assertTrue(between);
        assertBoard(new int[] {1, 2, 0, 4, 5, 3, 7, 8, 6});
        tap(1, 2); // up
        assertBoard(board);
        tap(1, 1); // right
        assertBoard(new int[] {1, 2, 3, 4, 0, 5, 7, 8, 6});
        tap(1, 2); // left
        assertBoard(board);
        // The board was never solved, so no best is stored.
        assertEquals("Best: ???", text(R.id.main_highscore));
    }

    @Test
    public void firstWinStopsTheTimerAndStoresTheBest() throws Exception {
        // No 3 x 3 best is stored before this win, so any time counts as a new best.
        winAfter(0);

        // The same string that the stopped timer shows is what gets stored.
        String time = text(R.id.main_chronometer);
        assertEquals(time, prefs.getString("HIGHSCORE_3", null));
        assertEquals("Best: " + time, text(R.id.main_highscore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_new_highscore).getVisibility());
        // A new best shows no blink animation; the slower-win test expects one.
        assertTrue(shadowOf((View) activity.findViewById(R.id.main_chronometer)).getAnimations().isEmpty());
        // Five more seconds of looper time leave the text unchanged, which shows the timer stopped
        // at the win.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(time, text(R.id.main_chronometer));
    }

    @Test
    public void slowerWinKeepsTheBestAndBlinksTheTimer() throws Exception {
        prefs.edit().putString("HIGHSCORE_3", "00:00:01").commit();
        // About 3.2 s of looper time pass between Start and the win (200 ms plus 3 s), slower than
        // the stored 1 s.
        winAfter(3);

        assertEquals("00:00:01", prefs.getString("HIGHSCORE_3", null));
        assertEquals("Best: 00:00:01", text(R.id.main_highscore));
        assertEquals(View.GONE, activity.findViewById(R.id.main_new_highscore).getVisibility());
        // The timer blinks instead of the new-best label showing.
        assertFalse(shadowOf((View) activity.findViewById(R.id.main_chronometer)).getAnimations().isEmpty());
    }

    @Test
    public void fasterWinReplacesTheBest() throws Exception {
        prefs.edit().putString("HIGHSCORE_3", "00:10:00").commit();
        // 3 s plus Start's 200 ms reads 00:00:03, which beats the stored ten minutes and replaces
        // the best.
        winAfter(3);

        assertEquals("00:00:03", prefs.getString("HIGHSCORE_3", null));
        assertEquals("Best: 00:00:03", text(R.id.main_highscore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_new_highscore).getVisibility());

        // Each win's sounds are released when the next win plays its own, the last ones at destroy.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MediaPlayer[] first = sounds();
        // A second win on a fresh known board plays new sounds.
        winAfter(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MediaPlayer[] last = sounds();
        // Destroy releases the second win's sounds, so all four players must end in State.END.
        controller.pause().stop().destroy();
        for (MediaPlayer sound : new MediaPlayer[] {first[0], first[1], last[0], last[1]}) {
            assertEquals(State.END, shadowOf(sound).getState());
        }
    }

    @Test
    public void surfaceRunsAndStopsTheThread() throws Exception {
        // The thread that surfaceCreated started in setUp.
        Thread thread = view.getThread();
        assertTrue(thread.isAlive());
        surface.nextFrame();
        // After a frame, the background read by reflection has the square surface's size.
        Bitmap background = ReflectionHelpers.getField(view, "mBackgroundImage");
        assertEquals(side, background.getWidth());
        assertEquals(side, background.getHeight());

        // The thread is already dead when surfaceDestroyed returns, as the next line checks at
        // once.
        view.surfaceDestroyed(surface);
        assertFalse(thread.isAlive());
        // No frame is posted in the 50 ms that follow, so nothing draws into the holder any more.
        int posted = surface.posted();
        Thread.sleep(50);
        assertEquals(posted, surface.posted());
    }

    private void start() {
        activity.findViewById(R.id.main_start_button).performClick();
        // Taps in a game's first 100 ms are dropped.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** With a random that always gives 0, a 3 x 3 board is one move from solved. */
    private void startKnownBoard() {
        // Only the view's random is fixed here; setUp already fixed the activity's to 0.
        ReflectionHelpers.setField(view, "random", returning(0));
        start();
    }

    /** Slides tile 6 home on the known board after the given seconds, and hands on the win. */
    private void winAfter(int seconds) throws InterruptedException {
        startKnownBoard();
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // Tile 6 in the bottom-right cell slides up into the empty cell above it, which solves the
        // board.
        tap(2, 2);
        assertBoard(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 0});
        // Idles the main looper so the win's effects, which the callers check, have run.
        ShadowLooper.idleMainLooper();
    }

    private void tap(int row, int col) throws InterruptedException {
        touch(row, col);
        // A slide takes about 15 frames.
        for (int i = 0; i < 25; i++) {
            // Each nextFrame waits for two posts, so 25 calls outlast a slide with frames to
            // spare.
            surface.nextFrame();
        }
    }

    private void touch(int row, int col) {
        // Aims at the cell's centre: with side 288, row 0 column 2 gives x = 240 and y = 48.
        touchAt((col + 0.5f) * side / 3, (row + 0.5f) * side / 3);
    }

    private void touchAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void assertBoard(int[] expected) throws InterruptedException {
        // Comparing the arrays as strings makes a failure show both boards whole.
        assertEquals(Arrays.toString(expected),
                Arrays.toString(cells(surface.nextFrame())));
    }

    /** The number drawn in each cell of a 3 x 3 board, row by row, 0 for the empty one. */
    private int[] cells(Canvas frame) {
        int cell = side / 3;
        int[] cells = new int[9];
        for (Map.Entry<Integer, ShadowCanvas.TextHistoryEvent> tile : FrameHolder.tiles(frame).entrySet()) {
            // At rest a baseline sits a quarter cell above its cell's bottom, so dividing by the
            // cell size gives that cell's row; this holds only between slides.
            int row = (int) (tile.getValue().y / cell);
            int col = (int) (tile.getValue().x / cell);
            // A cell with no drawn number keeps 0, which marks the empty cell.
            cells[row * 3 + col] = tile.getKey();
        }
        return cells;
    }

    private MediaPlayer[] sounds() {
        // The two players the activity keeps for a win and for a new best, read by reflection.
        return new MediaPlayer[] {ReflectionHelpers.getField(activity, "gameWonPlayer"),
                ReflectionHelpers.getField(activity, "highscorePlayer")};
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Random returning(int value) {
        // Only nextInt(bound) is overridden, so any other Random call still gives random values.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        };
    }
}
