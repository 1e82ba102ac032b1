/*
 * Runs one cross-tenant path sync end to end. With the open API server started and alpha as master
 * tenant, it creates path ALPHA-BETA from alpha to beta, audits it, and sends it from the list
 * after a confirmation. Logged in as beta, it then reads the path back. Each step's outcome is
 * printed, not asserted.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.openapi.OpenApiServer;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The README's start: the master tenant sends an audited tenant path to tenant "beta", as the host's pages would. */
public class Example {
    public static void main(String[] args) throws Exception {
        OpenApiServer.start();
        System.setProperty("kd.bos.mastertenant", "alpha");
        Host.login("alpha", "acct_alpha", 1L);
        FormHandle edit = Host.open("bos_ctbotp_tenantpath", null).setValue("number", "ALPHA-BETA")
                .setValue("sourcetenant", tenant("alpha", "acct_alpha")).setValue("targettenant", tenant("beta", "acct_beta"));
        // Run in this order so the path is audited before the list sends it.
        for (String op : new String[]{"save", "submit", "audit"}) {
            edit.doOperation(op);
        }
        FormHandle list = Host.open("bos_ctbotp_tenantpath_list", null);
        list.selectRows(edit.model().getDataEntity(true).getPkValue()).itemClick("btnsynctenantpath");
        System.out.println("confirmation: " + list.confirmations());
        list.answer(MessageBoxResult.Yes);
        System.out.println("list shows: " + list.notifications());
        // Switching the context to beta makes the lookup below read what beta holds.
        Host.login("beta", "acct_beta", 1L);
        DynamicObject path = CtTenantPathUtils.getTenantPath("ALPHA-BETA");
        System.out.println("beta now holds path " + path.getString("number") + " with status " + path.getString("status"));
        System.exit(0);
    }

    /**
     * Saves a ctsy_tenant whose number and tenant id are both tenantId and returns its primary
     * key, which the edit page takes as the tenant field's value.
     */
    private static Object tenant(String tenantId, String accountId) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        t.set("number", tenantId);
        t.set("tenantid", tenantId);
        t.set("accountid", accountId);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getPkValue();
    }
}
