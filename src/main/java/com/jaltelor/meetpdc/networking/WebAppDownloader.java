package com.jaltelor.meetpdc.networking;

/**
 * Downloads the web app's zip to the path given and answers its delegate "ok" or "ko".
 */
public class WebAppDownloader extends ResourceDownloader {

    /**
     * Sends no Authorization header. Every error message collapses to "ko" and success to "ok".
     */
    public WebAppDownloader(final WebAppDownloaderResponse delegate, String path) {
        super(new ResourceDownloader.ResourceDownloaderResponse() {
            @Override
            public void downloadComplete(String errorMsg) {
                delegate.downloadComplete(errorMsg == null ? "ok" : "ko");
            }
        }, path, null);
    }

    public interface WebAppDownloaderResponse {
        void downloadComplete(String result);
    }
}
