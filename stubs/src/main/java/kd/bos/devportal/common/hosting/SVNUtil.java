// Stand-in for the host platform: SVN client working on a local repository folder (setting kd.bos.svn.root).
package kd.bos.devportal.common.hosting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

public class SVNUtil {

    /** Copies the repository into the working folder named by "localpath". */
    public static JSONObject checkOutFiles(JSONObject svnMsg) {
        try {
            Path local = Paths.get(svnMsg.getString("localpath"));
            Path repo = repository();
            Files.createDirectories(local);
            try (Stream<Path> files = Files.walk(repo)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = local.resolve(repo.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        // Each file is copied as plain content, so no .svn working-copy metadata
                        // is written, unlike a real SVN checkout, which creates that
                        // administrative folder.
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            svnMsg.put("error", "svn checkout failed: " + e.getMessage());
        }
        return svnMsg;
    }

    /** Copies the given working files into the repository at their place under "localpath". */
    public static JSONObject commitToSVN(List<String> files, JSONObject svnMsg) {
        try {
            Path local = Paths.get(svnMsg.getString("localpath"));
            Path repo = repository();
            for (String file : files) {
                Path target = repo.resolve(local.relativize(Paths.get(file)).toString());
                Files.createDirectories(target.getParent());
                // The repository file is overwritten in place, so no earlier revision is kept,
                // unlike an SVN commit, which records each commit as a new revision.
                Files.copy(Paths.get(file), target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            svnMsg.put("error", "svn commit failed: " + e.getMessage());
        }
        return svnMsg;
    }

    private static Path repository() throws IOException {
        String root = System.getProperty("kd.bos.svn.root");
        if (root == null || !Files.isDirectory(Paths.get(root))) {
            throw new IOException("no SVN repository folder (kd.bos.svn.root): " + root);
        }
        return Paths.get(root);
    }
}
