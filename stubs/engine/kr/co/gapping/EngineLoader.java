// Stand-in for the 3D engine's kr.co.gapping.EngineLoader, which no registry serves. The engine
// itself is not rebuilt: load only logs which downloaded engine it was given.
package kr.co.gapping;

import android.content.Context;
import android.util.Log;

public final class EngineLoader {

	private static EngineLoader instance = null;

	public static synchronized EngineLoader getInstance() {
		if (instance == null) {
			instance = new EngineLoader();
		}
		return instance;
	}

	public boolean is64Bit() {
		return System.getProperty("os.arch").contains("64");
	}

	public void load(Context context, String engineName) {
		Log.i("GAPPING", "load engine " + engineName);
	}
}
