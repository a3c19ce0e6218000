/*
 * Starts a banner ad through the shared platform singleton and passes platform messages on to an
 * optional handler supplied by the caller. The handler built in attach restarts the banner on
 * message code 3 and copies every other message to the parent handler. The schedule and refresh
 * hooks do nothing here. Resume resets state and stores the context; destroy drops the context and
 * parent handler, then removes this manager from the platform.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

import kr.co.gapping.GappingDownloadListener;

public final class AdlibBannerManager extends AdlibManagerCore {
	
	/**
	 * Passed unchanged to every startBanner call; stays null when the one-argument constructor is
	 * used.
	 */
	private GappingDownloadListener downloadListener;
	/**
	 * Gets copies of platform messages other than code 3; null after onDestroy, so later messages
	 * are dropped.
	 */
	private Handler parentHandler;
	
	public AdlibBannerManager (String mediaKey){
		adlibKey = mediaKey;
	}
	
	public AdlibBannerManager (String mediaKey, Handler downloadHandler, GappingDownloadListener downListener){
		adlibKey = mediaKey;
		parentHandler=downloadHandler;
		downloadListener=downListener;
	}

	@Override
	protected void attach(Context context) {
		// The no-argument Handler binds to the calling thread's looper, so attach has to run on a
		// thread that has one.
		Handler msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 3:
					// The restart hands this wrapper to the platform again, so later messages still
					// pass through it.
					AdlibPlatform.getInstance().startBanner(context, adlibKey, AdlibBannerManager.this, this, downloadListener);
					break;
				default:
					if(parentHandler != null)
						parentHandler.sendMessage(Message.obtain(msg));
					break;
				}
			}
		};
		AdlibPlatform.getInstance().startBanner(context, adlibKey, this, msgHandler, downloadListener);
	}

	@Override
	public final void setAdlibKey(String mediaKey) {
		adlibKey = mediaKey;
	}
	
	@Override
	protected void initSchedule() {
	}
	@Override
	protected void clearSchedule() {
	}
	@Override
	protected void startRefresh() {
	}

	@Override
	public void onPause(Context context) {
		try {
			synchronized (this) {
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
				this.context = context;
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
				this.context = context;
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		try {
			synchronized (this) {
				this.context = null;
				// Clearing this before removal stops later messages from reaching the caller.
				parentHandler=null;
				AdlibPlatform.getInstance().removeManager(this);
			}
		} catch (Exception e) {
			LogUtil.getInstance().debugException(this.getClass(), e);
		}
	}
}
