// Stand-in for the host platform: JSON (fastjson) and base64 serialization of beans.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** The object's JSON, base64 encoded. */
    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(toJsonString(obj).getBytes(StandardCharsets.UTF_8));
    }
}
