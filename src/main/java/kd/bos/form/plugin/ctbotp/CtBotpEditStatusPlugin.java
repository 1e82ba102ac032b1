/*
 * Dialog that changes the status of sync log records in bulk. On clicking OK it reads the chosen
 * "updatestatus" and the caller's "billIds", updates them in batches through the source or target
 * sync log service chosen by "syncLogType", then returns the summed update count to the parent and
 * closes.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.EventObject;
import java.util.List;

import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.SyncLogTypeEnum;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class CtBotpEditStatusPlugin extends AbstractFormPlugin {
	private static final String KEY_OK = "btnok";
	private static final String BOS_CTBOTP_FORMPLUGIN ="bos-ctbotp-formplugin";

	@Override
    public void initialize() {
        super.initialize();
        // 设置事件监听
        this.addClickListeners(KEY_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取控件的key
        Control srcCtrl = (Control) evt.getSource();
        if (KEY_OK.equalsIgnoreCase(srcCtrl.getKey())) {
            // With no status selected a tip is shown and the dialog stays open.
            Object statusObj = this.getView().getModel().getValue("updatestatus");
            if (statusObj == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择状态。", "CtBotpEditStatusPlugin_1", BOS_CTBOTP_FORMPLUGIN));
                return;
            }
            Object billIds = this.getView().getFormShowParameter().getCustomParam("billIds");
            // Missing ids end the click without updating, returning data or closing.
            if (billIds == null) return ;
            List<Long> ids = (List)billIds;
            // 分批
            int batchSize = 2000;
            // Splits the ids into chunks of 2000; 4500 ids give batches of 2000, 2000 and 500, and
            // an empty list gives no batches.
            List<List<Long>> batchList = ListUtils.partition(ids,batchSize);

            if(CollectionUtils.isEmpty(batchList)) {
                return;
            }

            int allRst = 0;
            // 开始处理-批量,后台批量更新。
            for(List<Long> batch : batchList){
                int rst = updateLogStatus(batch,statusObj.toString());
                // Sums the counts each service call reports, so the parent receives the total
                // across all batches.
                allRst = rst+allRst;
            }

            this.getView().returnDataToParent(allRst);
            this.getView().close();
        }
    }

    private int updateLogStatus(List<Long> ids, String status) {
        // Any syncLogType other than the Source value, including null, goes to TSyncLogService.
        String syncLogType = (String) this.getView().getFormShowParameter().getCustomParam("syncLogType");
        int rst = 0;
        if (SyncLogTypeEnum.Source.getValue().equals(syncLogType)) {
            rst = SSyncLogService.create().updateLogStatus(ids.toArray(new Long[0]),status);
        } else {
            rst = TSyncLogService.create().updateLogStatus(ids.toArray(new Long[0]),status);
        }
        return rst;
    }

}
