/*
 * Form plug-in that, once data is bound, reads four custom parameters of the page, builds a
 * look-up argument from them and points the page's iframeap control at the URL LookUrlService
 * returns for it.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.EventObject;

import kd.bos.entity.ctbotp.look.LookCreateUrlArg;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ctbotp.look.LookUrlService;

/**
 * 跨租户单据页面 ct_botp_bill：按传入的 billId、billNumber（单据标识）、tenantCode、accountId，
 * 在页面框架中打开该租户的单据查看链接
 */
public class CtBotpBillPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // billNumber goes in as the entity key. A missing parameter passes on as null, since
        // nothing is checked here.
        LookCreateUrlArg arg = new LookCreateUrlArg(parameter.getCustomParam("tenantCode"), parameter.getCustomParam("accountId"),
                parameter.getCustomParam("billNumber"), parameter.getCustomParam("billId"));
        IFrame frame = getControl("iframeap");
        frame.setSrc(LookUrlService.getLookUrl(arg));
    }
}
