/*
 * Keeps one process-wide settings object, created on the first getInstance call. Every ad request
 * reads its server URL, and the engine path fixes where the downloaded engine archive is written
 * and measured.
 */
package com.rentanix.adlib;

import java.io.File;

/**
 * The library's settings: the ad server's address, which the app sets, and where the 3D engine is
 * kept.
 */
public final class AdlibConfig {

	private static AdlibConfig instance = null;

	private String serverUrl = null;

	public static synchronized AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	// java.io.tmpdir is the app's own cache folder on Android.
	public String getEnginePath() {
		return new File(System.getProperty("java.io.tmpdir"), "adlib/engine/trid1127.zip").getPath();
	}

	public long getEngineLength() {
		// Returns 0 while the engine file does not exist yet, because File.length gives 0 for a
		// missing file.
		return new File(getEnginePath()).length();
	}
}
