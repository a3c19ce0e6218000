/*
 * Starts AdlibVideoPlayer from an intent holding server URLs for play, click and report, and fires
 * the VideoView's prepared callback by hand. It checks playback, the count and report of watched
 * seconds, the pause overlay on tap, the click button, and how force_time holds back the back key.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adlib.nativead.NativeAdManager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdlibVideoPlayerTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	private AdlibVideoPlayer start(int forceTime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdlibVideoPlayer.class)
				.putExtra("play_url", ads.url("/v.mp4")).putExtra("clk_url", ads.url("/click"))
				.putExtra("v_report_url", ads.url("/report?ad=1")).putExtra("mediaKey", "k")
				.putExtra("force_time", forceTime).putExtra("btnText", "Visit");
		AdlibVideoPlayer player = Robolectric.buildActivity(AdlibVideoPlayer.class, intent).setup().get();
		// Calling the player's own prepared listener by hand is what starts playback here.
		shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
		return player;
	}

	private void tap(AdlibVideoPlayer player) {
		// A single ACTION_DOWN at (1, 1) is enough to toggle pause in the player.
		player.videoView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void playsCountsWatchedSecondsAndReportsCompletion() throws Exception {
		MediaPlayer queued = new MediaPlayer();
		NativeAdManager.getInstance().mediaPlayers.add(queued);
		AdlibVideoPlayer player = start(0);
		// Starting the player must stop and release the queued native player: the queue empties
		// and its shadow state is END.
		assertTrue(NativeAdManager.getInstance().mediaPlayers.isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(queued).getState());
		assertTrue(player.videoView.isPlaying());

		// 1, 2 and 3 s count; the jump to 10 s does not.
		for (int position : new int[] { 1000, 2000, 3000, 10000 }) {
			player.videoView.seekTo(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals("00:10", player.timeText.getText().toString());

		// The overlay is the last ImageView among the video view's siblings, and it must already
		// hold a drawable before the first tap.
		ImageView overlay = null;
		ViewGroup root = (ViewGroup) player.videoView.getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof ImageView) {
				overlay = (ImageView) root.getChildAt(i);
			}
		}
		assertNotNull(overlay.getDrawable());
		tap(player);
		assertFalse(player.videoView.isPlaying());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		tap(player);
		assertTrue(player.videoView.isPlaying());
		assertEquals(View.GONE, overlay.getVisibility());

		shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
		// Completion sends the report URL with runtime=3 and complete=Y appended after its
		// existing query.
		AdServerRule.waitUntil(() -> ads.server.requests.contains("GET /report?ad=1&runtime=3&complete=Y"));

		// The click button opens clk_url as the data of the started activity.
		player.actionButton.performClick();
		assertEquals(ads.url("/click"), shadowOf(player).getNextStartedActivity().getDataString());

		// back after the end sends no early-exit report
		player.onBackPressed();
		assertTrue(player.isFinishing());
		Thread.sleep(300);
		// After 300 ms there is still only one request, the completion report.
		assertEquals(1, ads.server.requests.size());
	}

	@Test
	public void forcedTimeBlocksBackUntilTheButtonReadsClose() throws Exception {
		AdlibVideoPlayer player = start(1);
		// With force_time 1 the button starts hidden, and back does not finish the screen.
		assertEquals(View.GONE, player.actionButton.getVisibility());
		player.onBackPressed();
		assertFalse(player.isFinishing());

		// on a laid-out screen the countdown's end lays the button out
		AdServerRule.waitUntil(() -> player.countdownText.getText().length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AdServerRule.waitUntil(() -> "Close".equals(player.actionButton.getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, player.actionButton.getVisibility());
		assertTrue(player.actionButton.getWidth() > 0);
		player.onBackPressed();
		assertTrue(player.isFinishing());
		// Leaving right after the forced time reports runtime=0 and complete=N, since nothing was
		// counted as watched.
		AdServerRule.waitUntil(() -> ads.server.requests.contains("GET /report?ad=1&runtime=0&complete=N"));
		assertEquals(1, ads.server.requests.size());
	}
}
