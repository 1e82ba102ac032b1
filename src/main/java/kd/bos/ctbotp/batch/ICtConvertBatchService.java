/*
 * Contract for splitting a push's selected rows into batches of rows.
 */
package kd.bos.ctbotp.batch;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 跨租户下推分批：把选中行拆成若干批。
 */
public interface ICtConvertBatchService {
    List<List<ListSelectedRow>> batch();
}
