package kd.bos.designer.ctbotp;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** TP1-TP4: tenant paths kept by the master tenant "tpm" and sent to the tenants "tpa" and "tpb". */
public class TenantPathTest {
    private static Object m, a, b, p1, p2, p3;

    @BeforeClass
    public static void seed() throws Exception {
        OpenApiServer.start();
        master();
        m = tenant("tpm", "tp_m");
        a = tenant("tpa", "tp_a");
        b = tenant("tpb", "tp_b");
        p1 = path("P1", m, a, "audit");
        p2 = path("P2", a, b, "audit");
        p3 = path("P3", m, b, "save");
    }

    @Before
    public void login() {
        master();
    }

    private static void master() {
        System.setProperty("kd.bos.mastertenant", "tpm");
        System.clearProperty("kd.bos.permission.deny");
        Host.login("tpm", "tp_m", 1L);
    }

    private static Object tenant(String tenantId, String accountId) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        t.set("number", tenantId);
        t.set("tenantid", tenantId);
        t.set("accountid", accountId);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getPkValue();
    }

    private static FormHandle edit(String number, Object source, Object target) {
        return Host.open("bos_ctbotp_tenantpath", null).setValue("number", number)
                .setValue("sourcetenant", source).setValue("targettenant", target);
    }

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
        Host.login("tpa", "tp_a", 1L);
        assertFalse(Host.open("bos_ctbotp_tenantpath", null).isVisible("bar_save"));
    }

    @Test
    public void tp2ListHidesItemsOffMaster() {
        assertTrue(Host.open("bos_ctbotp_tenantpath_list", null).isVisible("btnsynctenantpath"));
        Host.login("tpa", "tp_a", 1L);
        assertFalse(Host.open("bos_ctbotp_tenantpath_list", null).isVisible("tblnew"));
    }

    @Test
    public void tp3SyncSendsAuditedPaths() {
        FormHandle list = Host.open("bos_ctbotp_tenantpath_list", null);
        list.itemClick("btnsynctenantpath");
        assertEquals(Arrays.asList("tip: 请选择数据。"), list.notifications());
        System.setProperty("kd.bos.permission.deny", "4715a0df000000ac");
        list.selectRows(p1, p2, p3).itemClick("btnsynctenantpath");
        assertTrue(list.confirmations().isEmpty());
        System.clearProperty("kd.bos.permission.deny");
        list.itemClick("btnsynctenantpath").answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("tip: 请选择数据。", "tip: P3同步失败，数据状态必须为已审核才允许同步。",
                "success: 同步租户路线成功。"), list.notifications());
        Host.login("tpa", "tp_a", 1L);
        DynamicObject p = CtTenantPathUtils.getTenantPath("P1");
        assertEquals("tp_m", p.getDynamicObject("sourcetenant").getString("accountid"));
        assertEquals("tpa", p.getDynamicObject("targettenant").getString("tenantid"));
        assertNull(CtTenantPathUtils.getTenantPath("P3"));
        Host.login("tpb", "tp_b", 1L);
        assertEquals("C", CtTenantPathUtils.getTenantPath("P2").getString("status"));
        assertEquals("tpa", CtTenantPathUtils.getTenantPath("P2").getDynamicObject("sourcetenant").getString("tenantid"));
    }

    @Test
    public void tp4DuplicatePairRefused() {
        FormHandle h = edit("P4", m, a);
        assertFalse(h.doOperation("submit").isSuccess());
        assertTrue(h.notifications().contains("error: 源租户tpm到目标租户tpa的路线已存在。"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bos_ctbotp_tenantpath");
        p.setPkId(p1);
        assertTrue(Host.open(p).doOperation("save").isSuccess());
    }
}
