// Stand-in for the host platform: temp file cache keeping uploads in memory behind download URLs.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes and returns their URL: {@code <host URL>/tempfile/download.do?configKey=..&id=..}. */
    public String saveAsUrl(byte[] data) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, data);
        return RequestContext.get().getDomainUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** The file saved under the id, or null when the key or id is unknown. */
    public Content get(String configKey, String id) {
        byte[] data = CONFIG_KEY.equals(configKey) && id != null ? files.get(id) : null;
        return data == null ? null : new Content(data);
    }

    public static class Content {
        private final byte[] data;

        Content(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
