package com.evrivio.onetwothree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;

import java.text.DecimalFormat;
import java.util.Random;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

    class MainThread extends Thread {

        private boolean mRun = false;
        private SurfaceHolder mSurfaceHolder;
        private long mLastTime;
        private Handler mHandler;

        MainThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            mSurfaceHolder = surfaceHolder;
            mHandler = handler;
        }

        /**
         * Restores game state from the indicated Bundle. Currently nothing is restored.
         *
         * @param savedState Bundle containing the game state
         */
        public void restoreState(Bundle savedState) {
            if (savedState != null) {
                synchronized (mSurfaceHolder) {
                }
            }
        }

        /**
         * Dumps game state to the provided Bundle. Currently nothing is saved.
         *
         * @param outState Bundle to receive this view's state
         */
        public void saveState(Bundle outState) {
            if (outState != null) {
                synchronized (mSurfaceHolder) {
                }
            }
        }

        /**
         * Resets all game flags, builds a solved board and then shuffles it. Relies on gameSize
         * being set before the call and on mContext being a MainActivity.
         */
        public void startGame() {
            gameRunning = false;
            gameOver = false;
            gameTileMoving = false;
            eventX = -1;
            eventY = -1;
            // Board width in pixels as stored by the activity; it is 0 if the key was never
            // written.
            mapWidth = mContext.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE).getInt("WIDTH", 0);

            // Reset the "New Highscore" layout
            ((MainActivity) mContext).findViewById(R.id.main_new_highscore).setVisibility(View.GONE);

            // Create and populate random game board with empty space at
            // last_row, last col
            board = new Tile[gameSize][gameSize];
            // Fills cells row-major with 1 .. n*n-1, leaving the bottom-right cell empty, e.g. on
            // 3x3 cell 5 is row 1, column 2 and holds tile 6.
            for (int i = 0; i < (gameSize * gameSize) - 1; i++) {
                board[i / gameSize][i % gameSize] = new Tile(i + 1, i / gameSize, i % gameSize);
            }
            // r and c always track the empty cell during the shuffle.
            int r = gameSize - 1;
            int c = gameSize - 1;
            // The board is shuffled by sliding a random neighbour into the empty cell n^4 times
            // (81 for 3x3). Only legal moves are made, so the result is always solvable.
            for (int j = 0; j < (int) (Math.pow(gameSize, 4)); j++) {
                // The branches pick which neighbours exist: the empty cell is in the middle, on an
                // edge or in a corner, and only in-bounds neighbours are offered to
                // random.nextInt.
                if ((r > 0) && (r < (gameSize - 1))) {
                    if ((c > 0) && (c < (gameSize - 1))) {
                        // can move r+, r-, c+, c-
                        switch (random.nextInt(4)) {
                            case 0:
                                // move tile from r-1,c to r,c, and r++
                                board[r][c] = board[r - 1][c];
                                board[r - 1][c] = null;
                                board[r][c].row++;
                                r--;
                                break;
                            case 1:
                                // move tile from r+1,c to r,c, and r--
                                board[r][c] = board[r + 1][c];
                                board[r + 1][c] = null;
                                board[r][c].row--;
                                r++;
                                break;
                            case 2:
                                // move tile from r,c-1 to r,c, and c++
                                board[r][c] = board[r][c - 1];
                                board[r][c - 1] = null;
                                board[r][c].col++;
                                c--;
                                break;
                            case 3:
                                // move tile from r,c+1 to r,c, and c--
                                board[r][c] = board[r][c + 1];
                                board[r][c + 1] = null;
                                board[r][c].col--;
                                c++;
                                break;
                        }
                    } else if (c > 0) {
                        // can move r+, r-, c+
                        switch (random.nextInt(3)) {
                            case 0:
                                // move tile from r-1,c to r,c, and r++
                                board[r][c] = board[r - 1][c];
                                board[r - 1][c] = null;
                                board[r][c].row++;
                                r--;
                                break;
                            case 1:
                                // move tile from r+1,c to r,c, and r--
                                board[r][c] = board[r + 1][c];
                                board[r + 1][c] = null;
                                board[r][c].row--;
                                r++;
                                break;
                            case 2:
                                // move tile from r,c-1 to r,c, and c++
                                board[r][c] = board[r][c - 1];
                                board[r][c - 1] = null;
                                board[r][c].col++;
                                c--;
                                break;
                        }
                    } else {
                        if (c < (gameSize - 1)) {
                            // can move r+, r-, c-
                            switch (random.nextInt(3)) {
                                case 0:
                                    // move tile from r-1,c to r,c, and r++
                                    board[r][c] = board[r - 1][c];
                                    board[r - 1][c] = null;
                                    board[r][c].row++;
                                    r--;
                                    break;
                                case 1:
                                    // move tile from r+1,c to r,c, and r--
                                    board[r][c] = board[r + 1][c];
                                    board[r + 1][c] = null;
                                    board[r][c].row--;
                                    r++;
                                    break;
                                case 2:
                                    // move tile from r,c+1 to r,c, and c--
                                    board[r][c] = board[r][c + 1];
                                    board[r][c + 1] = null;
                                    board[r][c].col--;
                                    c++;
                                    break;
                            }
                        }
                    }
                } else {
                    if (r > 0) {
                        if ((c > 0) && (c < (gameSize - 1))) {
                            // can move r+, c+, c-
                            switch (random.nextInt(3)) {
                                case 0:
                                    // move tile from r-1,c to r,c, and r++
                                    board[r][c] = board[r - 1][c];
                                    board[r - 1][c] = null;
                                    board[r][c].row++;
                                    r--;
                                    break;
                                case 1:
                                    // move tile from r,c-1 to r,c, and c++
                                    board[r][c] = board[r][c - 1];
                                    board[r][c - 1] = null;
                                    board[r][c].col++;
                                    c--;
                                    break;
                                case 2:
                                    // move tile from r,c+1 to r,c, and c--
                                    board[r][c] = board[r][c + 1];
                                    board[r][c + 1] = null;
                                    board[r][c].col--;
                                    c++;
                                    break;
                            }
                        } else {
                            if (c > 0) {
                                // can move r+, c+
                                switch (random.nextInt(2)) {
                                    case 0:
                                        // move tile from r-1,c to r,c, and r++
                                        board[r][c] = board[r - 1][c];
                                        board[r - 1][c] = null;
                                        board[r][c].row++;
                                        r--;
                                        break;
                                    case 1:
                                        // move tile from r,c-1 to r,c, and c++
                                        board[r][c] = board[r][c - 1];
                                        board[r][c - 1] = null;
                                        board[r][c].col++;
                                        c--;
                                        break;
                                }
                            } else {
                                if (c < (gameSize - 1)) {
                                    // can move r+, c-
                                    switch (random.nextInt(2)) {
                                        case 0:
                                            // move tile from r-1,c to r,c, and r++
                                            board[r][c] = board[r - 1][c];
                                            board[r - 1][c] = null;
                                            board[r][c].row++;
                                            r--;
                                            break;
                                        case 1:
                                            // move tile from r,c+1 to r,c, and c--
                                            board[r][c] = board[r][c + 1];
                                            board[r][c + 1] = null;
                                            board[r][c].col--;
                                            c++;
                                            break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (r < (gameSize - 1)) {
                            if ((c > 0) && (c < (gameSize - 1))) {
                                // can move r-, c+, c-
                                switch (random.nextInt(3)) {
                                    case 0:
                                        // move tile from r+1,c to r,c, and r--
                                        board[r][c] = board[r + 1][c];
                                        board[r + 1][c] = null;
                                        board[r][c].row--;
                                        r++;
                                        break;
                                    case 1:
                                        // move tile from r,c-1 to r,c, and c++
                                        board[r][c] = board[r][c - 1];
                                        board[r][c - 1] = null;
                                        board[r][c].col++;
                                        c--;
                                        break;
                                    case 2:
                                        // move tile from r,c+1 to r,c, and c--
                                        board[r][c] = board[r][c + 1];
                                        board[r][c + 1] = null;
                                        board[r][c].col--;
                                        c++;
                                        break;
                                }
                            } else {
                                if (c > 0) {
                                    // can move r-, c+
                                    switch (random.nextInt(2)) {
                                        case 0:
                                            // move tile from r+1,c to r,c, and r--
                                            board[r][c] = board[r + 1][c];
                                            board[r + 1][c] = null;
                                            board[r][c].row--;
                                            r++;
                                            break;
                                        case 1:
                                            // move tile from r,c-1 to r,c, and c++
                                            board[r][c] = board[r][c - 1];
                                            board[r][c - 1] = null;
                                            board[r][c].col++;
                                            c--;
                                            break;
                                    }
                                } else {
                                    if (c < (gameSize - 1)) {
                                        // can move r-, c-
                                        switch (random.nextInt(2)) {
                                            case 0:
                                                // move tile from r+1,c to r,c, and r--
                                                board[r][c] = board[r + 1][c];
                                                board[r + 1][c] = null;
                                                board[r][c].row--;
                                                r++;
                                                break;
                                            case 1:
                                                // move tile from r,c+1 to r,c, and c--
                                                board[r][c] = board[r][c + 1];
                                                board[r][c + 1] = null;
                                                board[r][c].col--;
                                                c++;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set only after the shuffle so updatePhysics and doDraw never see a half-shuffled
            // board.
            gameRunning = true;

            // Start the chronometer
            chrono = ((MainActivity) mContext).findViewById(R.id.main_chronometer);
            // Each tick formats elapsed time and stores it in scoreTime, which the win handler
            // later saves as the score.
            chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer cArg) {
                    long time = SystemClock.elapsedRealtime() - cArg.getBase();
                    cArg.setText(updateText(time));
                    scoreTime = (String) cArg.getText();
                }
            });
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.start();
            // Ignore taps for the first 100 ms of a game.
            mLastTime = System.currentTimeMillis() + 100L;

            // Read highscoreTime
            highscoreTime = mContext.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE)
                    .getString("HIGHSCORE_" + gameSize, "???");
        }

        /**
         * Formats milliseconds as HH:MM:SS, e.g. 3723000 ms gives 01:02:03. The fixed zero-padded
         * width lets stored scores be compared as strings.
         */
        private String updateText(long time) {
            // Format time and set chrono text
            String text = "";

            DecimalFormat df = new DecimalFormat("00");
            int hours = (int) (time / (1000 * 60 * 60));
            int minutes = (int) ((time % (1000 * 60 * 60)) / 60000);
            int seconds = (int) ((time % (1000 * 60 * 60) % 60000) / 1000);

            text = text + df.format(hours) + ":";
            text = text + df.format(minutes) + ":";
            text = text + df.format(seconds);

            return text;
        }

        @Override
        public void run() {
            // Render loop: each pass locks the canvas, updates, draws and posts the frame until
            // setRunning(false).
            while (mRun) {
                Canvas c = null;
                try {
                    c = mSurfaceHolder.lockCanvas(null);
                    // Holding the holder monitor keeps setSurfaceSize from swapping the background
                    // bitmap mid-draw.
                    synchronized (mSurfaceHolder) {
                        updatePhysics();
                        doDraw(c);
                        // An empty message is sent every frame; the handler ignores it unless it
                        // carries SCORE.
                        mainThread.mHandler.sendMessage(mainThread.mHandler.obtainMessage());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception in run() method", e);
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        // Posted only if the lock succeeded; lockCanvas returns null when the
                        // surface is not ready.
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /**
         * Used to signal the thread whether it should be running or not.
         * Passing true allows the thread to run; passing false will shut it
         * down if it's already running. Calling start() after this was most
         * recently called with false will result in an immediate shutdown.
         *
         * @param b true to run, false to shut down
         */
        public void setRunning(boolean b) {
            // Read by run() at the top of each loop pass, so shutdown takes effect after the
            // current frame.
            mRun = b;
        }

        /**
         * Called with the canvas locked and the holder monitor held; the background is always
         * drawn so the surface never shows a stale frame, and tiles only while a game is running
         * or just won.
         */
        private void doDraw(Canvas canvas) {
            canvas.drawBitmap(mBackgroundImage, 0, 0, null);
            if (!(gameRunning || gameOver)) return;
            if (board != null) { // board is null until a game has been started
                for (int i = 0; i < gameSize; i++) {
                    for (int j = 0; j < gameSize; j++) {
                        if (board[i][j] != null) {
                            board[i][j].draw(canvas);
                        }
                    }
                }
            }
        }

        /**
         * Consumes at most one tap per frame and only while no tile is animating, so the board
         * array and the drawn positions can never differ by more than one move.
         */
        private void updatePhysics() {
            if (gameRunning) {
                long now = System.currentTimeMillis();
                // mLastTime is set 100 ms ahead when a game starts, so taps in that first window
                // are dropped.
                if (mLastTime > now) return;
                // eventX is -1 when no tap is pending; a tap exactly at x = 0 is also treated as
                // none.
                if ((eventX > 0) && (!gameTileMoving)) {
                    // Find tile that was clicked
                    int width = mapWidth / gameSize;
                    // The cells are rounded down to whole pixels, so a tap in the few pixels past
                    // the last cell counts for the last row or column.
                    int eventC = Math.min((int) (eventX / width), gameSize - 1);
                    int eventR = Math.min((int) (eventY / width), gameSize - 1);
                    // Is the clicked tile next to the white space? If so, then move it.
                    if (board[eventR][eventC] != null) {
                        // Neighbours are checked down, up, right, left; only one can be empty, so
                        // the order only decides which bounds check runs first.
                        if ((eventR < (gameSize - 1)) && (board[eventR + 1][eventC] == null)) {
                            gameTileMoving = true;
                            // Move tile down
                            board[eventR + 1][eventC] = board[eventR][eventC];
                            board[eventR + 1][eventC].row = eventR + 1;
                            board[eventR + 1][eventC].col = eventC;
                            board[eventR + 1][eventC].isMovingDown = true;
                            board[eventR + 1][eventC].deltaY = -width;
                            board[eventR][eventC] = null;
                        } else if ((eventR > 0) && (board[eventR - 1][eventC] == null)) {
                            gameTileMoving = true;
                            // Move tile up
                            board[eventR - 1][eventC] = board[eventR][eventC];
                            board[eventR - 1][eventC].row = eventR - 1;
                            board[eventR - 1][eventC].col = eventC;
                            board[eventR - 1][eventC].isMovingUp = true;
                            board[eventR - 1][eventC].deltaY = width;
                            board[eventR][eventC] = null;
                        } else if ((eventC < (gameSize - 1)) && (board[eventR][eventC + 1] == null)) {
                            gameTileMoving = true;
                            // Move tile right
                            board[eventR][eventC + 1] = board[eventR][eventC];
                            board[eventR][eventC + 1].row = eventR;
                            board[eventR][eventC + 1].col = eventC + 1;
                            board[eventR][eventC + 1].isMovingRight = true;
                            board[eventR][eventC + 1].deltaX = -width;
                            board[eventR][eventC] = null;
                        } else if ((eventC > 0) && (board[eventR][eventC - 1] == null)) {
                            gameTileMoving = true;
                            // Move tile left
                            board[eventR][eventC - 1] = board[eventR][eventC];
                            board[eventR][eventC - 1].row = eventR;
                            board[eventR][eventC - 1].col = eventC - 1;
                            board[eventR][eventC - 1].isMovingLeft = true;
                            board[eventR][eventC - 1].deltaX = width;
                            board[eventR][eventC] = null;
                        }
                    }
                }
                // Cleared even when the tap hit nothing movable, so a stale tap never fires later.
                eventX = -1;
                eventY = -1;
            } else if (gameOver) {
                // Post a message and show congrats dialog on game won
                Message msg = mainThread.mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("SCORE", true);
                msg.setData(b);
                mainThread.mHandler.sendMessage(msg);
            }
        }

        /* Callback invoked when the surface dimensions change. */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                // don't forget to resize the background image
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, width, height, true);
            }
        }
    }

    /**
     * One numbered piece of the puzzle. row and col are its board cell; deltaX and deltaY are a
     * pixel offset from that cell used only for the slide animation.
     */
    class Tile {
        private int number;
        private int row;
        private int col;
        private int deltaX;
        private int deltaY;

        private boolean isMovingUp;
        private boolean isMovingDown;
        private boolean isMovingLeft;
        private boolean isMovingRight;

        Tile(int number, int row, int col) {
            this.number = number;
            this.row = row;
            this.col = col;
        }

        /**
         * Also advances the slide animation, so each call moves a sliding tile one step closer to
         * its cell.
         */
        void draw(Canvas canvas) {
            // Draw the original image on top to show the movement
            Rect src = new Rect(0, 0, mTileBackground.getWidth(), mTileBackground.getHeight());
            int width = mapWidth / gameSize;
            // Only upward and leftward moves check for a win: the solved board has the empty cell
            // at the bottom-right, and only a tile leaving that corner (up or left) can complete
            // it.
            if (isMovingUp) {
                if (deltaY <= 0) {
                    deltaY = 0;
                    isMovingUp = false;
                    gameTileMoving = false;
                    checkGameWon();
                } else {
                    // The offset starts at one full cell and shrinks by width / 15 per frame, e.g.
                    // 300 px in steps of 20, so a slide takes about 15 frames; the sign test
                    // clamps any remainder to zero.
                    deltaY -= width / 15;
                }
            }
            if (isMovingDown) {
                if (deltaY >= 0) {
                    deltaY = 0;
                    isMovingDown = false;
                    gameTileMoving = false;
                } else {
                    deltaY += width / 15;
                }
            }
            if (isMovingLeft) {
                if (deltaX <= 0) {
                    deltaX = 0;
                    isMovingLeft = false;
                    gameTileMoving = false;
                    checkGameWon();
                } else {
                    deltaX -= width / 15;
                }
            }
            if (isMovingRight) {
                if (deltaX >= 0) {
                    deltaX = 0;
                    isMovingRight = false;
                    gameTileMoving = false;
                } else {
                    deltaX += width / 15;
                }
            }
            // Destination is the tile's cell shifted by the current animation offset, scaled to
            // one cell.
            Rect dst = new Rect((col * width) + deltaX, (row * width) + deltaY, (col * width) + deltaX + width,
                    (row * width) + deltaY + width);
            canvas.drawBitmap(mTileBackground, src, dst, null);
            // Draw the text
            mLinePaint.setTextSize((width / 2));
            String numStr = String.valueOf(number);
            // One-digit numbers are pushed further right (width / 3) than two-digit ones (width /
            // 4) to roughly center them; the baseline sits a quarter cell above the cell's bottom
            // edge.
            canvas.drawText(numStr, ((col * width) + deltaX
                    + ((number < 10) ? (width / 3) : (width / 4))),
                    ((row + 1) * width + deltaY - (width / 4)), mLinePaint);
        }
    }

    // Main view thread
    private MainThread mainThread;

    private static final String TAG = "MainView";

    private boolean gameRunning = false;
    private boolean gameOver = false;
    private boolean gameRecordSaved = false;

    private Tile[][] board;
    private boolean gameTileMoving = false;
    private Random random = new Random();

    private Chronometer chrono;
    private Paint mLinePaint;
    private String scoreTime;
    private String highscoreTime;

    private int gameSize = 3;
    private int mapWidth;
    private Context mContext;

    private float eventX = -1;
    private float eventY = -1;

    // Background
    private Bitmap mBackgroundImage;
    private Bitmap mTileBackground;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Register for surface callbacks
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mContext = context;

        // Get the bitmaps
        Resources res = context.getResources();
        mBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.background);
        mTileBackground = BitmapFactory.decodeResource(res, R.drawable.tile_background);

        // Initialize paint object for drawing the tile numbers
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setPathEffect(null);
        mLinePaint.setARGB(255, 255, 255, 255);

        // Read highscoreTime
        highscoreTime = context.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE)
                .getString("HIGHSCORE_" + gameSize, "???");
    }

    /**
     * Fetches the animation thread corresponding to this view.
     *
     * @return the animation thread
     */
    public MainThread getThread() {
        return mainThread;
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be used.
     */
    @Override
    @SuppressLint("HandlerLeak")
    public void surfaceCreated(SurfaceHolder holder) {
        // Create a handler to receive messages from the thread running the game
        mainThread = new MainThread(holder, mContext, new Handler() {
            @Override
            public void handleMessage(Message m) {
                // If the game is ended and high score beaten,
                // record it and call MainActivity.doNewHighscore()
                if (m.getData().getBoolean("SCORE", false)) {
                    // gameOver makes updatePhysics post SCORE on every frame, so this flag limits
                    // saving and the dialog to the first one.
                    if (!gameRecordSaved) {
                        // Read the stored highscore
                        String storedHighscore = mContext
                                .getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE)
                                .getString("HIGHSCORE_" + gameSize, "???");

                        // "???" marks no stored score. Times are zero-padded HH:MM:SS, so a
                        // greater string means a slower time, e.g. "00:01:10" > "00:00:59".
                        if ("???".equals(storedHighscore)
                                || storedHighscore.compareTo(scoreTime) > 0) {
                            mContext.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("HIGHSCORE_" + gameSize, scoreTime)
                                    .commit();

                            highscoreTime = scoreTime;

                            // Setup happy dialog layout to show new high score
                            ((MainActivity) mContext).doNewHighscore(true);

                        } else {
                            // Show the dialog without a new high score
                            ((MainActivity) mContext).doNewHighscore(false);
                        }
                        ((MainActivity) mContext).setHighscore(highscoreTime);

                        gameRecordSaved = true;
                    }
                }
            }
        });
        mainThread.setRunning(true);
        mainThread.start();
        // Delays input in the loop that just started; startGame sets the same delay for each new
        // game.
        mainThread.mLastTime = System.currentTimeMillis() + 100;
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer be touched. WARNING:
     * after this method returns, the Surface/Canvas must never be touched again!
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else it might touch the
        // Surface after we return and explode
        boolean retry = true;
        // Stop the loop first, then block until the thread has exited so it never touches the
        // surface after this method returns. An interrupted join is retried.
        mainThread.setRunning(false);
        while (retry) {
            try {
                mainThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Rescales the background to the new surface size under the holder lock.
        mainThread.setSurfaceSize(width, height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the lift position is recorded; it waits in eventX/eventY until the render thread
        // reads it. Returning true keeps the gesture's later events, including ACTION_UP, coming
        // to this view.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                // Under the holder lock that the render thread holds while it reads and clears the
                // tap, so it never reads half a tap or clears one that came after its read.
                synchronized (getHolder()) {
                    eventX = ev.getX();
                    eventY = ev.getY();
                }
                break;
        }
        return true;
    }

    /**
     * Stops the current game and timer but keeps the old board; startGame must be called to build
     * a board of the new size.
     */
    public void setGameSize(int newGameSize) {
        gameSize = newGameSize;
        gameRunning = false;
        if (chrono != null) chrono.stop();
        gameOver = false;
        gameTileMoving = false;

        // Reset the "New Highscore" layout
        ((MainActivity) mContext).findViewById(R.id.main_new_highscore).setVisibility(View.GONE);
    }

    // Check for end of game
    public void checkGameWon() {
        // Won when cells 0 .. n*n-2 in row-major order hold tiles 1 .. n*n-1, which leaves the
        // empty cell at the bottom-right.
        for (int i = 0; i < (gameSize * gameSize) - 1; i++) {
            if ((board[i / gameSize][i % gameSize] == null)
                    || ((board[i / gameSize][i % gameSize] != null)
                            && (board[i / gameSize][i % gameSize].number != (i + 1)))) return;
        }
        // Set game over to show the happy dialog
        gameRunning = false;
        // Clearing gameRecordSaved lets the handler record this win once.
        gameOver = true;
        gameRecordSaved = false;
        chrono.stop();
    }
}
