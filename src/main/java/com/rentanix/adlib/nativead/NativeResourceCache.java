/*
 * Maps each resource URL to a fixed file path under adlib/res in the temp folder, and reports
 * whether a file already exists there.
 */
package com.rentanix.adlib.nativead;

import java.io.File;

/**
 * Where downloaded ad resources are kept: java.io.tmpdir, which Android points at the app's cache.
 */
public final class NativeResourceCache {

	private static NativeResourceCache instance = null;

	public static synchronized NativeResourceCache getInstance() {
		if (instance == null) {
			instance = new NativeResourceCache();
		}
		return instance;
	}

	// One file a URL, named by the URL's hash and its last path part.
	public String getLocalPath(String url) {
		// Characters other than letters, digits, dot, underscore and hyphen become underscores.
		// The hex hash prefix gives different URLs that end in the same name different files
		// unless their hashes collide, e.g. ".../a.png" becomes "<hash>_a.png".
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(System.getProperty("java.io.tmpdir"), "adlib/res/" + Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	public File getCachedResource(String url) {
		File file = new File(getLocalPath(url));
		return file.exists() ? file : null;
	}
}
