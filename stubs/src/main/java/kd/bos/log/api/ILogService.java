// Stand-in for the host platform: the application log service (ServiceFactory serves ILogServiceImpl).
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addLog(AppLogInfo log);

    void addBatchLog(List<AppLogInfo> logs);
}
