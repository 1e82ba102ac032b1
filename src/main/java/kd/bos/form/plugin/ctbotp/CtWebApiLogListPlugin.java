/*
 * Limits the log list to web API call logs of the custom APIs in one fixed group. setFilter asks
 * loadWebApiIds for the ids of those APIs, which are read through the business data cache. It
 * then keeps only rows typed isc_apic_webapi whose api id is among them.
 */
package kd.bos.form.plugin.ctbotp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 跨租户webapi日志列表插件
 */
public class CtWebApiLogListPlugin extends AbstractListPlugin {
    private static final String APILOG_ENTITYNUMBER = "isc_apic_log";
    private static final String OPENAPI_ENTITYNUMBER = "openapi_customapi";
    private final static Log log = LogFactory.getLog(CtWebApiLogListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The id list is rebuilt on every filter call rather than kept between calls.
        List<Long> ids = loadWebApiIds();
        QFilter qFilter = new QFilter("type", "=", "isc_apic_webapi").and(new QFilter("api.id", "in", ids));
        e.getQFilters().add(qFilter);
    }

    private List<Long> loadWebApiIds() {
        List<Long> ids = new ArrayList<>(16);
        String selectProp = "id,number,name";
        // The group must match both the fixed id and the fixed number, as in the web API tree
        // list.
        QFilter qFilter = new QFilter("group.id", "=", 1959394011491863552L)
                .and(new QFilter("group.number", "=", "KD_CTSY_X"));

        Map<Object, DynamicObject> webApiDatas = BusinessDataServiceHelper.loadFromCache(OPENAPI_ENTITYNUMBER,
                selectProp, new QFilter[]{qFilter});
        Set<String> webApiNames = new HashSet<>();
        for (Map.Entry<Object, DynamicObject> webApiDataEntry : webApiDatas.entrySet()) {
            // The map keys are the API primary keys, taken here as Long.
            ids.add((Long) webApiDataEntry.getKey());
            Object name = webApiDataEntry.getValue().get("name");
            if (name != null) {
                webApiNames.add(name.toString());
            }
        }
        // Names rather than ids are logged, joined by a full-width semicolon; null names are
        // skipped and duplicates appear once.
        log.info(String.join("；", webApiNames));
        return ids;
    }

}
