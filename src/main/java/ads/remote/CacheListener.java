/*
 * Callback through which RemoteCache reports how fetching and unpacking its archive ended.
 */
package ads.remote;

/**
 * Receives RemoteCache's result: the archive is downloaded and unpacked, the download failed, or
 * the archive could not be unpacked or the task was cancelled.
 */
public interface CacheListener {

    void remoteLoaded();

    void remoteFailed(String error);

    void remoteError(String error);
}
