/*
 * Reads, writes and changes the status of sync log records of one entity type, mapping each stored
 * row to a SyncLog field by field. The entity is fixed at construction: create() binds the
 * source-side log entity, and a subclass passes its own number through the package-private
 * constructor. Loads go through the business data service and status changes through a direct SQL
 * update on the entity's table alias. Saves copy the generated ids back onto the given logs.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 源单同步日志（bos_ctbotp_synclog_s）
 */
public class SSyncLogService {

    private final MainEntityType type;

    /**
     * Package-private, so only this package, such as the target-side subclass, chooses the entity
     * number; the metadata is looked up once here.
     */
    SSyncLogService(String entityNumber) {
        this.type = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    public static SSyncLogService create() {
        return new SSyncLogService("bos_ctbotp_synclog_s");
    }

    /**
     * 按id取日志，不存在时为null
     */
    public SyncLog getSSyncLogsById(Long id) {
        List<SyncLog> logs = getSyncLogs(Collections.singletonList(id));
        // Returns the first log that the load yields, or null when it yields none.
        return logs.isEmpty() ? null : logs.get(0);
    }

    public List<SyncLog> getSyncLogs(List<Long> ids) {
        List<SyncLog> logs = new ArrayList<>(ids.size());
        // One SyncLog is built per loaded row, and the stored desc_tag column becomes the log's
        // message.
        for (DynamicObject row : BusinessDataServiceHelper.load(ids.toArray(), type)) {
            SyncLog log = new SyncLog();
            log.setId(row.getLong("id"));
            log.setsEntityKey(row.getString("sentitykey"));
            log.settEntityKey(row.getString("tentitykey"));
            log.setSbillId(row.getLong("sbillid"));
            log.setTbillId(row.getLong("tbillid"));
            log.setStenantCode(row.getString("stenantcode"));
            log.setsAccountId(row.getString("saccountid"));
            log.setTtenantCode(row.getString("ttenantcode"));
            log.settAccountId(row.getString("taccountid"));
            log.setRuleId(row.getString("ruleid"));
            log.setSyncType(row.getString("synctype"));
            log.setStatus(row.getString("status"));
            log.setRootJobId(row.getLong("rootjobid"));
            log.setOpUser(row.getLong("opuser"));
            log.setMessage(row.getString("desc_tag"));
            logs.add(log);
        }
        return logs;
    }

    /**
     * 更新状态，返回更新的行数
     */
    public int updateLogStatus(Long[] ids, String status) {
        Object[] params = new Object[ids.length + 1];
        params[0] = status;
        // The status is the first placeholder and the ids follow, matching the statement built
        // below. Example: ids {7, 9} give "WHERE FID IN (?,?)" with the params [status, 7, 9]; the
        // result is DB.update's affected row count.
        System.arraycopy(ids, 0, params, 1, ids.length);
        // The table name is the entity's alias, so the same SQL serves whichever log entity this
        // instance was built for.
        return DB.update(DBRoute.base, "UPDATE " + type.getAlias() + " SET FSTATUS = ? WHERE FID IN ("
                + String.join(",", Collections.nCopies(ids.length, "?")) + ")", params);
    }

    /**
     * 写日志（新日志得到id），消息存于desc_tag
     */
    public void save(List<SyncLog> logs) {
        DynamicObject[] rows = new DynamicObject[logs.size()];
        for (int i = 0; i < rows.length; i++) {
            SyncLog log = logs.get(i);
            rows[i] = new DynamicObject(type);
            rows[i].set("id", log.getId());
            rows[i].set("sentitykey", log.getsEntityKey());
            rows[i].set("tentitykey", log.gettEntityKey());
            rows[i].set("sbillid", log.getSbillId());
            rows[i].set("tbillid", log.getTbillId());
            rows[i].set("stenantcode", log.getStenantCode());
            rows[i].set("saccountid", log.getsAccountId());
            rows[i].set("ttenantcode", log.getTtenantCode());
            rows[i].set("taccountid", log.gettAccountId());
            rows[i].set("ruleid", log.getRuleId());
            rows[i].set("synctype", log.getSyncType());
            rows[i].set("status", log.getStatus());
            rows[i].set("rootjobid", log.getRootJobId());
            rows[i].set("opuser", log.getOpUser());
            // Creation time is stamped with the current time on every save, not taken from the
            // log.
            rows[i].set("createtime", new Date());
            rows[i].set("desc_tag", log.getMessage());
        }
        SaveServiceHelper.save(rows);
        // Each saved row's primary key is copied back to the log at the same index, so a log saved
        // without an id comes back with the generated one.
        for (int i = 0; i < rows.length; i++) {
            logs.get(i).setId((Long) rows[i].getPkValue());
        }
    }
}
