/*
 * A JUnit rule that, before each test, creates a temporary folder, starts an AdServer on it and
 * points AdlibConfig's server URL at that server, then stops the server afterwards. Tests write
 * files with put and build URLs with url. The static helpers record handler messages as strings
 * and pump Robolectric's main looper.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import adserver.AdServer;

/** Starts the ad-server stand-in on a folder of its own and points AdlibConfig at it. */
public class AdServerRule extends ExternalResource {

	public File dir;
	public AdServer server;

	@Override
	protected void before() throws Throwable {
		dir = Files.createTempDirectory("ads").toFile();
		server = new AdServer(0, dir);
		AdlibConfig.getInstance().setServerUrl(server.url());
	}

	@Override
	protected void after() {
		server.stop();
	}

	public void put(String path, String content) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path) {
		return server.url() + path;
	}

	// A main-looper handler that keeps "what" or "what:obj" of each message.
	public static Handler recorder(final List<String> got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Example: what 1 with a String obj records "1:body", and what -1 with no obj
				// records "-1".
				got.add(msg.obj == null ? String.valueOf(msg.what) : msg.what + ":" + msg.obj);
			}
		};
	}

	public static List<String> list() {
		return new CopyOnWriteArrayList<String>();
	}

	// Runs the main looper until the condition holds, for 5 s at most.
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of an idle plus a 10 ms sleep make the 5 s bound; background threads get real
		// time to finish while queued main-looper messages run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not reached in 5 s", condition.getAsBoolean());
	}
}
