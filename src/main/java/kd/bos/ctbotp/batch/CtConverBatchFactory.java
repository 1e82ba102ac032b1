/*
 * Splits the selected rows of a cross-tenant push into consecutive batches, with the batch size
 * taken from a cached custom parameter. getCtConvertBatchService returns a lambda over the given
 * push arguments. The lambda reads the batch size each time batch() is called, not when the
 * service is created, and slices the captured row list.
 */
package kd.bos.ctbotp.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/**
 * 跨租户下推分批服务：每批行数取参数 KEY_CTBOTP_CTPUSH_BATCH_SIZE，未设置时为 100。
 */
public class CtConverBatchFactory {
    private static final String KEY_BATCH_SIZE = "KEY_CTBOTP_CTPUSH_BATCH_SIZE";
    private static final int DEFAULT_BATCH_SIZE = 100;

    public static ICtConvertBatchService getCtConvertBatchService(CtPushArgs args) {
        return () -> {
            int size = getBatchSize();
            List<ListSelectedRow> rows = args.getSelectedRows();
            List<List<ListSelectedRow>> batches = new ArrayList<>();
            // Example: 250 rows with size 100 give the slices [0,100), [100,200) and [200,250); no
            // selected rows give an empty list of batches.
            for (int i = 0; i < rows.size(); i += size) {
                // Each slice is copied, so a batch is not a view backed by the argument's row
                // list.
                batches.add(new ArrayList<>(rows.subList(i, Math.min(i + size, rows.size()))));
            }
            return batches;
        };
    }

    private static int getBatchSize() {
        Map<String, String> map = new ParameterReaderServiceImpl()
                .loadCustomParameterFromCache(new CustomParam(Collections.singleton(KEY_BATCH_SIZE)));
        String size = map == null ? null : map.get(KEY_BATCH_SIZE);
        // A missing map or a blank value falls back to 100. Otherwise the trimmed text must parse
        // as an int, or Integer.parseInt throws NumberFormatException.
        return StringUtils.isBlank(size) ? DEFAULT_BATCH_SIZE : Integer.parseInt(size.trim());
    }
}
