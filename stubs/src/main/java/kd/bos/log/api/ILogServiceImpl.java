// Stand-in for the host platform: keeps the application log rows in memory; LOGS reads them back.
package kd.bos.log.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ILogServiceImpl implements ILogService {
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    @Override
    public void addLog(AppLogInfo log) {
        LOGS.add(log);
    }

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }
}
