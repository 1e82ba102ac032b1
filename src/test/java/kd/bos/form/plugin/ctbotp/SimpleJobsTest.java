/*
 * Tests, through the in-process Host, the sync log list and its detail page, the two log clear
 * tasks, the filtering of the web API and API log lists, and the page that runs a method of a
 * class named on it. Each test saves its rows with save, opens a page with Host.open, and checks
 * the page's model, controls, rows or notifications. login runs before every test and gives it a
 * new account name, because the exact row counts asserted below expect a test not to see rows
 * saved by another.
 */
package kd.bos.form.plugin.ctbotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.CtSyncLogClearTask;
import kd.bos.schedule.CtTSyncLogClearTask;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The pages and tasks that need only the host. */
public class SimpleJobsTest {
    /**
     * Static because JUnit 4 builds a new test instance for each test method; an instance field
     * would restart at 0 and every test would log in as simple_1.
     */
    private static int account;

    @Before
    public void login() {
        // Pre-increment, so the first test runs as simple_1, the second as simple_2, and so on.
        Host.login("t1", "simple_" + (++account), 1L);
    }

    /**
     * values alternate property name and value, e.g. ("sbillid", 1L, "createtime", date) sets two
     * properties; an odd count throws ArrayIndexOutOfBoundsException on the last name. The saved
     * object is returned so callers can read its primary key or use it as base data.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Date daysAgo(int days) {
        // The long literal makes the product long: 40 days is 3,456,000,000 ms, more than an int
        // holds.
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    private static String column(FormHandle list, String field) {
        // The values of one field over the list's rows, in the order shown, joined by commas, e.g.
        // "2,1".
        return ((ListView) list.view()).getRows().stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    public void syncLogListHidesItemsAndListsNewestFirst() {
        // Row 1 is two days old and row 2 one day old, so newest first reads "2,1".
        save("bos_ctbotp_synclog_s", "sbillid", 1L, "createtime", daysAgo(2));
        save("bos_ctbotp_synclog_s", "sbillid", 2L, "createtime", daysAgo(1));
        // HideButton is passed as a show parameter; the last check opens the same list without it
        // and expects the try button to be shown.
        FormHandle list = Host.open("bos_ctbotp_synclog_s", Collections.singletonMap("HideButton", true));
        for (String item : new String[]{"updatestatus", "try", "btnnewrule", "upstatusfinalrst"}) {
            assertFalse(item, list.isVisible(item));
        }
        assertEquals("2,1", column(list, "sbillid"));
        assertTrue(Host.open("bos_ctbotp_synclog_s", null).isVisible("try"));
    }

    @Test
    public void logDetailShowsFirst5000CharactersOrHidesThePanel() {
        StringBuilder text = new StringBuilder();
        // 6200 digits cycling 0 to 9, so neighbouring positions differ and a cut anywhere but at
        // 5000 fails the equality.
        for (int i = 0; i < 6200; i++) {
            text.append(i % 10);
        }
        FormHandle page = detail("bos_ctbotp_synclog_s", "desc_tag", text.toString());
        assertEquals(text.substring(0, 5000), page.model().getValue("log"));
        assertTrue(page.isVisible("errorflex"));
        // A _t log saved with only a bill id: the error panel is hidden, while the bill id still
        // reaches the page.
        page = detail("bos_ctbotp_synclog_t", "sbillid", 3L);
        assertFalse(page.isVisible("errorflex"));
        assertEquals(3L, page.model().getValue("sbillid"));
    }

    /** The page a click on a log row of the log list opens. */
    private static FormHandle detail(String list, Object... values) {
        // The row is saved before the list opens, so the list can show it and the hyperlink click
        // on its sbillid finds it; child() is the page the click opened.
        Object pk = save(list, values).getPkValue();
        FormHandle logs = Host.open(list, null);
        ((BillList) logs.view().getControl("billlistap")).hyperLinkClick("sbillid", pk);
        return logs.child();
    }

