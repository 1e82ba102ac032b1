// Stand-in for the host platform: the attachments of a bill's attachment panel (name, url, size), kept in bos_attachment.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {
    /**
     * This stub reads and writes only these three keys of an attachment, while the platform's
     * attachment maps carry more, such as uid and type.
     */
    private static final String[] KEYS = {"name", "url", "size"};

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "name,url,size", new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey)})) {
            Map<String, Object> attachment = new HashMap<>();
            for (String key : KEYS) {
                attachment.put(key, row.get(key));
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        DynamicObject[] rows = new DynamicObject[attachments.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            rows[i].set("formid", formId);
            rows[i].set("interid", String.valueOf(pkId));
            rows[i].set("attachkey", attachKey);
            for (String key : KEYS) {
                rows[i].set(key, attachments.get(i).get(key));
            }
        }
        SaveServiceHelper.save(rows);
    }
}
