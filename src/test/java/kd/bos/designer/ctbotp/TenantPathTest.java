/*
 * Tests tenant paths kept by master tenant tpm: the seed saves three tenants and builds paths
 * through the form's save, submit and audit operations. P1 (tpm→tpa) and P2 (tpa→tpb) are audited,
 * while P3 (tpm→tpb) is only saved. The tests check the hidden toolbar items off the master,
 * syncing paths to their tenants, and the refusal of a second path for the same source and target.
 */
package kd.bos.designer.ctbotp;

import static kd.bos.designer.ctbotp.ConvertPathTest.last;
import static kd.bos.designer.ctbotp.ConvertPathTest.login;
import static kd.bos.designer.ctbotp.ConvertPathTest.save;
import static kd.bos.designer.ctbotp.ConvertPathTest.unreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHandle;
import kd.bos.host.Host;
import kd.bos.openapi.OpenApiServer;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;

/** Tenant paths kept by the master tenant "tpm" and sent to the tenants "tpa" and "tpb". */
public class TenantPathTest {
    private static Object m, a, b, p1, p2, p3;

    @BeforeClass
    public static void seed() throws Exception {
        // Started before any tenant or path is created, and before the sync in tp3.
        OpenApiServer.start();
        login("tpm", 1L);
        m = tenant("tpm");
        a = tenant("tpa");
        b = tenant("tpb");
        p1 = path("P1", m, a, "audit");
        p2 = path("P2", a, b, "audit");
        p3 = path("P3", m, b, "save");
    }

    @Before
    public void master() {
        login("tpm", 1L);
    }

    private static Object tenant(String id) {
        // Number and tenant id equal id, and the account is id + "a", so tpa's account is tpaa.
        return save("ctsy_tenant", "number", id, "tenantid", id, "accountid", id + "a").getPkValue();
    }

    private static FormHandle edit(String number, Object source, Object target) {
        return Host.open("bos_ctbotp_tenantpath", null).setValue("number", number)
                .setValue("sourcetenant", source).setValue("targettenant", target);
    }

    /**
     * Runs save, submit and audit in that order and stops after lastOp. Each step must succeed, so
     * lastOp "save" leaves a path unsubmitted.
     */
    private static Object path(String number, Object source, Object target, String lastOp) {
        FormHandle h = edit(number, source, target);
        for (String op : Arrays.asList("save", "submit", "audit")) {
            assertTrue(h.doOperation(op).isSuccess());
            if (op.equals(lastOp)) {
                break;
            }
        }
        return h.model().getDataEntity(true).getPkValue();
    }

    @Test
    public void tp1EditHidesItemsOffMaster() {
        assertTrue(Host.open("bos_ctbotp_tenantpath", null).isVisible("bar_save"));
        login("tpa", 1L);
        assertFalse(Host.open("bos_ctbotp_tenantpath", null).isVisible("bar_save"));
    }

    @Test
    public void tp2ListHidesItemsOffMaster() {
        assertTrue(Host.open("bos_ctbotp_tenantpath_list", null).isVisible("btnsynctenantpath"));
        login("tpa", 1L);
        assertFalse(Host.open("bos_ctbotp_tenantpath_list", null).isVisible("tblnew"));
    }

    @Test
    public void tp3SyncSendsAuditedPaths() {
        FormHandle list = Host.open("bos_ctbotp_tenantpath_list", null);
        list.itemClick("btnsynctenantpath");
        assertEquals(Arrays.asList("tip: 请选择数据。"), list.notifications());
        System.setProperty("kd.bos.permission.deny", "4715a0df000000ac");
        // While the deny property is set, no confirmation is asked.
        list.selectRows(p1, p2, p3).itemClick("btnsynctenantpath");
        assertTrue(list.confirmations().isEmpty());
        System.clearProperty("kd.bos.permission.deny");
        // The selection of all three paths from above still applies.
        list.itemClick("btnsynctenantpath").answer(MessageBoxResult.Yes);
        // P3 is refused as unaudited while the others are synced, so the list holds three notices
        // in that order.
        assertEquals(Arrays.asList("tip: 请选择数据。", "tip: P3同步失败，数据状态必须为已审核才允许同步。",
                "success: 同步租户路线成功。"), list.notifications());
        login("tpa", 1L);
        DynamicObject p = CtTenantPathUtils.getTenantPath("P1");
        // On tpa, P1's source tenant arrives with account tpma.
        assertEquals("tpma", p.getDynamicObject("sourcetenant").getString("accountid"));
        assertEquals("tpa", p.getDynamicObject("targettenant").getString("tenantid"));
        assertNull(CtTenantPathUtils.getTenantPath("P3"));
        login("tpb", 1L);
        // P2 reaches tpb, a tenant that is not its source, with status "C".
        assertEquals("C", CtTenantPathUtils.getTenantPath("P2").getString("status"));
        assertEquals("tpa", CtTenantPathUtils.getTenantPath("P2").getDynamicObject("sourcetenant").getString("tenantid"));
        login("tpm", 1L);
        // Wrapped in ConvertPathTest.unreachable, syncing P1 ends with an error naming tpa and its
        // account tpaa.
        unreachable(() -> list.selectRows(p1).itemClick("btnsynctenantpath").answer(MessageBoxResult.Yes));
        assertEquals("error: 租户tpa:tpaa同步租户路线失败。", last(list.notifications()));
    }

    @Test
    public void tp4DuplicatePairRefused() {
        FormHandle h = edit("P4", m, a);
        // tpm→tpa already has P1, so submitting P4 fails.
        assertFalse(h.doOperation("submit").isSuccess());
        assertTrue(h.notifications().contains("error: 源租户tpm到目标租户tpa的路线已存在。"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bos_ctbotp_tenantpath");
        p.setPkId(p1);
        // Saving P1 itself again succeeds, so the pair check does not count the path being saved.
        assertTrue(Host.open(p).doOperation("save").isSuccess());
    }
}
