/*
 * Main screen of a tile game: it sizes the square game view, runs a size spinner that switches the
 * game and shows that size's stored best time, and plays background music, win sounds and ads.
 * Music is a chain in which each finished track starts the next through onCompletion, and a
 * checkbox can stop it. The game view calls back into setScore, setHighscore and doNewHighscore.
 * The player fields are released when the activity is destroyed, and saved state passes to the
 * game view's thread when that thread exists.
 */
package com.evrivio.onetwothree;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class MainActivity extends Activity implements OnCompletionListener {

	/**
	 * Game surface found in onCreate; its thread runs the game and holds the state that is saved
	 * and restored.
	 */
	private MainView gameView;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Background music player; it is null while music is off, so every lifecycle use checks for
	 * null first.
	 */
	private MediaPlayer player; 
	private MediaPlayer gameWonPlayer;
	private MediaPlayer highscorePlayer;
	
	/**
	 * Resource ids of the soundtrack, played in order and wrapped by currentTrack.
	 */
	private int[] tracks;
	private int currentTrack;
	private Random random = new Random();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		gameView = findViewById(R.id.main_view);
		// The view is made square at 90% of the screen width, e.g. 1080 px gives 972 px, and that
		// size is stored under WIDTH.
		int widthHeight = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);

		gameView.getLayoutParams().width = widthHeight;
		gameView.getLayoutParams().height = widthHeight;
		gameView.requestLayout();
		
		getSharedPreferences("SHARE_PREFS", MODE_PRIVATE)
			.edit().putInt("WIDTH", widthHeight).commit();

		final Button startGameButton = findViewById(R.id.main_start_button);
		startGameButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// nextInt(6) returns 0 to 5 and only 3 matches, so about one press in six tries
				// the interstitial. When it is shown, the game is not started here, and a new ad
				// is requested into the field.
				if (random.nextInt(6) == 3) {
					
					if (interstitial.isLoaded()) {
						interstitial.show();
						loadInterstitial();
					
					} else {
						gameView.getThread().startGame();
					}

				} else {
					gameView.getThread().startGame();
				}
			}
		});

		Spinner gameSize = findViewById(R.id.main_size_list);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.game_size_array,
						R.layout.main_spinner_item);
		adapter.setDropDownViewResource(R.layout.main_spinner_item);
		gameSize.setAdapter(adapter);
		gameSize.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Spinner positions map to sizes starting at 3: position 0 gives size 3 and key
				// HIGHSCORE_3, which matches the default loaded below.
				int newGameSize = pos + 3;
				gameView.setGameSize(newGameSize);
				String highscore = getSharedPreferences("SHARE_PREFS", MODE_PRIVATE)
						.getString("HIGHSCORE_" + newGameSize, "???");

				setHighscore(highscore);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// NO-OP
			}

		});
		
		// Shows the size-3 best time before any spinner selection, with "???" when no time is
		// stored.
		String highscore = getSharedPreferences("SHARE_PREFS", MODE_PRIVATE)
				.getString("HIGHSCORE_3", "???");
		
		setScore("00:00:00");
		setHighscore(highscore);
		
		boolean isMusicOn =  getSharedPreferences("SHARED_PREFS", MODE_PRIVATE)
				.getBoolean("MUSIC", true); // Default is "on"
		((CheckBox) findViewById(R.id.main_is_music)).setChecked(isMusicOn);
		((CheckBox) findViewById(R.id.main_is_music)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSharedPreferences("SHARED_PREFS", MODE_PRIVATE)
					.edit().putBoolean("MUSIC", isChecked).commit();
				
				if (isChecked) {
					// Turning music on builds a fresh player; turning it off releases it and nulls
					// the field so onResume and onPause skip it.
					setMediaPlayer();
				
				} else {
					player.release();
					player = null;
				}
			}
		});
		
		tracks = new int[]
				{ R.raw.onetwothree_soundtrack_1, 
				R.raw.onetwothree_soundtrack_2 };
		
		if (isMusicOn) {
			setMediaPlayer();
		}
		
		findViewById(R.id.main_facebook_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
			    		Uri.parse("https://www.facebook.com/examplestudio")));
			}
		});
		
		Button rateButton = findViewById(R.id.main_rate_button);
		rateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.evrivio.onetwothree")));
			}
		});
		
		loadAdView(R.id.main_ad_view);
		loadInterstitial();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (gameView.getThread() != null) {
			gameView.getThread().saveState(outState);
		}
		
		Log.w(this.getClass().getName(), "SIS called");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		if (gameView.getThread() != null) {
			gameView.getThread().restoreState(inState);
		}
		
		Log.w(this.getClass().getName(), "RIS called");
	}
	
	/**
	 * Does nothing when the layout has no view with this id.
	 */
	private final void loadAdView(int viewId) {
		View view = findViewById(viewId);
		
		if (view != null) {
			
			adView = (AdView) view;
			AdRequest adRequest = new AdRequest.Builder()
			        .build();
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Each call builds a new ad object, so one that has been shown is not reused.
	 */
	private final void loadInterstitial() {
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdRequest adRequest = new AdRequest.Builder()
        	.build();
		interstitial.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumes the paused track only when music is on.
		if (player != null) {
			player.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (player != null) {
			player.pause();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Players are released before super.onDestroy; only the music field is nulled.
		if (player != null) {
			player.release();
			player = null;
		}
		if (gameWonPlayer != null) {
			gameWonPlayer.release();
		}
		if (highscorePlayer != null) {
			highscorePlayer.release();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Releases any current player, then plays the track at currentTrack and advances the index.
	 * With two tracks the order is 0, 1, 0, and so on. Looping is off so that completion fires
	 * onCompletion, which calls back here for the next track.
	 */
	private void setMediaPlayer() {
		
		if (player != null) {
			player.release();
		}
		
		player = MediaPlayer.create(this, tracks[currentTrack]);
		player.setLooping(false);
		
		currentTrack = (currentTrack + 1) % tracks.length;
		player.setVolume(100.0f, 100.0f);
		player.setOnCompletionListener(this);
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setMediaPlayer();
	}
	
	public void setScore(String score) {
		((TextView) findViewById(R.id.main_chronometer)).setText(score);
	}
	
	public void setHighscore(String highscore) {
		((TextView) findViewById(R.id.main_highscore)).setText("Best: " + highscore);
	}

	/**
	 * Plays the win sound and blinks the time, or on a new record the best-time label instead. The
	 * alpha animation runs once and repeats 4 times in reverse, so it fades in, out, in, out, in
	 * and ends fully shown.
	 */
	public void doNewHighscore(boolean isNewHighscore) {
		if (gameWonPlayer != null) {
			gameWonPlayer.release();
		}
		gameWonPlayer = MediaPlayer.create(this, R.raw.onetwothree_game_won);
		gameWonPlayer.start();

		Animation animGameWon = new AlphaAnimation(0.0f, 1.0f);
		animGameWon.setDuration(200);
		animGameWon.setStartOffset(20);
		animGameWon.setRepeatMode(Animation.REVERSE);
		animGameWon.setRepeatCount(4);

		if (!isNewHighscore) {
			findViewById(R.id.main_chronometer).startAnimation(animGameWon);
		} else {
			findViewById(R.id.main_highscore).startAnimation(animGameWon);

			final ImageView newHigh = findViewById(R.id.main_new_highscore);
			// Shrinks the badge from twice its size to normal, pivoting on its bottom-left corner.
			// fillAfter holds the last frame until the end listener plays the record sound and
			// clears the animation.
			Animation anim = new ScaleAnimation(2f, 1f, 2f, 1f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					1f);
			anim.setDuration(500);
			anim.setFillAfter(true);
		
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (highscorePlayer != null) {
						highscorePlayer.release();
					}
					highscorePlayer = MediaPlayer.create(MainActivity.this, R.raw.onetwothree_new_highscore);
					highscorePlayer.start();
					newHigh.clearAnimation();
				}
			});
			newHigh.setVisibility(View.VISIBLE);
			newHigh.startAnimation(anim);
		}
	}
}
