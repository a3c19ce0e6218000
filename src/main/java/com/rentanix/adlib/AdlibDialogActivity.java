/*
 * Reads adMode, data and mediaKey from the starting intent. For a page it stays open showing a
 * WebView; for video it forwards the parsed fields to AdlibVideoPlayer and finishes at once. When
 * destroyed, it looks up the preload handler registered under the intent's "amc" value plus
 * "_preload" and tells that handler the screen has closed.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Full-screen interstitial started by AdlibInterstitialManager.showInterstitial: adMode 21 shows
 * data as an HTML page, 11 and 31 play data's video in AdlibVideoPlayer, anything else closes.
 */
public class AdlibDialogActivity extends Activity {

	// Sent to the manager's preload handler when this screen closes.
	public static final int CLOSED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();
		int adMode = extra.getInt("adMode");
		String data = extra.getString("data");
		try {
			if (adMode == 21 && data != null) {
				WebView webView = new WebView(this);
				webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
				setContentView(webView);
				// Returning here skips the finish below, so only the page mode keeps this screen
				// open.
				return;
			}
			if ((adMode == 11 || adMode == 31) && data != null) {
				JSONObject video = new JSONObject(data);
				Intent intent = new Intent(this, AdlibVideoPlayer.class);
				intent.putExtra("play_url", video.optString("play_url", null));
				intent.putExtra("clk_url", video.optString("clk_url", null));
				intent.putExtra("v_report_url", video.optString("v_report_url", null));
				intent.putExtra("btnText", video.optString("btnText", null));
				// Missing numeric fields become 0, except svc, which defaults to 2; missing string
				// fields stay null.
				intent.putExtra("force_time", video.optInt("force_time"));
				intent.putExtra("inventory", video.optInt("inventory"));
				intent.putExtra("svc", video.optInt("svc", 2));
				intent.putExtra("mediaKey", extra.getString("mediaKey"));
				startActivity(intent);
			}
		} catch (Exception e) {
			// A data string that is not valid JSON is only logged, and the screen still finishes
			// below.
			LogUtil.getInstance().logException(getClass(), e);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// The key is the "amc" extra with "_preload" appended; when no handler was registered
		// under it, nothing is sent.
		Handler handler = AdlibPlatform.getInstance().getPreloadHandler(getIntent().getStringExtra("amc") + "_preload");
		if (handler != null) {
			handler.sendEmptyMessage(CLOSED);
		}
		super.onDestroy();
	}
}
