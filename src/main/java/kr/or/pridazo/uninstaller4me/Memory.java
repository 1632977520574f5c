/*
 * Reports free and total space for a storage path chosen from environment variables or Android's
 * default directories, and turns byte counts into short text with a unit. Each size getter picks a
 * path, stores it in the shared file field, then asks that File for its space. The external
 * getters check the mount state first and return ERROR when storage is absent.
 */
package kr.or.pridazo.uninstaller4me;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Memory {

    /**
     * Returned by the external size getters when storage is not mounted; formatSize(-1) would give
     * "-1.0B".
     */
    public final int ERROR = -1;
    /**
     * Each size getter overwrites this before reading it, so it holds only the path last measured.
     */
    File file = null;


    public boolean externalMemoryAvailable() {

        String state = Environment.getExternalStorageState();

        // Read-only media still report space, so both mounted states count as available.
        if ( Environment.MEDIA_MOUNTED.equals(state) ||
              Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            return true;
        } else {
           return false;
        }
    }


    public long getAvailableInternalMemorySize() {

        // Uses the EXTERNAL_STORAGE path when that environment variable is set, otherwise the data
        // directory.
        if ( System.getenv("EXTERNAL_STORAGE") != null ) {
            String path = System.getenv("EXTERNAL_STORAGE");
            file = new File(path);
        } else {
            file = Environment.getDataDirectory();
        }

        return file.getUsableSpace();

    }


    public long getTotalInternalMemorySize() {

        if ( System.getenv("EXTERNAL_STORAGE") != null ) {
            String path = System.getenv("EXTERNAL_STORAGE");
            file = new File(path);
        } else {
            file = Environment.getDataDirectory();
        }

        return file.getTotalSpace();

    }


    public long getAvailableExternalMemorySize() {

        if ( externalMemoryAvailable() ) {
            if ( System.getenv("SECONDARY_STORAGE") != null ) {
                // The variable may list several paths separated by colons; the first is the SD card.
                String path = System.getenv("SECONDARY_STORAGE").split(":")[0];
                file = new File(path);
            } else {
                file = Environment.getExternalStorageDirectory();
            }
            return file.getUsableSpace();
        } else {
            return ERROR;
        }

    }


    public long getTotalExternalMemorySize() {

        if ( externalMemoryAvailable() ) {
            if ( System.getenv("SECONDARY_STORAGE") != null ) {
                String path = System.getenv("SECONDARY_STORAGE").split(":")[0];
                file = new File(path);
            } else {
                file = Environment.getExternalStorageDirectory();
            }
            return file.getTotalSpace();
        } else {
            return ERROR;
        }

    }


    @SuppressLint("DefaultLocale")
    public String formatSize(long size) {
        String suffix = null;
        double Size = size;

        // Divides by 1024 at most three times, so anything past GB stays in GB: 2 TB prints as
        // "2048.0GB".
        if (Size  >= 1024) {
            suffix = "KB";
            Size /= 1024;
            if (Size >= 1024) {
                suffix = "MB";
                Size /= 1024;
                if (Size >= 1024) {
                    suffix = "GB";
                    Size /= 1024;
                }
            }
        } else {
            suffix = "B";
        }

        // Locale.US keeps a dot as the decimal mark so parseDouble can read the text back.
        // Double.toString then drops trailing zeros: 1536 bytes gives 1.5 KB, "1.50" becomes 1.5,
        // and the result is "1.5KB".
        final double roundTo2decimal = Double.parseDouble(String.format(Locale.US, "%.2f", Size));
        StringBuilder resultBuffer = new StringBuilder(Double.toString(roundTo2decimal));

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

}
