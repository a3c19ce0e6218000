/*
 * Holds one shared queue of MediaPlayer objects, created lazily. It is a ConcurrentLinkedQueue, so
 * players can be added and polled from different threads without extra locking.
 */
package com.rentanix.adlib.nativead;

import android.media.MediaPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the native ads' media players; AdlibVideoPlayer stops and releases the head of the queue
 * before its own video starts.
 */
public final class NativeAdManager {

	private static NativeAdManager instance = null;

	public final Queue<MediaPlayer> mediaPlayers = new ConcurrentLinkedQueue<MediaPlayer>();

	public static synchronized NativeAdManager getInstance() {
		if (instance == null) {
			instance = new NativeAdManager();
		}
		return instance;
	}
}
