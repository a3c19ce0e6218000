/*
 * Keeps one shared object that tracks which managers are live and fetches ads from the configured
 * server through HttpRequest. Results are relayed to the caller's handler on the main looper. A
 * banner result goes on to an engine download and a delayed reload signal, both gated on the
 * manager still being in the live list, so removeManager stops any further messages. Preload
 * handlers are kept by string key so the dialog screen can find them later, and download counts
 * and states are kept per URL.
 */
package com.rentanix.adlib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.util.FileDownloader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.gapping.GappingDownloadListener;

import org.json.JSONObject;

/**
 * Keeps the started managers, asks the ad server for their ads and keeps the download records.
 */
public final class AdlibPlatform {

	private static AdlibPlatform instance = null;

	public final AdlibConfig settings = AdlibConfig.getInstance();

	/**
	 * Public so other classes can put Counter entries in; a URL with no entry counts as 0.
	 */
	public final Map<String, Counter> downloadCounts = new ConcurrentHashMap<String, Counter>();
	private final Map<String, Integer> downloadStates = new ConcurrentHashMap<String, Integer>();

	/**
	 * A copy-on-write list, so the contains checks in the banner callbacks can run while another
	 * thread adds or removes managers.
	 */
	private final List<AdlibManagerCore> managers = new CopyOnWriteArrayList<AdlibManagerCore>();
	/**
	 * A plain HashMap, so every access goes through the synchronized register and get methods.
	 */
	private final Map<String, Handler> preloadHandlers = new HashMap<String, Handler>();

	public class Counter {
		public int count;
	}

	public static synchronized AdlibPlatform getInstance() {
		if (instance == null) {
			instance = new AdlibPlatform();
		}
		return instance;
	}

	// Sends 1 with the ad and, when the ad gives "refresh" seconds, 3 after them; -1 when there is
	// no ad. Nothing is sent once the manager is removed. An ad's "engine_url" is downloaded.
	public void startBanner(final Context context, String key, final AdlibManagerCore manager, final Handler handler,
			final GappingDownloadListener listener) {
		addManager(manager);
		requestAd("banner", key, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A null app handler, or a manager removed while the request was in flight, drops
				// the result without any message.
				if (handler == null || !managers.contains(manager)) {
					return;
				}
				if (msg.what != 1) {
					handler.sendEmptyMessage(-1);
					return;
				}
				JSONObject ad = (JSONObject) msg.obj;
				// The ad reaches the app before any engine download starts.
				handler.sendMessage(Message.obtain(handler, 1, ad));

				String engineUrl = ad.optString("engine_url", null);
				if (engineUrl != null) {
					new FileDownloader().downloadEngine(context, engineUrl, listener);
				}
				// Example: refresh 2 posts 3 to the app handler 2000 ms later, while 0 or a
				// missing key posts nothing. The manager is checked again when the delay ends.
				int refresh = ad.optInt("refresh");
				if (refresh > 0) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (managers.contains(manager)) {
								handler.sendEmptyMessage(3);
							}
						}
					}, refresh * 1000L);
				}
			}
		});
	}

	public void startInterstitial(Context context, String key, AdlibManagerCore manager) {
		addManager(manager);
	}

	// The handler gets 1 with the ad server's ad of that type for the key as a JSONObject, or -1.
	public void requestAd(String type, String key, final Handler handler) {
		// Only the key is URL-encoded; the type comes from fixed strings such as "banner" and
		// "interstitial".
		String url = settings.getServerUrl() + "/ad?type=" + type + "&key=" + Uri.encode(key);
		new HttpRequest().request(url, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 1) {
						// A body that is not valid JSON throws here, is logged and falls through
						// to -1.
						handler.sendMessage(Message.obtain(handler, 1, new JSONObject((String) msg.obj)));
						return;
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
				handler.sendEmptyMessage(-1);
			}
		}, HttpRequest.Method.GET);
	}

	private void addManager(AdlibManagerCore manager) {
		// Adding the same manager twice keeps one entry, so a single removeManager call is enough.
		if (!managers.contains(manager)) {
			managers.add(manager);
		}
	}

	public void removeManager(AdlibManagerCore manager) {
		managers.remove(manager);
	}

	public synchronized void registerPreloadHandler(String key, Handler handler) {
		preloadHandlers.put(key, handler);
	}

	public synchronized Handler getPreloadHandler(String key) {
		return preloadHandlers.get(key);
	}

	public boolean isAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void handleClick(Context context, String clickUrl, String mediaKey, int type, int inventory, int svc) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			// A context that is not an Activity has no task to start into, so the view intent
			// needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	// Takes "assets://path" from the app's assets.
	public void loadImage(String url, ImageView view) {
		try {
			InputStream in = view.getContext().getAssets().open(url.substring("assets://".length()));
			view.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	public int getDownloadCount(String url) {
		Counter counter = downloadCounts.get(url);
		return counter == null ? 0 : counter.count;
	}

	// 0 none, 1 downloading, 2 error, 3 completed
	public int getDownloadState(String url) {
		Integer state = downloadStates.get(url);
		// A URL never set reads as 0.
		return state == null ? 0 : state;
	}

	public void setDownloadState(String url, int state) {
		downloadStates.put(url, state);
	}
}
