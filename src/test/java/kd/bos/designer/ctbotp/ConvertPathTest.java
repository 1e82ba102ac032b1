/*
 * Tests the convert-path page by seeding two tenants, two tenant paths and three convert rules
 * once, then driving the page's grid, search box, new, modify, delete and sync operations and
 * checking the rows, notifications, designer parameters, operation log, sync log and lock table.
 * The static rule ids and the JVM system properties (master tenant, API URL) are shared by all
 * tests. Every test starts logged in to cpm as user 1, and tests that switch login rely on that
 * reset.
 */
package kd.bos.designer.ctbotp;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.util.CtRuleNetWorkCtrlUtil;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.log.api.ILogServiceImpl;
import kd.bos.metadata.ctbotp.CtConvertRuleMetaDaoPlugin;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.openapi.OpenApiServer;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Convert paths on the master tenant cpm (account cpma) with the tenant cpt. */
public class ConvertPathTest {
    static final String SRC = "ctbotp_test_src", TGT = "ctbotp_test_tgt";
    /**
     * Rule ids in seed order: 0 is SRC to TGT on path m1, 1 is TGT to SRC on m2, and 2 is SRC to
     * ctbotp_gone on m1; version() indexes into this.
     */
    private static String[] rules;

    @BeforeClass
    public static void seed() throws Exception {
        // Seeded once for the class, so data changed by one test stays for the rest: cp5 deletes
        // rule 2 and cp3 adds a pair.
        rules = seed("cpm", "cpt");
    }

    @Before
    public void master() {
        // Restores the master login that cp1 and cp6 change to cpt or user 2.
        login("cpm", 1L);
    }

    /** The master tenant is "(first two letters)m"; account: tenant + "a". */
    static void login(String tenant, long user) {
        // Both "cpm" and "cpt" map to "cpm", so only a login to cpm runs on the master tenant
        // itself.
        System.setProperty("kd.bos.mastertenant", tenant.substring(0, 2) + "m");
        System.clearProperty("kd.bos.permission.deny");
        Host.login(tenant, tenant + "a", user);
    }

    /** In m's account: user 2, paths m1 (m to t) and m2 (t to m), the rules SRC-TGT (m1), TGT-SRC (m2), SRC-ctbotp_gone (m1). */
    static String[] seed(String m, String t) throws Exception {
        // Started before seeding so the page's cross-tenant calls have a server; unreachable()
        // points those calls elsewhere.
        OpenApiServer.start();
        login(m, 1L);
        // User 2's name is the one cp6 expects in the lock-conflict message.
        save("bos_user", "id", 2L, "name", new LocaleString("张三"));
        // The account id is tenant plus "a", matching the account that login() uses.
        DynamicObject tm = save("ctsy_tenant", "tenantid", m, "accountid", m + "a", "accountnumber", m + "n");
        DynamicObject tt = save("ctsy_tenant", "tenantid", t, "accountid", t + "a", "accountnumber", t + "n");
        // Paths m1 and m2 run in opposite directions between the two tenant records; rules refer
        // to them by number.
        save("bos_ctbotp_tenantpath", "number", m + "1", "status", "C", "sourcetenant", tm, "targettenant", tt);
        save("bos_ctbotp_tenantpath", "number", m + "2", "status", "C", "sourcetenant", tt, "targettenant", tm);
        return new String[] {rule(SRC, "src", TGT, "tgt", m + "1"), rule(TGT, "tgt", SRC, "src", m + "2"),
            rule(SRC, "src", "ctbotp_gone", "gone", m + "1")};
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values come as key/value pairs, e.g. ("id", 2L, "name", ...) sets id and then name.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        // Returns the saved object so the tenant records can be stored as a path's source and
        // target tenant.
        return SaveServiceHelper.save(new DynamicObject[] {o})[0];
    }

    static String rule(String src, String srcName, String tgt, String tgtName, String path) {
        CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
        CtConvertRuleElement r = meta.getRuleElement();
        // Rule name is the two short names joined by a dash, e.g. "src-tgt".
        r.setName(new LocaleString(srcName + "-" + tgtName));
        r.setSourceEntityNumber(src);
        r.setSourceEntityName(new LocaleString(srcName));
        r.setTargetEntityNumber(tgt);
        r.setTargetEntityName(new LocaleString(tgtName));
        r.setTenantPath(path);
        CtConvertMetaServiceHelper.save(meta);
        // Tenant info is saved after the metadata, and the id read after both saves is the one
        // stored in rules.
        CtConvertRuleMetaDaoPlugin.saveTenantInfo(meta);
        return meta.getId();
    }

