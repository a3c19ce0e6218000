/*
 * Drives AdlibBannerManager against files served by AdServerRule. It checks what the app handler
 * and the engine listener receive, and how many requests the server saw.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdlibBannerManagerTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void bannerReachesTheAppAndReloadsUntilDestroyed() throws Exception {
		ads.put("b1/banner.json", "{\"adData\":\"<p>ad</p>\",\"refresh\":2}");
		List<String> got = AdServerRule.list();
		AdlibBannerManager banner = new AdlibBannerManager("b1", AdServerRule.recorder(got), null);
		banner.onCreate(activity);
		AdServerRule.waitUntil(() -> got.size() == 1);
		// The ad comes back with "</" written as "<\/", which is how org.json escapes it when
		// printing.
		assertEquals("1:{\"adData\":\"<p>ad<\\/p>\",\"refresh\":2}", got.get(0));

		// Advancing the looper 2 s fires the refresh delay; the reload makes a second server
		// request and delivers the same ad again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AdServerRule.waitUntil(() -> got.size() == 2);
		assertEquals(got.get(0), got.get(1));
		assertEquals(2, ads.server.requests.size());

		// the reloaded banner keeps reloading through the manager
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AdServerRule.waitUntil(() -> got.size() == 3);
		assertEquals(got.get(0), got.get(2));
		assertEquals(3, ads.server.requests.size());

		banner.onDestroy(activity);
		// Three seconds would pass the 2 s refresh once more, but with the manager destroyed no
		// message or request may follow. The short sleep gives any stray request thread time to
		// reach the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, got.size());
		assertEquals(3, ads.server.requests.size());
	}

	@Test
	public void missingOrBrokenAdGivesMinusOne() throws Exception {
		ads.put("broken/banner.json", "not json");
		List<String> got = AdServerRule.list();
		new AdlibBannerManager("none", AdServerRule.recorder(got), null).onCreate(activity);
		new AdlibBannerManager("broken", AdServerRule.recorder(got), null).onCreate(activity);
		AdServerRule.waitUntil(() -> got.size() == 2);
		// Both keys fail: "none" has no file on the server, and "broken" is not JSON.
		assertEquals("[-1, -1]", got.toString());
	}

	@Test
	public void bannerHandsItsEngineDownloadToTheListener() throws Exception {
		ads.put("b2/banner.json", "{\"engine_url\":\"" + ads.url("/missing/engine.zip") + "\"}");
		List<String> heard = AdServerRule.list();
		new AdlibBannerManager("b2", null, status -> heard.add(status.name())).onCreate(activity);
		AdServerRule.waitUntil(() -> heard.size() == 1);
		assertEquals("[ERROR]", heard.toString());
		// Request 0 is the banner itself and request 1 is the engine fetch. Its path keeps the
		// given URL's folder but uses a trid1127_ file name, so the missing file leads to ERROR.
		assertTrue(ads.server.requests.get(1).startsWith("GET /missing/trid1127_"));
	}
}
