/*
 * Checks the interstitial path end to end. It covers preloading through the server, the ten-minute
 * freshness of a preloaded ad, the intent that showInterstitial starts, and what
 * AdlibDialogActivity does with that intent in page and video modes.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdlibInterstitialManagerTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final List<String> got = AdServerRule.list();

	/**
	 * Preloads with a recorder on the shared got list and waits for the first message, 1 or -1.
	 */
	private AdlibInterstitialManager preloaded(String key) throws Exception {
		AdlibInterstitialManager manager = new AdlibInterstitialManager(key);
		manager.onCreate(activity);
		manager.preloadInterstitial(AdServerRule.recorder(got));
		AdServerRule.waitUntil(() -> !got.isEmpty());
		return manager;
	}

	@Test
	public void preloadKeepsOneAdForTenMinutes() throws Exception {
		ads.put("i1/interstitial.json", "{\"adMode\":21,\"adData\":\"<h1>Hi</h1>\"}");
		AdlibInterstitialManager manager = preloaded("i1");
		// The preload handler's obj is the string "ADLIBr", so the app gets that value rather than
		// the ad's JSON.
		assertEquals("[1:ADLIBr]", got.toString());
		assertTrue(manager.isLoadedInterstitial());

		// A second preload while the ad is still fresh must not reach the server: after 200 ms and
		// an idle there is still one request.
		manager.preloadInterstitial(AdServerRule.recorder(got));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ads.server.requests.size());

		// Back-dating adDate by 11 minutes puts the ad past the 10-minute limit, so it reports as
		// unloaded and the next preload fetches again.
		manager.preloadedAd.put("adDate", System.currentTimeMillis() - 11 * 60 * 1000);
		assertFalse(manager.isLoadedInterstitial());
		manager.preloadInterstitial(AdServerRule.recorder(got));
		AdServerRule.waitUntil(() -> got.size() == 2);
		assertEquals(2, ads.server.requests.size());
	}

	@Test
	public void noAdGivesMinusOne() throws Exception {
		AdlibInterstitialManager manager = preloaded("none");
		assertEquals("[-1]", got.toString());
		assertFalse(manager.isLoadedInterstitial());
	}

	@Test
	public void showOpensThePageOnceAndClosingReachesThePreloadHandler() throws Exception {
		ads.put("i2/interstitial.json", "{\"adMode\":21,\"adData\":\"<h1>Hi</h1>\"}");
		AdlibInterstitialManager manager = preloaded("i2");
		manager.showInterstitial();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		// The manager passes its toString as "amc", and the dialog screen adds "_preload" to that
		// value to find the preload handler.
		assertEquals(manager.toString(), intent.getStringExtra("amc"));
		assertEquals("i2", intent.getStringExtra("mediaKey"));
		manager.showInterstitial();
		// Showing uses up the preloaded ad, so a second show starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		ActivityController<AdlibDialogActivity> screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
		ViewGroup content = screen.get().findViewById(android.R.id.content);
		assertEquals("<h1>Hi</h1>", shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		// Destroying the screen sends CLOSED to the preload handler, which is recorded as the
		// second entry.
		screen.pause().stop().destroy();
		AdServerRule.waitUntil(() -> got.size() == 2);
		assertEquals(String.valueOf(AdlibDialogActivity.CLOSED), got.get(1));
	}

	@Test
	public void videoModeStartsThePlayerWithTheAdsFields() throws Exception {
		ads.put("i3/interstitial.json", "{\"adMode\":31,\"adData\":{\"play_url\":\"" + ads.url("/v.mp4")
				+ "\",\"force_time\":5,\"btnText\":\"Visit\"}}");
		AdlibInterstitialManager manager = preloaded("i3");
		manager.showInterstitial();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// For adMode 31, adData is a JSON object. The dialog screen parses it, starts the player
		// with its fields plus mediaKey, and finishes.
		AdlibDialogActivity screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
		Intent video = shadowOf(screen).getNextStartedActivity();
		assertEquals(AdlibVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals(ads.url("/v.mp4"), video.getStringExtra("play_url"));
		assertEquals(5, video.getIntExtra("force_time", 0));
		assertEquals("Visit", video.getStringExtra("btnText"));
		assertEquals("i3", video.getStringExtra("mediaKey"));
		assertTrue(screen.isFinishing());
	}
}