    static Object param(FormHandle h, String name) {
        // The latest form shown must be the rule designer, so param() and info() fail fast if the
        // operation opened something else.
        FormShowParameter p = last(h.shownForms());
        assertEquals("ct_botp_convertrule", p.getFormId());
        return p.getCustomParam(name);
    }

    static Object info(FormHandle h, String param, String key) {
        // The parameter is a map, e.g. info(h, "sourceInfo", "SourceBill") reads the source bill
        // number.
        return ((Map<?, ?>) param(h, param)).get(key);
    }

    static <T> T last(List<T> list) {
        // Throws if no item was recorded.
        return list.get(list.size() - 1);
    }

    /** Runs the action with the open API pointed at a closed local port, so no other tenant answers. */
    static void unreachable(Runnable action) {
        String url = System.getProperty("ctbotp.api.url");
        // Nothing listens on loopback port 1, so the connection is refused; finally restores the
        // old URL even if the action throws.
        System.setProperty("ctbotp.api.url", "http://127.0.0.1:1");
        try {
            action.run();
        } finally {
            System.setProperty("ctbotp.api.url", url);
        }
    }

    private static FormHandle page() {
        return Host.open("ct_botp_convertpath", null);
    }

    private static EntryGrid grid(FormHandle h) {
        return h.view().getControl("entryentity");
    }

    private static String rows(FormHandle h) {
        String s = "";
        for (DynamicObject r : h.model().getEntryEntity("entryentity")) {
            // Each row becomes number, name, number, name and ";", e.g.
            // "ctbotp_test_srcsrcctbotp_test_tgttgt;".
            s += r.getString("fsourceentitynumber") + r.getString("fsourceentityname") + r.getString("ftargetentitynumber")
                    + r.getString("ftargetentityname") + ";";
        }
        return s;
    }

    private static Object version(int rule) {
        // The rule's current version id is the key of its sync log record.
        return CtConvertMetaServiceHelper.loadMeta(rules[rule], false).getRuleElement().getCurrentVerId();
    }

