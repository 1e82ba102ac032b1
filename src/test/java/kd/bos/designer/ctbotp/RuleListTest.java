/*
 * Drives the convert-rule list form on master tenant rlm, with three rules from the shared seed
 * plus one blank rule on path rlm1. The helper tenants reads a row's six tenant columns and its
 * enabled flag as one string, and load reads the stored rule element, so each test can check what
 * a list action changed. The tests cover the columns and the toolbar off the master, refreshing
 * entity names, moving rules to another tenant path, and the name link that opens the designer.
 */
package kd.bos.designer.ctbotp;

import static kd.bos.designer.ctbotp.ConvertPathTest.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/** The rule list on the master tenant rlm (account rlma) with the tenant rlt. */
public class RuleListTest {
    private static String a, b, c, blank;

    @BeforeClass
    public static void seed() throws Exception {
        // The seed returns three rule ids; c is the rule whose target info cannot be refreshed in
        // rl2.
        String[] rules = ConvertPathTest.seed("rlm", "rlt");
        a = rules[0];
        b = rules[1];
        c = rules[2];
        // Its source metadata does not exist, as rl4 shows when its link is clicked.
        blank = rule("", "", TGT, "tgt", "rlm1");
    }

    @Before
    public void master() {
        login("rlm", 1L);
    }

    private static FormHandle list() {
        return Host.open("ct_botp_crlist", null);
    }

    /**
     * Concatenates source tenant, data center and account, then the target's, then enabled. For
     * example, rlm+rlma+rlmn+rlt+rlta+rltn+1 gives "rlmrlmarlmnrltrltarltn1". Returns null when no
     * row has the id.
     */
    private static String tenants(FormHandle h, String id) {
        for (DynamicObject r : ((ListView) h.view()).getRows()) {
            if (r.getPkValue().equals(id)) {
                return r.getString("sourcetenant") + r.getString("sourcedatacenter") + r.getString("sourceaccountnumber")
                        + r.getString("targettenant") + r.getString("targetdatacenter") + r.getString("targetaccountnumber") + r.get("enabled");
            }
        }
        return null;
    }

    private static CtConvertRuleElement load(String id) {
        return CtConvertMetaServiceHelper.loadMeta(id, false).getRuleElement();
    }

    @Test
    public void rl1RowsShowPathTenantsAndHideOffMaster() {
        FormHandle h = list();
        assertEquals("rlmrlmarlmnrltrltarltn1", tenants(h, a));
        // b runs the other way, from rlt to rlm.
        assertEquals("rltrltarltnrlmrlmarlmn1", tenants(h, b));
        assertTrue(h.isVisible("updateinfo"));
        login("rlt", 1L);
        h = list();
        // Off the master, updateinfo, tenantmodify and btnimport are all hidden.
        assertFalse(h.isVisible("updateinfo") || h.isVisible("tenantmodify") || h.isVisible("btnimport"));
    }

    @Test
    public void rl2UpdateInfoRefreshesNames() {
        FormHandle h = list();
        // Two selected rows give the same tip as none, so update info works on one row at a time.
        h.selectRows(a, b).itemClick("updateinfo");
        assertEquals("tip: 请选择数据。", last(h.notifications()));
        // While this property is set, the click adds no notice at all, so the only notice is still
        // the earlier tip.
        System.setProperty("kd.bos.permission.deny", "4715a0df000000ac");
        h.selectRows(a).itemClick("updateinfo");
        assertEquals(1, h.notifications().size());
        System.clearProperty("kd.bos.permission.deny");
        h.itemClick("updateinfo");
        assertEquals("success: 更新单据信息成功。", last(h.notifications()));
        // The refresh writes the current source entity name into the stored rule.
        assertEquals("测试源单", load(a).getSourceEntityName().getLocaleValue());
        h.selectRows(c).itemClick("updateinfo");
        assertEquals("error: 规则[" + c + "]更新目标单信息失败。", last(h.notifications()));
    }

    @Test
    public void rl3TenantModifyMovesRules() {
        FormHandle h = list();
        h.itemClick("tenantmodify");
        assertEquals("tip: 请选择数据。", last(h.notifications()));
        // The empty selection gives a tip first; then c and blank are chosen. Without a chosen
        // path the dialog refuses in its own notices.
        h.selectRows(c, blank).itemClick("tenantmodify");
        FormHandle dialog = h.child().click("btnok");
        assertEquals("tip: 请选择租户路线。", last(dialog.notifications()));
        dialog.setValue("tenantpath", CtTenantPathUtils.getTenantPath("rlm2").getPkValue()).click("btnok");
        assertEquals("success: 更新租户信息成功。", last(h.notifications()));
        // After moving to rlm2, c's source tenant is rlt and its target data center is rlma.
        assertEquals("rlm2rltrlma", load(c).getTenantPath() + load(c).getSourceTenant() + load(c).getTargetDataCenter());
        assertEquals("rltrltarltnrlmrlmarlmn1", tenants(h, blank));
    }

    @Test
    public void rl4LinkOpensDesigner() {
        FormHandle h = list();
        BillList grid = h.view().getControl("billlistap");
        // The name link opens the designer with the rule id, the path number and the source bill
        // in its parameters.
        grid.hyperLinkClick("name", a);
        assertEquals(a, param(h, "ruleId"));
        assertEquals("rlm1", param(h, "tenantPathNumber"));
        assertEquals(SRC, info(h, "sourceInfo", "SourceBill"));
        h.child().close();
        // The blank rule's source metadata is missing, so the designer reports an error instead.
        grid.hyperLinkClick("name", blank);
        assertEquals("error: 源单的元数据不存在。", last(h.notifications()));
    }
}
