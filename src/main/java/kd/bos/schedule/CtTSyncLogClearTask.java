/*
 * Scheduled task that clears records of the bos_ctbotp_synclog_t form created before a retention
 * cutoff. execute calls setParams to fill the retention days, round limit and per-round size from
 * the custom parameters, falling back to defaults. It then loops: query at most oneBatchCount ids
 * older than the cutoff, delete exactly those ids, and add them to the running total. The loop
 * ends on an empty query or after batchCount rounds, and the elapsed seconds and total deleted are
 * logged.
 */
package kd.bos.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 删除同步关联关系日志
 *
 */
public class CtTSyncLogClearTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(CtTSyncLogClearTask.class);
    private static final String FORMID_CTBOTP_SYNCLOG = "bos_ctbotp_synclog_t";
    private static final String KEY_ID = "id";
    /**
     * 存储天数（天）
     */
    protected static final String KEY_STORAGE_DAYS = "storageDays";

    /**
     * 批次处理数
     */
    protected static final String KEY_BATCH_COUNT = "batchCount";

    /**
     * 一批数据处理数
     */
    protected static final String KEY_ONE_BATCH_COUNT = "oneBatchCount";

    /**
     * 默认存储天数
     */
    protected static final int STORAGE_DAYS_DEFAULT = 90;

    /**
     * 默认批次数
     */
    protected static final int BATCH_COUNT_DEFAULT = 1000;

    /**
     * 默认一批数据处理数
     */
    protected static final int ONE_BATCH_COUNT_DEFAULT = 2000;

    /**
     * 存储天数
     */
    private int storageDays;
    /**
     * 同步日志记录的数据量大，所以会根据捞取的数据量循环遍历该批次数据 ，控制执行次数 1000
     */
    private int batchCount;

    /**
     * 同步日志记录的数据量大，使用捞取数据的方式，限制一次处理的数据量，通过这个字段控制一次捞取的数据条数 2000
     */
    private int oneBatchCount;


    /**
     * 定时任务执行事件，按批次清理超过存储天数的同步日志
     *
     * @param rc         请求上下文对象
     * @param customParams 参数
     * @throws KDException KD错误
     */
    public void execute(RequestContext rc, Map<String, Object> customParams) throws KDException {
        LOG.info("清理删除关联关系记录日志：开始");
        Date startTime = TimeServiceHelper.now();

        // 初始化参数
        setParams(customParams);

        // Computed once, so rows that age past the boundary during the run are left for a later
        // run. For example, storageDays 30 keeps the last 30 days.
        QFilter qFilter = new QFilter("createtime", "<", DateUtils.addDays(new Date(),-storageDays));
        QFilter[] filters = new QFilter[]{qFilter};
        int count = 0;
        // Each round removes at most oneBatchCount rows, bounding one run at batchCount ×
        // oneBatchCount. With defaults that is 2,000,000.
        for (int batchSum = 0; batchSum < batchCount; batchSum++){
            List<Object> deleteIds = new ArrayList<>(oneBatchCount);
            // The query key combines a fixed prefix with this form id. The final argument limits
            // the fetch to oneBatchCount rows, and the DataSet is closed on leaving the block.
            try (DataSet ds = QueryServiceHelper.queryDataSet("CtSyncLogClearTask" + FORMID_CTBOTP_SYNCLOG, FORMID_CTBOTP_SYNCLOG, KEY_ID, filters, "", oneBatchCount)) {
                // The for-each consumes the rows, after which hasNext is false and the while
                // exits.
                while (ds.hasNext()) {
                    for(Row row : ds){
                        deleteIds.add(row.get(KEY_ID));
                    }
                }
            }
            // An empty fetch means no row is older than the cutoff, so the loop ends early.
            if (CollectionUtils.isEmpty(deleteIds)){
                break;
            }
            int currentCount = deleteIds.size();
            QFilter delFilter = new QFilter(KEY_ID,"in",deleteIds);
            QFilter[] delFilters = new QFilter[]{delFilter};
            // Removing these rows takes them out of the filter's result, so the next query reaches
            // the following group without paging.
            DeleteServiceHelper.delete(FORMID_CTBOTP_SYNCLOG, delFilters);
            count += currentCount;
        }
        Date endTime = TimeServiceHelper.now();
        // Milliseconds are divided by 1000 with truncation: 59,999 ms logs as 59 seconds.
        long seconds = (endTime.getTime() - startTime.getTime()) / 1000;
        LOG.info(String.format("清理同步记录日志结束，耗时%s秒，删除%s条",seconds,count));
    }

    /**
     * A missing or blank parameter leaves the field unchanged, and any result of zero or below
     * falls back to the default. For example, batchCount "0" gives 1000 and oneBatchCount "500"
     * gives 500. Non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    private void setParams(Map<String, Object> customParams) {
        // 存储天数 默认90
        Object storageDaysParam = customParams.get(KEY_STORAGE_DAYS);
        if (StringUtils.isNotBlank(storageDaysParam)) {
            this.storageDays = Integer.parseInt(storageDaysParam.toString());
        }

        if (storageDays <= 0){
            this.storageDays = STORAGE_DAYS_DEFAULT;
        }

        // 批次处理数 默认1000
        Object batchCountParams = customParams.get(KEY_BATCH_COUNT);
        if (StringUtils.isNotBlank(batchCountParams)) {
            this.batchCount = Integer.parseInt(batchCountParams.toString());
        }

        if (batchCount <= 0){
            this.batchCount = BATCH_COUNT_DEFAULT;
        }

        // 一批数据处理数 默认2000
        Object oneBatchCountParams = customParams.get(KEY_ONE_BATCH_COUNT);
        if (StringUtils.isNotBlank(oneBatchCountParams)) {
            this.oneBatchCount = Integer.parseInt(oneBatchCountParams.toString());
        }

        if (oneBatchCount <= 0){
            this.oneBatchCount = ONE_BATCH_COUNT_DEFAULT;
        }
    }
}
