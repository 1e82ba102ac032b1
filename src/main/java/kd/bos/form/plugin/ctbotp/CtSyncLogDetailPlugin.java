/*
 * Shows the detail of one sync log record. When desc_tag holds text, that text is copied into the
 * log field of row 0, cut to at most 5000 characters; otherwise the error panel is hidden. Closing
 * never asks about unsaved changes.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 日志数据详情页面插件
 */
public class CtSyncLogDetailPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CtSyncLogDetailPlugin.class);

    private static final String KEY_LOG = "log";

    @Override
    public void afterBindData(EventObject e) {
        Object data = getModel().getValue("desc_tag");

        if (StringUtils.isBlank(data)) {
            getView().setVisible(false, "errorflex");
        } else {
            String dataStr = data.toString();
            // A 6200-character description keeps only its first 5000 characters.
            getModel().setValue(KEY_LOG, dataStr.length() <= 5000 ? dataStr : dataStr.substring(0, 5000),
                    0);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }
}
