/*
 * Offers two static helpers for ad content on disk: one decodes an image file into a bitmap if the
 * file exists, the other extracts a zip archive into a directory and logs and returns false on any
 * I/O failure.
 */
package ads.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public  class FileUtils {

    /**
     * Returns null when no file exists at path; otherwise returns whatever
     * BitmapFactory.decodeFile gives.
     */
    public static Bitmap decodeBitmap (String path) {
        File f = new File(path);
        if (f.exists()) {
            return BitmapFactory.decodeFile(path);
        }

        return null;
    }
    /**
     * Entry names are appended directly to destinationPath, so the caller passes a directory
     * ending in a separator; without it every target fails the check below and is skipped.
     */
    public static boolean unzip(String zipPath, String destinationPath) {

        try (FileInputStream inStream = new FileInputStream(zipPath);
             ZipInputStream zipStream = new ZipInputStream(inStream)) {

            ZipEntry zEntry = null;
            while ((zEntry = zipStream.getNextEntry()) != null) {
                // Skip entries whose path would lead outside the destination directory
                File target = new File(destinationPath + zEntry.getName());
                if (!target.getCanonicalPath().startsWith(new File(destinationPath).getCanonicalPath() + File.separator)) {
                    continue;
                }

                //Is this a directory ?
                if (zEntry.isDirectory()) {

                    File file = new File(destinationPath + zEntry.getName());
                    file.mkdirs();
                } else {//file entry

                    // Parent directories are not created here, so if one is missing the open
                    // throws and the whole unzip returns false.
                    try (FileOutputStream fOutput = new FileOutputStream(destinationPath + zEntry.getName())) {
                        int size;
                        byte[] buffer = new byte[1024];
                        while ((size = zipStream.read(buffer)) != -1) {
                            fOutput.write(buffer, 0, size);
                        }
                    }
                    zipStream.closeEntry();
                }//IF ends here

            }//while ends here

        } catch (FileNotFoundException e) {
            Log.e("DemoAds", e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e("DemoAds", e.getMessage());
            return false;
        }

        return true;
    }
}
