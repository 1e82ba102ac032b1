package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 跨租户下推的界面部分：把页面的下推选项带入参数，下推后打开转单报告。
 */
public class CtPush {
    private static final String REPORT_FORMID = "ct_botp_convertreport";
    private static final String OPTION_PREFIX = "ctbotp_";

    /** Copies the page's push options (custom parameters named ctbotp_*, such as ctbotp_isstrict) into the args. */
    public static void addPushByBillOption(IFormView view, CtPushArgs args) {
        for (Map.Entry<String, Object> param : view.getFormShowParameter().getCustomParams().entrySet()) {
            if (param.getKey().startsWith(OPTION_PREFIX)) {
                args.getCustomParams().put(param.getKey(), param.getValue());
            }
        }
    }

    /** Keeps the result in the page cache and opens the report on it; nothing for an asynchronous push. */
    public static void showReport(IFormView view, CtPushArgs args, CtConvertOperationResult result) {
        if (args.isAsync()) {
            return;
        }
        view.getPageCache().put("CtConvertOperationResult", SerializationUtils.toJsonString(result));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(REPORT_FORMID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("ctconvertresultpageid", view.getPageId());
        showParameter.setCustomParam("cttargetentitynumber", args.getTargetEntityNumber());
        showParameter.setCustomParam("ctreleaseresult", "true");
        view.showForm(showParameter);
    }
}