    private static String syncStatus(Object version) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(version, "ct_botp_rule_synclog");
        // Target then source status, e.g. "SS" after a successful sync and "FA" after a failed
        // one.
        return log.getString("targetstatus") + log.getString("sourcestatus");
    }

    @Test
    public void cp1ListsPairsAndHidesOffMaster() {
        FormHandle h = page();
        // startsWith keeps this true whether or not cp3 or cp5 has already changed later rows.
        assertTrue(rows(h).startsWith(SRC + "src" + TGT + "tgt;" + TGT + "tgt" + SRC + "src;"));
        assertTrue(h.isVisible("btnnew"));
        login("cpt", 1L);
        h = page();
        // cpt is not its own master, so none of the edit buttons show.
        assertFalse(h.isVisible("btnnew") || h.isVisible("btnmodify") || h.isVisible("syncrule"));
    }

    @Test
    public void cp2SuggestsAndFilters() {
        FormHandle h = page();
        String all = rows(h);
        Search s = h.view().getControl("searchpath");
        // Only SRC begins with "ctbotp_test_s", and a blank query suggests nothing.
        assertEquals(Arrays.asList(SRC), s.getSearchList("ctbotp_test_s"));
        assertTrue(s.getSearchList(" ").isEmpty());
        s.search("tgt");
        assertEquals(2, rows(h).split(";").length);
        // An empty query restores the unfiltered list.
        s.search("");
        assertEquals(all, rows(h));
    }

    @Test
    public void cp3NewPairOpensDesigner() {
        FormHandle h = page();
        h.doOperation("new");
        // OK with no tenant path chosen must be rejected.
        FormHandle dialog = h.child().click("btnok");
        assertEquals("tip: 请选择租户路线。", last(dialog.notifications()));
        dialog.setValue("tenantpath", CtTenantPathUtils.getTenantPath("cpm1").getPkValue()).setValue("sourcebill", "bos_user");
        dialog.setValue("targetbill", "ctbotp_gone").click("btnok");
        // The target bill is checked against target tenant cpt of path cpm1.
        assertEquals("tip: 租户cpt中不存在单据ctbotp_gone。", last(dialog.notifications()));
        dialog.setValue("targetbill", SRC).click("btnok");
        // The new pair is appended, with display names taken from each tenant's bill.
        assertTrue(rows(h).endsWith("bos_user用户" + SRC + "测试源单;"));
        assertEquals("bos", info(h, "sourceInfo", "SourceAppId"));
        assertEquals(SRC, info(h, "targetInfo", "TargetBill"));
        assertEquals("cpm1", param(h, "tenantPathNumber"));
        h.child().close();
    }

    @Test
    public void cp4ModifyDoubleClickAndLinkOpenDesigner() {
        FormHandle h = page();
        h.doOperation("modify");
        assertEquals(Arrays.asList("tip: 未选择数据。"), h.notifications());
        // Row 1 is TGT to SRC, so its source bill is TGT.
        grid(h).selectRows(1);
        h.doOperation("modify");
        assertEquals(TGT, info(h, "sourceInfo", "SourceBill"));
        h.child().close();
        // Row 0 is SRC to TGT, so the double-clicked designer gets TGT as target.
        grid(h).entryRowDoubleClick(0);
        assertEquals(TGT, info(h, "targetInfo", "TargetBill"));
        h.child().close();
        grid(h).hyperLinkClick("fsourceentityname", 1);
        assertEquals("tgt", info(h, "sourceInfo", "SourceBillName"));
        h.child().close();
    }

    @Test
    public void cp5DeleteRemovesPairRulesAndLogs() {
        FormHandle h = page();
        grid(h).selectRows(2);
        // The current row is moved away from the selected row 2; the confirmation naming src and
        // gone shows that the selection decides what is deleted.
        h.model().setEntryCurrentRowIndex("entryentity", 0);
        h.doOperation("delete");
        assertEquals("您确认要删除[src]->[gone]之间的转换规则吗？", last(h.confirmations()));
        h.answer(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", last(h.notifications()));
        assertTrue(CtConvertMetaServiceHelper.loadMetas(SRC, "ctbotp_gone").isEmpty());
        assertEquals("删除转换路线：测试源单(" + SRC + ") 到 (ctbotp_gone)", last(ILogServiceImpl.LOGS).getOpDescription());
        // Only the two remaining pairs are left in the grid.
        assertEquals(SRC + "src" + TGT + "tgt;" + TGT + "tgt" + SRC + "src;", rows(h));
    }

    @Test
    public void cp6SyncLocksSendsAndLogs() {
        login("cpm", 2L);
        FormHandle other = page();
        // Opening row 0 as user 2 holds the network lock on SRC|TGT, so user 1's sync below is
        // refused.
        grid(other).entryRowDoubleClick(0);
        login("cpm", 1L);
        FormHandle h = page();
        grid(h).selectRows(0);
        h.doOperation("syncrule");
        assertEquals(Arrays.asList("tip: 数据协同规则路线" + SRC + "|" + TGT + "申请网络互斥失败，张三正在处理，请稍后再试"), h.notifications());
        // Closing user 2's designer releases the lock, so the next sync can go ahead.
        other.child().close();
        // Versions are read before syncing because each sync log is keyed by the version id.
        Object a = version(0), b = version(1);
        h.doOperation("syncrule");
        assertEquals("success: 同步成功。", last(h.notifications()));
        assertEquals("SS", syncStatus(a));
        // The lock is released after a successful sync.
        assertNull(CtRuleNetWorkCtrlUtil.getLockInfo("ct_botp_convertrule", SRC + "|" + TGT));
        grid(h).selectRows(1);
        // Row 1 is synced with the API unreachable, so rule 1's log records failure.
        unreachable(() -> h.doOperation("syncrule"));
        assertEquals("error: 同步规则异常。", last(h.notifications()));
        assertEquals("FA", syncStatus(b));
        login("cpt", 1L);
        // Logged in to cpt, the synced rule carries the same id as in the master tenant.
        assertEquals(rules[0], CtConvertMetaServiceHelper.loadMetas(SRC, TGT).get(0).getId());
    }
}
