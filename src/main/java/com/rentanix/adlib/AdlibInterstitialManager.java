/*
 * Loads, caches and shows one interstitial ad through the shared platform. preloadInterstitial
 * registers the caller's handler, keeps a cached ad younger than ten minutes, and otherwise starts
 * an InterstitialLoader whose success message fills preloadedAd and notifies the caller.
 * isLoadedInterstitial applies the same age check, and showInterstitial passes its result, ad mode
 * and ad data to AdlibDialogActivity through the stored Activity context. A single-item schedule
 * and a refresh thread start on resume and stop on pause.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.interstitial.InterstitialLoader;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public final class AdlibInterstitialManager extends AdlibManagerCore {

	public void preloadInterstitial(Handler handler) {
		preloadHandler = handler;

		// The key is this object's toString plus "_preload", so each manager instance registers
		// under its own key.
		String preloadKey = this.toString() + "_preload";
		AdlibPlatform.getInstance().registerPreloadHandler(preloadKey, preloadHandler);

		if (preloadedAd != null) {
			try {
				long adDate = preloadedAd.getLong("adDate");
				// 10 * 60 * 1000 is 600000 ms, so an ad dated 11 minutes ago is dropped and
				// reloaded. A missing or non-numeric adDate throws and is dropped the same way.
				if (new Date().getTime() - adDate > 10 * 60 * 1000) {
					preloadedAd = null;
				} else {
					// A fresh cached ad is kept and no message is sent to the handler.
					return;
				}

			} catch (Exception e) {
				preloadedAd = null;
			}
		}

		Handler msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Code -1 is passed on as failure. Code 1 stores the ad JSON from msg.obj and
				// sends code 1 to the caller. Other codes are ignored.
				switch (msg.what) {
				case -1:
					if (preloadHandler != null) {
						preloadHandler.sendEmptyMessage(-1);
					}
					break;
				case 1:
					preloadedAd = (JSONObject) msg.obj;
					if (preloadHandler != null) {
						preloadHandler.sendMessage(Message.obtain(preloadHandler, 1, "ADLIBr"));
					}
					break;
				default:
					break;
				}
			}
		};
		// Uses whatever context attach or onResume last stored.
		new InterstitialLoader(context, this, false).load(msgHandler);
	}

	public boolean isLoadedInterstitial() {
		if (context == null) {
			return false;
		}

		if (!AdlibPlatform.getInstance().isAvailable(context)) {
			return false;
		}

		if (preloadedAd == null)
			return false;

		try {
			long adDate = preloadedAd.getLong("adDate");
			if (new Date().getTime() - adDate > 10 * 60 * 1000) {
				preloadedAd = null;
				return false;
			}
		} catch (Exception e) {
			preloadedAd = null;
			return false;
		}

		return true;
	}

	public void showInterstitial() {
		if (isLoadedInterstitial() == false)
			return;

		// A missing or non-integer adMode falls back to 0, which leads to null data below.
		int adMode = 0;
		try {
			adMode = preloadedAd.getInt("adMode");

		} catch (Exception ei) {
			adMode = 0;
		}

		String adData = null;
		try {
			// Modes 31 and 11 hold adData as a nested object and send it as JSON text. Mode 21
			// holds it as a string. Any other mode sends null.
			if (adMode == 31 || adMode == 11) {
				adData = preloadedAd.getJSONObject("adData").toString();

			} else if (adMode == 21) {
				adData = preloadedAd.getString("adData");

			} else {
				adData = null;
			}

		} catch (Exception ei) {
			adData = null;
		}

		try {
			// The cached ad survives this early return because it is cleared only after this
			// check.
			if(!(context instanceof Activity)) {
				return;
			}

			// Cleared before the launch so each preloaded ad is shown at most once.
			preloadedAd = null;

			Bundle extra = new Bundle();
			extra.putString("type", "interstitial");
			extra.putBoolean("isFull", true);
			// The same toString that forms the preload key identifies this manager to the dialog
			// activity.
			extra.putString("amc", this.toString());
			extra.putBoolean("preload", true);
			extra.putString("mediaKey", getAdlibKey());
			extra.putInt("adMode", adMode);
			extra.putString("data", adData);

			Intent intent = new Intent();
			intent.setClass(context, AdlibDialogActivity.class);
			intent.putExtras(extra);
			((Activity) context).startActivity(intent);
		} catch (Exception e) {
		}
	}

	public AdlibInterstitialManager(String mediaKey) {
		adlibKey = mediaKey;
	}
	
	public AdlibInterstitialManager() {
	}

	@Override
	public final void setAdlibKey(String mediaKey) {
		adlibKey = mediaKey;
	}

	@Override
	protected void attach(Context context) {
		AdlibPlatform.getInstance().startInterstitial(context, adlibKey, this);
	}

	@Override
	protected void initSchedule() {
		synchronized (this) {
			// Repeat calls do nothing while scheduleReady stays true.
			if (scheduleReady) {
				return;
			}

			ScheduleItem item = new ScheduleItem();
			// The schedule holds exactly one item, with platform code "7" and interval 20, and its
			// index and elapsed time restart at zero.
			item.platformCode = "7";
			item.interval = 20;
			scheduleIndex = 0;
			elapsedTime = 0;
			schedule.clear();
			schedule.add(item);
			scheduleReady = true;
		}
	}

	@Override
	protected void clearSchedule() {
	}

	@Override
	protected void startRefresh() {
		// Refreshing needs an ads container and at most one running thread; a second call while a
		// thread exists does nothing.
		if (adsContainer == null) {
			return;
		}
		if(refreshThread != null){
			return;
		}
		elapsedTime = 0;
		refreshThread = new RefreshThread();
		refreshThread.start();
	}

	@Override
	public void onPause(Context context) {
		try {
			synchronized (this) {
				pauseAds();
				stopRefresh();
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
	
	@Override
	public void onResume(Context context) {
		try {
			synchronized (this) {
				resetState();
				resumeAds();
				this.context = context;
				// Runs after the context is stored, so the refresh thread starts with the new
				// context in place.
				startRefresh();
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
	
	@Override
	public void onResume(Context context, Handler msgHandler) {
		try {
			synchronized (this) {
				resetState();
				eventHandler = msgHandler;
				resumeAds();
				this.context = context;
				startRefresh();
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		try {
			synchronized (this) {
				// The container is torn down before the context is cleared and the manager is
				// unregistered.
				destroyAdsContainer();
				this.context = null;
				AdlibPlatform.getInstance().removeManager(this);
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
}
