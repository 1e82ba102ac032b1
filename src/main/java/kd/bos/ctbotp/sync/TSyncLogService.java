/*
 * Target-side sync log service: the same reads and writes as its parent, bound to the target log
 * entity.
 */
package kd.bos.ctbotp.sync;

/**
 * 目标单同步日志（bos_ctbotp_synclog_t）
 */
public class TSyncLogService extends SSyncLogService {

    /**
     * Private, so instances come only from create().
     */
    private TSyncLogService() {
        super("bos_ctbotp_synclog_t");
    }

    public static TSyncLogService create() {
        return new TSyncLogService();
    }
}
