/*
 * Shares one printing handler between a banner manager and an interstitial manager for the key
 * example. It preloads the interstitial before showing it, then drives any opened dialog screen
 * through its lifecycle. Both managers are destroyed before the server stops, so no late request
 * reaches a closed server.
 */
package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;

/**
 * The start: an app's part, run under Robolectric. It serves the ads under -Dads (stubs/ads by
 * default) from the ad-server stand-in, shows a banner and an interstitial for the key "example"
 * and prints what the app's handler receives and which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AdlibExample {

	public static class ExampleActivity extends Activity {
	}

	@Test
	public void run() throws Exception {
		// A relative path resolves against the working directory, so the default stubs/ads depends
		// on where the tests are run.
		AdServer server = new AdServer(0, new File(System.getProperty("ads", "stubs/ads")));
		AdlibConfig.getInstance().setServerUrl(server.url());

		Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("app handler got " + msg.what + (msg.obj == null ? "" : ": " + msg.obj));
			}
		};

		AdlibBannerManager banner = new AdlibBannerManager("example", handler, null);
		banner.onCreate(app);
		AdlibInterstitialManager interstitial = new AdlibInterstitialManager("example");
		interstitial.onCreate(app);
		interstitial.preloadInterstitial(handler);
		// A failed wait is caught, so the example goes on to show what an unloaded interstitial
		// does.
		try {
			AdServerRule.waitUntil(() -> interstitial.isLoadedInterstitial());
		} catch (AssertionError e) {
			System.out.println("no interstitial was loaded");
		}

		interstitial.showInterstitial();
		Intent opened = shadowOf(app).getNextStartedActivity();
		System.out.println("screen opened: " + (opened == null ? "none" : opened.getComponent().getClassName()
				+ " with adMode " + opened.getIntExtra("adMode", 0) + " and data " + opened.getStringExtra("data")));
		if (opened != null) {
			// Building the screen from the started intent lets its onDestroy send CLOSED to the
			// preload handler, and the idle below delivers that message.
			ActivityController<AdlibDialogActivity> screen = Robolectric.buildActivity(AdlibDialogActivity.class, opened).setup();
			screen.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();

		banner.onDestroy(app);
		interstitial.onDestroy(app);
		server.stop();
	}
}
