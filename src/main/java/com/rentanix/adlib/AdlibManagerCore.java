/*
 * Subclasses supply the ad-specific parts through the abstract hooks. onCreate stores the context,
 * builds the schedule and only then calls attach, so attach always sees a built schedule. A
 * RefreshThread advances scheduleIndex through the schedule, updating elapsedTime and
 * scheduleIndex while holding the manager's monitor. The volatile paused flag lets pauseAds and
 * resumeAds stop and restart the count from another thread.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * State and lifecycle shared by the banner and interstitial managers. The app creates a manager,
 * then calls onCreate with its Activity to start it.
 */
public abstract class AdlibManagerCore {

	protected String adlibKey;
	protected Context context;
	protected Handler eventHandler;
	protected Handler preloadHandler;
	protected JSONObject preloadedAd;
	protected ViewGroup adsContainer;
	protected Thread refreshThread;

	/**
	 * Each item names a platform code and how many seconds it stays current; with an empty list
	 * the refresh thread counts seconds but never moves on.
	 */
	protected final List<ScheduleItem> schedule = new ArrayList<ScheduleItem>();
	protected boolean scheduleReady = false;
	protected int scheduleIndex = 0;
	protected int elapsedTime = 0;

	private volatile boolean paused = false;

	protected class ScheduleItem {
		public String platformCode;
		public int interval;
	}

	// Counts each unpaused second; when the current item's interval is reached the count restarts
	// and the schedule moves on to the next item, wrapping at the end.
	protected class RefreshThread extends Thread {
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the thread, which is what stopRefresh
					// relies on to stop it.
					return;
				}
				if (paused) {
					continue;
				}
				synchronized (AdlibManagerCore.this) {
					elapsedTime++;
					// Example: with intervals [3, 5], after 3 counted seconds the index goes from
					// 0 to 1, and after 5 more it wraps back to 0.
					if (!schedule.isEmpty() && elapsedTime >= schedule.get(scheduleIndex).interval) {
						elapsedTime = 0;
						scheduleIndex = (scheduleIndex + 1) % schedule.size();
					}
				}
			}
		}
	}

	public void onCreate(Context context) {
		this.context = context;
		initSchedule();
		attach(context);
	}

	public String getAdlibKey() {
		return adlibKey;
	}

	/**
	 * Only the seconds count is cleared; scheduleIndex keeps its place in the schedule.
	 */
	protected void resetState() {
		elapsedTime = 0;
	}

	protected void pauseAds() {
		paused = true;
	}

	protected void resumeAds() {
		paused = false;
	}

	protected void stopRefresh() {
		if (refreshThread != null) {
			refreshThread.interrupt();
			refreshThread = null;
		}
	}

	protected void destroyAdsContainer() {
		if (adsContainer != null) {
			adsContainer.removeAllViews();
			adsContainer = null;
		}
	}

	protected abstract void attach(Context context);

	public abstract void setAdlibKey(String mediaKey);

	protected abstract void initSchedule();

	protected abstract void clearSchedule();

	protected abstract void startRefresh();

	public abstract void onPause(Context context);

	public abstract void onResume(Context context);

	public abstract void onResume(Context context, Handler msgHandler);

	public abstract void onDestroy(Context context);
}
