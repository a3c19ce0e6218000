/*
 * Checks, through Robolectric's ShadowLog, that LogUtil writes nothing while its debug switch is
 * off, that with it on only its debug-only, error-only and exception calls write, and how the tag
 * name, a "_4.309" suffix and the class-name switch shape the tag.
 */
package com.rentanix.adlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

	private final LogUtil log = LogUtil.getInstance();

	/**
	 * The switches are set on the object from getInstance, so without this reset the next test
	 * could start with debug on, another tag name or class names shown.
	 */
	@After
	public void reset() {
		log.setDebug(false);
		log.setTagName("ADLIB_SDK");
		log.setDisplayClassName(false);
	}

	@Test
	public void debugSwitchGatesDebugOnlyLoggingAndNoUserKeepsTheRestSilent() {
		log.setUser("someone");
		log.info(getClass(), "info");
		log.debug(getClass(), "debug");
		log.error(getClass(), "error");
		log.logException(getClass(), new Exception("x"));
		log.debugOnly(getClass(), "hidden");
		// With debug off, none of these five calls writes under the tag, even with a user set.
		assertTrue(ShadowLog.getLogsForTag("ADLIB_SDK_4.309").isEmpty());

		log.setDebug(true);
		log.debugOnly(getClass(), "d");
		log.errorOnly(getClass(), "e");
		log.debugException(getClass(), new IllegalStateException("boom"));
		log.info(getClass(), "still no user");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ADLIB_SDK_4.309");
		// Three lines, in call order: debugOnly as DEBUG, errorOnly as ERROR, then debugException,
		// whose text starts with "e:" and the exception; info still writes nothing.
		assertEquals(3, logs.size());
		assertEquals(Log.DEBUG, logs.get(0).type);
		assertEquals(Log.ERROR, logs.get(1).type);
		assertTrue(logs.get(2).msg.startsWith("e:java.lang.IllegalStateException: boom"));
	}

	@Test
	public void tagShowsTheClassNameOnlyWhenAsked() {
		log.setDebug(true);
		log.setTagName("APP");
		log.debugOnly(getClass(), "plain");
		log.setDisplayClassName(true);
		log.debugOnly(getClass(), "named");
		log.debugOnly(null, "no class");
		// The "plain" call and the null-class call both land under APP_4.309; only a call with a
		// class while the switch is on gets the tag APP<class name>, with no suffix.
		assertEquals(2, ShadowLog.getLogsForTag("APP_4.309").size());
		assertEquals("named", ShadowLog.getLogsForTag("APP<" + getClass().getName() + ">").get(0).msg);
	}
}
