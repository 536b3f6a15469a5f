/*
 * Keeps an ad content zip in app-private storage under cacheKey and downloads it again only when
 * it is missing or the server's Last-Modified time is newer than the one saved in shared
 * preferences. DownloadTask does the check, the download and the extraction into the cache
 * directory on a background thread, then reports success or failure to listener. The task reads
 * the public cacheKey, context and listener fields.
 */
package ads.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteCache {

    public String cacheKey;
    public Context context;
    public CacheListener listener;

    /**
     * Looks in the app's private files directory; with no context, or if the lookup throws, the
     * file counts as missing.
     */
    public boolean fileExists(String cacheKey) {

        boolean fileExists = false;
        if (context != null) {
            try {
                File file = context.getFileStreamPath(cacheKey);
                fileExists = file.exists();
            } catch (NullPointerException e) {
                // The lookup failed, so the file is treated as missing
            }
        }

        return fileExists;
    }

    public class DownloadTask extends AsyncTask<String, String, String> {
        public void onPreExecute() {
            super.onPreExecute();
        }

        public String doInBackground(String... aurl) {

            try {

                URL url = new URL(aurl[0]);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                conn.getExpiration();
                conn.getLastModified();

                conn.connect();

                long timenow = System.currentTimeMillis();
                // A missing or unparsable header falls back to the current time, so a server
                // without Last-Modified usually looks newer than the stored value and the file is
                // downloaded again.
                long expiryDate = conn.getHeaderFieldDate("Expires", timenow);

                long lastModifiedDate = conn.getHeaderFieldDate("Last-Modified", timenow);
                int totalSize = conn.getContentLength();

                long localLastModified = getLastModified();

                // For example, a stored 1000 and a header value of 2000 force a download, while
                // equal values skip it.
                boolean updateNeeded = (lastModifiedDate > localLastModified);

                if (!fileExists(cacheKey) || updateNeeded) {

                    try (InputStream input = new BufferedInputStream(url.openStream());
                         FileOutputStream output = context.openFileOutput(cacheKey, Application.MODE_PRIVATE)) {

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Progress is the percent of getContentLength read so far, so 512 of
                            // 2048 bytes publishes "25".
                            publishProgress("" + (int) ((total * 100) / totalSize));
                            output.write(data, 0, count);
                        }

                        output.flush();
                    }

                    // Saved only after the copy completes, so a download that throws leaves the
                    // old timestamp in place.
                    setLastModified(lastModifiedDate);
                }

                // Extraction runs every time, even when the cached zip was reused; the trailing
                // slash is what FileUtils.unzip expects.
                String destinationPath = context.getCacheDir().toString() + "/";
                String zipName = Uri.fromFile(context.getFileStreamPath(cacheKey)).getPath();

                boolean unzipped = FileUtils.unzip(zipName, destinationPath);
                if (!unzipped) {

                    Log.e("DemoAds", "Unzip failed");
                    listener.remoteError("No fill");
                    return null;
                }

                // Listener callbacks in this method run on the background thread, not the UI
                // thread.
                listener.remoteLoaded();

            } catch (MalformedURLException e) {
                Log.w("DemoAds", "url error : " + e.getMessage());
                listener.remoteFailed("url error : " + e.getMessage());
            } catch (IOException e) {
                Log.w("DemoAds", "io error : " + e.getMessage());
                listener.remoteFailed("io error : " + e.getMessage());
            } catch(Exception e) {

                Log.w("DemoAds", "e error : " + e.getMessage());
                listener.remoteFailed("unknown error : " + e.getMessage());
            }

            return null;
        }

        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }


        public void onPostExecute(String unused) {
            super.onPostExecute(unused);

        }

        public void onCancelled() {
            super.onCancelled();
            listener.remoteError("No fill");
        }
    }

    /**
     * Stored in the customAds preferences under cacheKey itself, so each key keeps its own
     * timestamp.
     */
    public void setLastModified(long lastModified) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("customAds", Activity.MODE_PRIVATE);
            prefs.edit().putLong(cacheKey, lastModified).apply();
        }
    }

    /**
     * Returns 0 when there is no context or nothing is stored, so any positive server time counts
     * as newer.
     */
    public long getLastModified() {
        long lastModified = 0;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("customAds", Activity.MODE_PRIVATE);
            lastModified = prefs.getLong(cacheKey, 0);
        }
        return lastModified;
    }


}
