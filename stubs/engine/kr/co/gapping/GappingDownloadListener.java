// Stand-in for the 3D engine's kr.co.gapping.GappingDownloadListener, which no registry serves:
// hears how an engine or resource download went.
package kr.co.gapping;

public interface GappingDownloadListener {

	void onDownload(GappingConstans.DownloadStatus status);
}
