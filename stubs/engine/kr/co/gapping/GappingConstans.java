// Stand-in for the 3D engine's kr.co.gapping.GappingConstans, which no registry serves: only the
// members this library calls.
package kr.co.gapping;

public final class GappingConstans {

	public enum DownloadStatus {
		SUCCESS, ERROR, DOWNLOADING
	}
}