    @Test
    public void clearTasksDeleteOnlyLogsOlderThanTheStorageDays() {
        // Each entity gets two rows 40 days old and one 10 days old; with storageDays 30, only the
        // 10-day row should remain.
        for (String entity : new String[]{"bos_ctbotp_synclog_s", "bos_ctbotp_synclog_t"}) {
            save(entity, "sbillid", 1L, "createtime", daysAgo(40));
            save(entity, "sbillid", 2L, "createtime", daysAgo(40));
            save(entity, "sbillid", 3L, "createtime", daysAgo(10));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("storageDays", 30);
        params.put("oneBatchCount", 1);
        // CtSyncLogClearTask clears only the _s logs: the _t count stays at 3.
        new CtSyncLogClearTask().execute(RequestContext.get(), params);
        assertEquals(1, QueryServiceHelper.query("bos_ctbotp_synclog_s", "id", null).size());
        assertEquals(3, QueryServiceHelper.query("bos_ctbotp_synclog_t", "id", null).size());
        // Without parameters the _t task deletes nothing; given the same parameters, it leaves 1
        // row.
        new CtTSyncLogClearTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(3, QueryServiceHelper.query("bos_ctbotp_synclog_t", "id", null).size());
        new CtTSyncLogClearTask().execute(RequestContext.get(), params);
        assertEquals(1, QueryServiceHelper.query("bos_ctbotp_synclog_t", "id", null).size());
    }

    @Test
    public void webApiListsShowOnlyTheCrossTenantGroup() {
        // Only this group's API and its web API log are expected in the lists; the OTHER group,
        // its API and the log of another type are there to be filtered out.
        DynamicObject ours = save("openapi_apigroup", "id", 1959394011491863552L, "number", "KD_CTSY_X");
        DynamicObject other = save("openapi_apigroup", "number", "OTHER");
        DynamicObject api = save("openapi_customapi", "number", "ctapi", "group", ours);
        DynamicObject otherApi = save("openapi_customapi", "number", "otherapi", "group", other);
        save("isc_apic_log", "type", "isc_apic_webapi", "api", api);
        save("isc_apic_log", "type", "isc_apic_webapi", "api", otherApi);
        save("isc_apic_log", "type", "isc_apic_other", "api", api);
        FormHandle apis = Host.open("openapi_customapi_list", null);
        assertEquals("ctapi", column(apis, "number"));
        assertEquals(1, ((ListView) apis.view()).getTreeModel().getNodes().size());
        DynamicObjectCollection logs = ((ListView) Host.open("isc_apic_log_list", null).view()).getRows();
        assertEquals(1, logs.size());
        assertEquals(api.getPkValue(), logs.get(0).getDynamicObject("api").getPkValue());
    }

    @Test
    public void lookTestPageCallsTheChosenStaticMethod() {
        // Puts "bill:1" under key "s1" so the call below has a value to read.
        LookUrlSignService.put("s1", "bill:1", 60);
        FormHandle page = Host.open("ct_botp_looktest", null);
        page.setValue("classpathname", "kd.bos.service.ctbotp.look.LookUrlSignService");
        // put takes three arguments and signs is private: neither can be called with one request.
        assertEquals("getCacheVal,removeCache", ((ComboEdit) page.view().getControl("method")).getComboItems().stream()
                .map(i -> i.getValue()).sorted().collect(Collectors.joining(",")));
        // reqparam is JSON, here the quoted string "s1", and the result is shown as JSON too,
        // hence the quotes around bill:1.
        page.setValue("method", "getCacheVal").setValue("reqparam", "\"s1\"").click("excute");
        assertEquals("\"bill:1\"", ((CodeEdit) page.view().getControl("codeeditap")).getText());
        // java.util.Collections lies outside kd.bos.service.ctbotp, so the call is refused with
        // tips and the editor keeps the previous result.
        page.setValue("classpathname", "java.util.Collections").setValue("method", "singletonList").click("excute");
        assertEquals(Arrays.asList("tip: 只能调用kd.bos.service.ctbotp下的服务。", "tip: 只能调用kd.bos.service.ctbotp下的服务。"), page.notifications());
        assertEquals("\"bill:1\"", ((CodeEdit) page.view().getControl("codeeditap")).getText());
    }
}
