// Stand-in for the host platform: developer-portal file cleanup.
package kd.bos.devportal.common.util;

import java.io.File;

public class AppUtils {

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(String path) {
        delete(new File(path));
    }

    /** Deletes the working files under a folder, keeping the zip archives made there. */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".zip")) {
                    delete(file);
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
