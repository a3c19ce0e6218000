/*
 * Exercises FileDownloader's three entry points against AdServerRule's files. downloadWithHandler
 * saves to NativeResourceCache's path. downloadWithListener saves to a given path, with resume,
 * whole-file fallback, duplicate and retry-limit handling. downloadEngine picks a file by CPU word
 * size and writes it to AdlibConfig's engine path.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanix.adlib.nativead.NativeResourceCache;
import com.rentanix.adlib.util.FileDownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kr.co.gapping.GappingDownloadListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	private final List<String> heard = AdServerRule.list();
	private final GappingDownloadListener listener = status -> heard.add(status.name());

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void handlerDownloadLandsInTheCacheOrFails() throws Exception {
		ads.put("res/a.png", "0123456789");
		List<String> got = AdServerRule.list();
		new FileDownloader().downloadWithHandler(ads.url("/res/a.png"), AdServerRule.recorder(got));
		new FileDownloader().downloadWithHandler(ads.url("/res/none.png"), AdServerRule.recorder(got));
		AdServerRule.waitUntil(() -> got.size() == 2);
		// The handler gets 2 for a stored file and -2 for a missing one; their order is left open.
		assertTrue(got.containsAll(Arrays.asList("2", "-2")));
		// The saved copy sits where NativeResourceCache maps the URL, so later cache lookups find
		// it.
		assertEquals("0123456789", read(NativeResourceCache.getInstance().getLocalPath(ads.url("/res/a.png"))));
	}

	@Test
	public void listenerHearsSuccessAndDownloadingWhilePending() throws Exception {
		ads.put("res/b.bin", "abc");
		String path = new File(ads.dir, "out/b.bin").getPath();
		FileDownloader downloader = new FileDownloader();
		downloader.downloadWithListener(ads.url("/res/b.bin"), path, listener);
		// A second downloader asking for the same URL while the first is still running hears
		// DOWNLOADING at once instead of fetching again, and the first then reports SUCCESS.
		new FileDownloader().downloadWithListener(ads.url("/res/b.bin"), path, listener);
		AdServerRule.waitUntil(() -> heard.size() == 2);
		assertEquals("[DOWNLOADING, SUCCESS]", heard.toString());
		assertEquals("abc", read(path));

		// the same downloader takes the next file
		ads.put("res/f.bin", "f");
		String next = new File(ads.dir, "out/f.bin").getPath();
		downloader.downloadWithListener(ads.url("/res/f.bin"), next, listener);
		AdServerRule.waitUntil(() -> heard.size() == 3);
		assertEquals("SUCCESS", heard.get(2));
		assertEquals("f", read(next));
	}

	@Test
	public void partialFileIsCompletedWithARangeRequest() throws Exception {
		ads.put("res/c.bin", "0123456789");
		// A four-byte partial file is already at the target, so the download asks only for the
		// rest, as the logged "Range: bytes=4-" request shows.
		ads.put("out/c.bin", "0123");
		String path = new File(ads.dir, "out/c.bin").getPath();
		new FileDownloader().downloadWithListener(ads.url("/res/c.bin"), path, listener);
		AdServerRule.waitUntil(() -> heard.size() == 1);
		assertEquals("[SUCCESS]", heard.toString());
		assertEquals("0123456789", read(path));
		assertEquals("GET /res/c.bin Range: bytes=4-", ads.server.requests.get(1));

		// a complete file is kept and counts as downloaded
		new FileDownloader().downloadWithListener(ads.url("/res/c.bin"), path, listener);
		AdServerRule.waitUntil(() -> heard.size() == 2);
		assertEquals("[SUCCESS, SUCCESS]", heard.toString());
		assertEquals("0123456789", read(path));
	}

	@Test
	public void serverThatIgnoresTheRangeGivesTheWholeFile() throws Exception {
		// A bare JDK server that answers every request with 200 and all ten bytes, whatever Range
		// was asked for.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 10);
			exchange.getResponseBody().write("0123456789".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		whole.start();
		ads.put("out/e.bin", "0123");
		String path = new File(ads.dir, "out/e.bin").getPath();
		new FileDownloader().downloadWithListener("http://127.0.0.1:" + whole.getAddress().getPort() + "/e.bin", path, listener);
		AdServerRule.waitUntil(() -> heard.size() == 1);
		whole.stop(0);
		assertEquals("[SUCCESS]", heard.toString());
		// The file holds ten bytes, not "0123" plus ten, because a 200 answer to a ranged request
		// replaces the partial file instead of being appended to it.
		assertEquals("0123456789", read(path));
	}

	@Test
	public void urlTriedFiveTimesIsNotFetchedAgain() throws Exception {
		String path = new File(ads.dir, "out/d.bin").getPath();
		// Each of the five tries hits a missing file and waits for its own report before the next
		// try starts.
		for (int i = 1; i <= 5; i++) {
			new FileDownloader().downloadWithListener(ads.url("/res/d.bin"), path, listener);
			int tries = i;
			AdServerRule.waitUntil(() -> heard.size() == tries);
		}
		// Once the file exists, a sixth try still reports ERROR without any request, so the server
		// log stays at five.
		ads.put("res/d.bin", "late");
		new FileDownloader().downloadWithListener(ads.url("/res/d.bin"), path, listener);
		AdServerRule.waitUntil(() -> heard.size() == 6);
		assertEquals("ERROR", heard.get(5));
		assertEquals(5, ads.server.requests.size());
	}

	@Test
	public void engineIsFetchedForThisCpuAndLoaded() throws Exception {
		// Any os.arch containing 64, e.g. amd64 or aarch64, picks the _64 file; any other value
		// picks _32.
		String bits = System.getProperty("os.arch").contains("64") ? "64" : "32";
		ads.put("files/trid1127_" + bits + ".zip", "engine");
		File engine = new File(AdlibConfig.getInstance().getEnginePath());
		engine.delete();
		new FileDownloader().downloadEngine(RuntimeEnvironment.getApplication(), ads.url("/files/engine.zip"), listener);
		AdServerRule.waitUntil(() -> heard.size() == 1);
		assertEquals("[SUCCESS]", heard.toString());
		// Only the folder of /files/engine.zip is kept; trid1127_64.zip or trid1127_32.zip takes
		// the place of the URL's own file name.
		assertEquals("GET /files/trid1127_" + bits + ".zip", ads.server.requests.get(0));
		assertEquals("engine", read(engine.getPath()));
		// Besides writing the file, downloadEngine logs the load under the tag GAPPING; the entry
		// checked is the second one.
		assertEquals("load engine /trid1127.zip", ShadowLog.getLogsForTag("GAPPING").get(1).msg);

		engine.delete();
		// With the engine file deleted, a URL whose folder holds no engine file ends in ERROR.
		new FileDownloader().downloadEngine(RuntimeEnvironment.getApplication(), ads.url("/other/engine.zip"), listener);
		AdServerRule.waitUntil(() -> heard.size() == 2);
		assertEquals("ERROR", heard.get(1));
	}
}
