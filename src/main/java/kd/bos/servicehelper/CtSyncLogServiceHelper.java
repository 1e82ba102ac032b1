/*
 * Hands the ids straight to a new SSyncLogService and returns the source-side sync logs it finds
 * for them.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.entity.ctbotp.sync.SyncLog;

/**
 * 同步日志
 */
public class CtSyncLogServiceHelper {

    /**
     * 按id取源单同步日志，没有时为空列表
     */
    public static List<SyncLog> getSSyncLogsByIds(List<Long> ids) {
        return SSyncLogService.create().getSyncLogs(ids);
    }
}
