// Stand-in for the host platform: the other tenants' open API, an HTTP server on the loopback address.
package kd.bos.openapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.CtConvertTargetServiceHelper;
import kd.bos.servicehelper.CtOpenApiServiceHelper;

/**
 * Each request names its API by the path of a CtApiUrlEnum and the called tenant and account by the headers
 * tenantid and accountid. The API runs in that tenant's context (its own database); the reply is
 * {"status":true,"errorCode":"0","data":...} or {"status":false,"errorCode":"1","message":...}.
 */
public class OpenApiServer {
    private static HttpServer server;

    /** Starts once, on the port of the setting ctbotp.api.port or a free one; sets ctbotp.api.url if absent. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("ctbotp.api.port", 0)), 0);
        server.createContext("/", OpenApiServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (System.getProperty("ctbotp.api.url") == null) {
            System.setProperty("ctbotp.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    /** The program's work of one API in the called tenant; a KDBizException becomes the error reply. */
    private static Object handle(CtApiUrlEnum api, JSONObject req) {
        switch (api) {
            case GETMAINENTITYINFO: return CtOpenApiServiceHelper.mainEntityInfo(req);
            case GETAUTOMATCHFIELDS: return CtOpenApiServiceHelper.autoMatchFields(req);
            case GETFIELDCAPTION: return CtOpenApiServiceHelper.fieldCaption(req);
            case BUILDENTITYKEYS: return CtOpenApiServiceHelper.entityKeys(req);
            case SYNCRULE: return CtOpenApiServiceHelper.syncRule(req);
            case DELETERULES: return CtOpenApiServiceHelper.deleteRules(req);
            case SYNCTENANTPATH: return CtOpenApiServiceHelper.syncTenantPath(req);
            case SAVEBILLS: return CtConvertTargetServiceHelper.saveBills(req);
            case LINKDOWN: return CtConvertTargetServiceHelper.linkDown(req);
            case QUERYRESULT: return CtConvertTargetServiceHelper.queryResult(req);
            case LOOKSIGN: return CtOpenApiServiceHelper.lookSign(req);
            default: throw new KDBizException("open api " + api + " is not served");
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        RequestContext caller = RequestContext.get();
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            CtApiUrlEnum api = null;
            for (CtApiUrlEnum a : CtApiUrlEnum.values()) {
                if (a.getUrl().equals(ex.getRequestURI().getPath())) {
                    api = a;
                }
            }
            if (api == null) {
                throw new KDBizException("no open api at " + ex.getRequestURI().getPath());
            }
            JSONObject req = "POST".equals(ex.getRequestMethod()) ? JSON.parseObject(read(ex.getRequestBody())) : query(ex.getRequestURI().getRawQuery());
            RequestContext.set(RequestContext.create(ex.getRequestHeaders().getFirst("tenantid"),
                    ex.getRequestHeaders().getFirst("accountid"), caller.getCurrUserId()));
            Object data = handle(api, req);
            reply.put("status", true);
            reply.put("errorCode", "0");
            reply.put("data", data);
        } catch (RuntimeException e) {
            reply.put("status", false);
            reply.put("errorCode", "1");
            reply.put("message", String.valueOf(e.getMessage()));
        } finally {
            RequestContext.set(caller);
        }
        byte[] out = SerializationUtils.toJsonString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static JSONObject query(String rawQuery) throws IOException {
        JSONObject req = new JSONObject();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            req.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return req;
    }
}
