/*
 * Wraps AdlibPlatform.requestAd for the "interstitial" type. It reads the key from the manager at
 * load time and adds the receipt time, so a caller can tell how old the ad is.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.AdlibPlatform;

import java.util.Date;

import org.json.JSONObject;

/**
 * Loads one interstitial for a manager's key: the handler gets 1 with the ad, stamped with
 * "adDate" (ms), or -1.
 */
public final class InterstitialLoader {

	private final AdlibManagerCore manager;

	// The flag has no use yet; its one caller passes false.
	public InterstitialLoader(Context context, AdlibManagerCore manager, boolean flag) {
		this.manager = manager;
	}

	public void load(final Handler handler) {
		// The key is read when load runs, so a setAdlibKey call made before load decides which ad
		// is asked for.
		AdlibPlatform.getInstance().requestAd("interstitial", manager.getAdlibKey(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 1) {
						JSONObject ad = (JSONObject) msg.obj;
						ad.put("adDate", new Date().getTime());
						handler.sendMessage(Message.obtain(handler, 1, ad));
						return;
					}
				} catch (Exception e) {
				}
				// Any result other than 1, or a put that throws, ends here as -1.
				handler.sendEmptyMessage(-1);
			}
		});
	}
}
