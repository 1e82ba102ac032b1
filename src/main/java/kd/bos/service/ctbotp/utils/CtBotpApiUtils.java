/*
 * Sends HTTP requests to another tenant's open API. post and get build the relative path, and get
 * appends URL-encoded query parameters. Both hand the path to call, which prefixes the base
 * address from the system property ctbotp.api.url and puts the tenant and data center in the
 * tenantid and accountid headers. Every failure (encoding error, non-200 status or any exception)
 * is logged and turns into an empty string, so callers test for blank text instead of catching.
 */
package kd.bos.service.ctbotp.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调用其他租户的开放接口（地址取设置 ctbotp.api.url），租户与数据中心放在请求头 tenantid、accountid
 */
public class CtBotpApiUtils {

    private static final Log log = LogFactory.getLog(CtBotpApiUtils.class);

    /**
     * POST json，返回应答文本，失败时为空串
     */
    public static String post(String tenantId, String accountId, CtApiUrlEnum api, String jsonBody) {
        return call(tenantId, accountId, api.getUrl(), jsonBody);
    }

    /**
     * GET，参数拼在地址上，返回应答文本，失败时为空串
     */
    public static String get(String tenantId, String accountId, CtApiUrlEnum api, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(api.getUrl());
        // The first parameter opens the query with '?' and each later one joins with '&'; e.g.
        // {a=1, b="x y"} gives ?a=1&b=x+y. Empty params leave the URL unchanged.
        char sep = '?';
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                url.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                sep = '&';
            }
        } catch (java.io.UnsupportedEncodingException e) {
            log.error(e);
            return "";
        }
        // A null body makes call send a GET.
        return call(tenantId, accountId, url.toString(), null);
    }

    private static String call(String tenantId, String accountId, String path, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("ctbotp.api.url") + path).openConnection();
            conn.setRequestProperty("tenantid", tenantId);
            conn.setRequestProperty("accountid", accountId);
            // Only a non-null body switches to POST with a JSON body, and it must be written
            // before getResponseCode sends the request.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("open api " + path + " failed: " + conn.getResponseCode());
                return "";
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are rejoined with \n, so response line endings become \n and a trailing
                // newline is dropped.
                return in.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }
}
