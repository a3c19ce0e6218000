/*
 * Full-screen landscape activity that plays a video ad from the URL in its intent extras and
 * reports watch time to a view-report URL. onCreate releases one pending native-ad media player,
 * builds the video view, action button, progress bar, time text, countdown text and play button in
 * code, and wires their listeners. A positive force_time starts a one-second Timer; until it
 * reaches zero, back presses and seek-bar touches are blocked. progressUpdater runs each second
 * while playing and counts steady playback seconds in viewTime. Completion reports that count with
 * complete=Y and an early back press with complete=N; pausing the activity finishes it.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "ClickableViewAccessibility", "DefaultLocale" })
public class AdlibVideoPlayer extends Activity {

	VideoView videoView;
	private ImageView playButton;
	TextView actionButton;
	TextView countdownText = null;
	// Gates back presses and seek-bar touches. It turns false only while the countdown runs and is
	// set true again by the countdown's end, playback errors, exceptions, or completion with no
	// counted seconds.
	boolean canSkip = true;

	// Position in ms where a tap resumes playback; reset to 0 in onResume and onPrepared.
	int resumePosition = 0;

	private TimerTask countdownTask = null;
	private Timer countdownTimer = null;

	// Seconds left before skipping is allowed; the Timer thread decrements it once per tick.
	int forceTime = 0;
	private String playUrl = null;
	private String viewReportUrl = null;
	private String clickUrl = null;
	// Set by onCompletion; stops onBackPressed from also sending an early-exit report.
	protected Boolean completed = false;

	private String mediaKey = null;

	// Last whole second of position seen by progressUpdater; viewTime counts the seconds credited
	// as watched.
	private long lastViewTime = 0;
	private long viewTime = 0;
	private int inventory = 0;
	// Falls back to 2 when the "svc" extra is absent; passed on to the click handler.
	private int svc = 2;

	// rounded rectangle filled with the given color
	private ShapeDrawable createRoundedBackground(int color) {
		final int r2 = dpToPixels(2);
		// All eight values (x and y for four corners) use the same 2 dp radius.
		final float[] radii = new float[] { r2, r2, r2, r2, r2, r2, r2, r2 };

		ShapeDrawable loadingBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
		loadingBackground.getPaint().setColor(color);

		return loadingBackground;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The extras bundle must be present; absent string extras simply become null.
		Bundle extra = getIntent().getExtras();
		playUrl = extra.getString("play_url");
		clickUrl = extra.getString("clk_url");
		viewReportUrl = extra.getString("v_report_url");
		mediaKey = extra.getString("mediaKey");
		try {
			// An absent force_time reads as 0, which means no countdown.
			forceTime = extra.getInt("force_time");
		} catch (Exception e) {
			forceTime = 0;
		}
		inventory = extra.getInt("inventory");
		svc = extra.getInt("svc", 2);
		String btnText = extra.getString("btnText");

		NativeAdManager nativeAdManager = NativeAdManager.getInstance();
		try {
			// Stops and releases the player at the head of the native-ad queue, then removes it;
			// any exception is ignored.
			if (nativeAdManager.mediaPlayers != null) {
				MediaPlayer m = nativeAdManager.mediaPlayers.element();
				if (m != null) {
					m.stop();
					m.release();
				}
				nativeAdManager.mediaPlayers.remove();
			}
		} catch (Exception e) {
		}

		RelativeLayout l = new RelativeLayout(this);
		LayoutParams rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		l.setLayoutParams(rParam);
		l.setBackgroundColor(Color.BLACK);
		setContentView(l);

		videoView = new VideoView(this);
		rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(rParam);
		l.addView(videoView);

		int padding = this.dpToPixels(10);

		actionButton = new TextView(this);
		rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				this.dpToPixels(28));

		rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rParam.setMargins(0, padding, padding, 0);
		actionButton.setLayoutParams(rParam);
		actionButton.setGravity(Gravity.CENTER);
		actionButton.setTextColor(0xFF3877B8);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		// Hidden during a forced countdown; the countdown's end shows it again as a close button.
		if (forceTime > 0) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
		}
		actionButton.setText(btnText);

		// Pressed and selected states get light grey text on dark blue; every other state gets
		// white text on translucent grey. The empty state set matches everything, so it is added
		// last.
		int[] colors = new int[] { 0xffefefef, 0xffefefef, Color.WHITE };
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected }, new int[] {} };
		ColorStateList buttonTextColorList = new ColorStateList(states, colors);
		actionButton.setTextColor(buttonTextColorList);

		StateListDrawable backgrounds = new StateListDrawable();
		backgrounds.addState(states[0], createRoundedBackground(0xff103357));
		backgrounds.addState(states[1], createRoundedBackground(0xff103357));
		final ShapeDrawable roundRect = createRoundedBackground(0x4CCCCCCC);
		final int hPadding = dpToPixels(10);
		roundRect.setPadding(hPadding, 0, hPadding, 0);
		backgrounds.addState(states[2], roundRect);

		// setBackground exists only from API 16, so older devices use the deprecated setter.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			actionButton.setBackgroundDrawable(backgrounds);
		} else {
			actionButton.setBackground(backgrounds);
		}

		l.addView(actionButton);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdlibPlatform.getInstance().handleClick(AdlibVideoPlayer.this, clickUrl, mediaKey, 2, inventory, svc);
			}
		});

		progressBar = new NoSkipSeekBar(this);
		rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				this.dpToPixels(12));
		rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		progressBar.setLayoutParams(rParam);

		{
			PaintDrawable p1 = new PaintDrawable(Color.rgb(25, 68, 112));
			p1.setIntrinsicHeight(10);
			p1.setIntrinsicWidth(10);
			p1.setDither(true);
			// ClipDrawable draws the share given by its level, which the SeekBar sets from
			// progress, so p1 fills from the left as playback advances.
			ClipDrawable progress = new ClipDrawable(p1, Gravity.LEFT, ClipDrawable.HORIZONTAL);

			PaintDrawable p2 = new PaintDrawable(Color.parseColor("#99000000"));
			p2.setIntrinsicHeight(10);
			ClipDrawable background = new ClipDrawable(p2, Gravity.LEFT, ClipDrawable.HORIZONTAL);

			PaintDrawable p3 = new PaintDrawable(Color.parseColor("#99000000"));
			p3.setIntrinsicHeight(10);

			LayerDrawable ld = (LayerDrawable) progressBar.getProgressDrawable();
			ld.setDrawableByLayerId(android.R.id.background, p3);
			ld.setDrawableByLayerId(android.R.id.progress, progress);
			ld.setDrawableByLayerId(android.R.id.secondaryProgress, background);
		}
		l.addView(progressBar);

		timeText = new TextView(this);
		rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				this.dpToPixels(12));
		rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		timeText.setLayoutParams(rParam);
		l.addView(timeText);
		timeText.setTextColor(0xffffffff);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		timeText.setPadding(this.dpToPixels(4), 0, 0, 0);
		timeText.setGravity(Gravity.CENTER_VERTICAL);

		final float[] radii = new float[] { 6, 6, 6, 6, 6, 6, 6, 6 };

		ShapeDrawable thumbDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
		// A zero-size thumb draws no visible knob.
		thumbDrawable.setIntrinsicHeight(this.dpToPixels(0));
		thumbDrawable.setIntrinsicWidth(this.dpToPixels(0));
		thumbDrawable.getPaint().setColor(Color.WHITE);

		progressBar.setThumb(thumbDrawable);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Progress is in ms because max is the duration in ms, so it can go straight
					// to seekTo.
					videoView.seekTo(progress);
				}
			}
		});

		// add countdown text view
		countdownText = new TextView(this);
		countdownText.setTextColor(Color.GRAY);
		rParam = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		countdownText.setLayoutParams(rParam);
		l.addView(countdownText);

		// add play button view
		int size = (int) dpToPx(70, this);
		playButton = new ImageView(this);
		rParam = new LayoutParams(size, size);
		rParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		playButton.setLayoutParams(rParam);
		playButton.setAlpha(0.8f);
		playButton.setVisibility(View.GONE);
		AdlibPlatform.getInstance().loadImage("assets://adlib/native_btn_play.png",
				playButton);
		l.addView(playButton);

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap toggles playback. Resuming re-posts progressUpdater, which stops
				// rescheduling itself when playback is not running.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (videoView.isPlaying()) {
						pausePlayback();
					} else {
						playFrom(resumePosition);
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}

				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Max is the duration in ms, so the bar's progress matches getCurrentPosition.
				progressBar.setMax(videoView.getDuration());
				progressBar.postDelayed(progressUpdater, 1000);

				resumePosition = 0;

				// countdown timer
				if (forceTime > 0) {
					canSkip = false;

					countdownText.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.GONE);

					countdownTask = new TimerTask() {
						@Override
						public void run() {
							try {
								// With force_time 5, ticks at 1 to 5 s show 4, 3, 2, 1 and 0. The
								// tick at 6 s takes the else branch and allows skipping.
								if (forceTime > 0) {
									forceTime--;

									// The task runs on the Timer thread, so view changes are
									// posted to the UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											countdownText.setText(String.format(
													"%d"
															+ (getResources().getString(
																	R.string.remain_sec)),
													forceTime));
										}
									});

								} else {
									canSkip = true;

									// The task cancels itself and its Timer from inside its own
									// run.
									if (countdownTask != null) {
										countdownTask.cancel();
										countdownTask = null;
									}
									if (countdownTimer != null) {
										countdownTimer.cancel();
										countdownTimer = null;
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											countdownText.setVisibility(View.GONE);
											actionButton.setVisibility(View.VISIBLE);
											actionButton.setText(getResources().getString(
													R.string.close));
										}
									});
								}

							} catch (Exception e) {
							}
						}
					};

					countdownTimer = new Timer();
					// The first tick comes 1000 ms after scheduling, then one every 1000 ms.
					countdownTimer.schedule(countdownTask, 1000, 1000);
				}

				playFrom(resumePosition);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				completed = true;
				// With no seconds counted, no report is sent and skipping is allowed.
				if (viewTime == 0) {
					canSkip = true;
					return;
				}

				if (viewReportUrl == null) {
					return;
				}

				String url = null;
				// With 12 counted seconds, a URL without a query gets "?runtime=12&complete=Y" and
				// one with a query gets "&runtime=12&complete=Y".
				int idx = viewReportUrl.indexOf("?");
				if (idx < 0) {
					url = viewReportUrl + "?runtime=" + String.valueOf(viewTime) + "&complete=Y";
				} else {
					url = viewReportUrl + "&runtime=" + String.valueOf(viewTime) + "&complete=Y";
				}
				HttpRequest req = new HttpRequest();
				req.request(url, null, HttpRequest.Method.GET);
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil.getInstance().errorOnly(this.getClass(),
						"MediaPlayer what:" + what + ", extra:" + extra);

				canSkip = true;

				// Returning false leaves the error to VideoView's default handling.
				return false;
			}
		});

		try {
			videoView.setVideoURI(Uri.parse(playUrl));
		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(this.getClass(), e);
		}
		videoView.requestFocus();
	}

	// seek bar that ignores touches while skipping is not allowed
	public class NoSkipSeekBar extends SeekBar {
		public NoSkipSeekBar(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!canSkip) {
				// Consuming the touch keeps the thumb from moving while skipping is blocked.
				return true;
			}
			return super.onTouchEvent(event);
		}
	}

	private static float dpToPx(float dp, Context context) {
		// DENSITY_DEFAULT is 160 dpi, the baseline where 1 dp equals 1 px.
		return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	final void playFrom(int msec) {
		try {
			playButton.setVisibility(View.GONE);
			videoView.seekTo(msec);
			videoView.start();

		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(this.getClass(), e);
		}
	}

	final void pausePlayback() {
		try {
			playButton.setVisibility(View.VISIBLE);
			// Saves the position in ms so the next tap resumes from the same point.
			resumePosition = videoView.getCurrentPosition();
			videoView.pause();

		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(this.getClass(), e);
		}
	}

	@Override
	protected void onResume() {
		resumePosition = 0;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only the Timer is cancelled here; the activity finishes below, so the countdown never
		// resumes.
		if(countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (videoView.isPlaying()) {
			pausePlayback();
		}
		super.onPause();
		// Leaving the screen ends the ad; no view report is sent on this path.
		finish();
	}

	@Override
	public void onBackPressed() {
		// While the countdown runs, the back key is ignored.
		if (!canSkip) {
			return;
		}

		if (videoView.isPlaying()) {
			pausePlayback();
		}

		// Reports an early exit (complete=N) with the seconds counted so far, unless the video
		// played to the end.
		if (viewReportUrl != null && !completed) {
			String url = null;
			int idx = viewReportUrl.indexOf("?");
			if (idx < 0) {
				url = viewReportUrl + "?runtime=" + String.valueOf(viewTime) + "&complete=N";
			} else {
				url = viewReportUrl + "&runtime=" + String.valueOf(viewTime) + "&complete=N";
			}
			HttpRequest req = new HttpRequest();
			req.request(url, null, HttpRequest.Method.GET);
		}

		super.onBackPressed();
	}

	private int dpToPixels(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, which gives 5.
		int pixels = (int) (dp * metrics.density + 0.5f);

		return pixels;
	}

	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Whole seconds of the current position, in ms divided by 1000.
			int curPos = videoView.getCurrentPosition() / 1000;

			LogUtil.getInstance().debugOnly(this.getClass(),
					"lastViewTime:" + lastViewTime + ", sec:" + curPos);

			// A second is credited only when the position moved ahead by 1 or 2 seconds since the
			// last tick. Going from 7 to 8 adds one; a seek from 7 to 20 adds nothing and sets
			// lastViewTime to 20.
			if ((lastViewTime + 1) == curPos || (lastViewTime + 2) == curPos) {
				viewTime++;
				LogUtil.getInstance().debugOnly(this.getClass(), "viewTime:" + viewTime);
			}
			lastViewTime = curPos;

			// 125 seconds gives 2 minutes and 5 seconds, shown as "02:05".
			int min = curPos / 60;
			int sec = curPos - (min * 60);
			String strTime = String.format("%02d:%02d", min, sec);
			timeText.setText(strTime);

			if (progressBar != null) {
				progressBar.setProgress(videoView.getCurrentPosition());
			}

			// Rescheduling stops once playback stops; a tap or onPrepared posts the updater again.
			if (videoView.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Created in onCreate and used by the listeners and progressUpdater above.
	NoSkipSeekBar progressBar;
	TextView timeText;
}
