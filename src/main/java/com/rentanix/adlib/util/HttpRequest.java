/*
 * Each call starts its own thread and opens the URL with a 10 s connect timeout and a 30 s read
 * timeout. It reads the whole body into memory before posting a single message.
 */
package com.rentanix.adlib.util;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request off the UI thread. A given handler gets 1 with the body as a String, or -1
 * when the request fails or the server answers with an error.
 */
public final class HttpRequest {

	public enum Method {
		GET
	}

	public void request(final String url, final Handler handler, final Method method) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method.name());
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					// A status of 400 or above leaves body null, so the handler gets -1 and the
					// error body is never read.
					if (conn.getResponseCode() < 400) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
						in.close();
						// The bytes are decoded as UTF-8, whatever charset the response declares.
						body = out.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
				// With a null handler the request still runs, but no message is posted.
				if (handler != null) {
					if (body != null) {
						handler.sendMessage(Message.obtain(handler, 1, body));
					} else {
						handler.sendEmptyMessage(-1);
					}
				}
			}
		}).start();
	}
}
