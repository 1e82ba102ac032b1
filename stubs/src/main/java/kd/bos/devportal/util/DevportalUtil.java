// Stand-in for the host platform: developer-portal file helpers (path check, unzip).
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONObject;

public class DevportalUtil {

    /** Refuses a path that climbs out of its folder ("..") and returns it unchanged otherwise. */
    public static String checkFilePath(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("illegal file path: " + path);
            }
        }
        return path;
    }

    /** Unzips the zip file into a new temp folder and returns that folder; a failure is put as "error". */
    public static String unZipSingleFile(String zipFileName, JSONObject result) {
        try (InputStream in = Files.newInputStream(Paths.get(checkFilePath(zipFileName)));
             ZipInputStream zip = new ZipInputStream(in)) {
            Path dir = Files.createTempDirectory("ctbotp-unzip");
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dir.resolve(checkFilePath(entry.getName()));
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
            return dir.toString();
        } catch (IOException | IllegalArgumentException e) {
            result.put("error", "unzip " + new File(zipFileName).getName() + " failed: " + e.getMessage());
            return null;
        }
    }
}
