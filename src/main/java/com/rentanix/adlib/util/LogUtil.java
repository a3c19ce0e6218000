/*
 * Process-wide logger that writes to Android's Log only when switched on. It has two switches:
 * enabled gates info, debug, error, logException and dumpViewTree, while debugEnabled gates
 * debugOnly, errorOnly and debugException. setUser turns both on when the MD5 of the given id
 * matches a stored hash, and setDebug sets the second alone. Each method picks its tag the same
 * way and swallows any exception raised while logging, reporting it under the bare tag instead.
 */
package com.rentanix.adlib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogUtil {

	private static LogUtil instance = null;

	private String tagName = "ADLIB_SDK";
	
	private boolean enabled = false;
	private boolean debugEnabled = false;
	private boolean displayClassName = false;

	/**
	 * Lazily creates the single instance on first call; settings made through it apply to every
	 * caller.
	 */
	public static LogUtil getInstance(){
		if(instance == null){
			instance = new LogUtil();
		}
		return instance;
	}
	
	public void setUser(String userid){
		// logging is only turned on for a user id whose MD5 hash matches
		try{
			// A mismatch clears enabled but leaves debugEnabled as it was; a null id throws inside
			// md5 and also clears enabled.
			if(md5(userid).equals("39CBF70D78B17A3619E7028066B294C8")){
				enabled = true;
				debugEnabled = true;
			}else{
				enabled = false;
			}
		}catch(Exception e){
			enabled = false;
		}
	}

	public void setDebug(boolean isDebug) {
		debugEnabled = isDebug;
	}

	public void setTagName(String tagName){
		this.tagName = tagName;
	}

	public void setDisplayClassName(boolean isDisplay){
		displayClassName = isDisplay;
	}

	public final void info(Class<?> aClass , String message) {
		if(enabled){
			try {
				// The class name goes into the tag only when displayClassName is set and a class
				// is given; otherwise tagName gets a fixed suffix.
				if(!displayClassName || aClass == null){
					Log.i(tagName + "_4.309", message);
				} else{
					Log.i(tagName + "<"+aClass.getName()+">", message);
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}

	public final void debug(Class<?> aClass , String message) {
		if(enabled){
			try {
				if (aClass == null || !displayClassName) {
					Log.d(tagName + "_4.309", message);
				} else {
					Log.d(tagName + "<"+aClass.getName()+">", message);
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}

	public final void error(Class<?> aClass , String message) {
		if(enabled){
			try {
				if (aClass == null || !displayClassName) {
					Log.e(tagName + "_4.309", message);
				} else {
					Log.e(tagName + "<"+aClass.getName()+">", message);
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}
	
	public final void logException(Class<?> aClass, Exception e) {
		if(enabled){
			try {
				// Under the class-name tag only the message is logged; the other tag also carries
				// the full stack trace.
				if (!displayClassName || aClass == null) {
					Log.e(tagName + "_4.309", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
				} else {
					Log.e(tagName + "<"+aClass.getName()+">", "e:" + e.toString() + ", msg:" + e.getMessage());
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}

	public final void debugOnly(Class<?> aClass , String message) {
		if(debugEnabled){
			try {
				if (!displayClassName || aClass == null) {
					Log.d(tagName + "_4.309", message);
				} else {
					Log.d(tagName + "<"+aClass.getName()+">", message);
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}
	
	public final void errorOnly(Class<?> aClass , String message) {
		if(debugEnabled){
			try {
				if (!displayClassName || aClass == null) {
					Log.e(tagName + "_4.309", message);
				} else {
					Log.e(tagName + "<"+aClass.getName()+">", message);
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}
	
	public final void debugException(Class<?> aClass, Exception e) {
		if(debugEnabled){
			try {
				if (!displayClassName || aClass == null) {
					Log.e(tagName + "_4.309", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
				} else {
					Log.e(tagName + "<"+aClass.getName()+">", "e:" + e.toString() + ", msg:" + e.getMessage());
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}

	private static String md5(String in)
	{
		MessageDigest digest;
		
		try
		{
			digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
			// ids.
			digest.update(in.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			return "";
		}
		
		byte[] bytes = digest.digest();
		int l = bytes.length;
		String ret = new String();
		
		for(int i = 0; i < l; i++)
		{
			int value = 0xFF & bytes[i];
			
			// Pads single-digit bytes so each contributes two hex characters: 0x0A gives 0A after
			// uppercasing, and the 16-byte digest gives 32 characters.
			if(value <= 0xF)
			{
				ret += "0";
			}
			
			ret += Integer.toHexString(value);
		}
		
		ret = ret.toUpperCase();
		return ret;
	}

	public final void dumpViewTree( ViewGroup vg , String preP ) {
		if(enabled){
			try {
				String p = "";
				View child = null;
				int k = 0;
				for( k = 0 ; k < vg.getChildCount() ; k++ ) {
					child = vg.getChildAt(k);
					// Example: child 1 of three under prefix root logs root | [1/2] TextView -1,
					// where -1 is the id of a view without one; nested groups extend the prefix as
					// the method recurses.
					p = preP + " | " + "[" + k + "/" + ( vg.getChildCount() - 1 ) + "] " + child.getClass().getSimpleName() + " " + child.getId();
					Log.v( tagName , p );
					if( child instanceof ViewGroup ) {
						dumpViewTree( ( ViewGroup ) child , p );
					}
				}
			} catch (Exception e1) {
				Log.e(tagName, "error : "+e1.getMessage());
			}
		}
	}

	private static String stackTraceToString(StackTraceElement[] st) {
		// A null array gives an empty string rather than throwing.
		if (st == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (StackTraceElement stackTraceElement : st) {
			result.append(stackTraceElement.toString()).append("\n");
		}

		return result.toString();
	}

}
