// Stand-in for the host platform: the other tenants' open API, the calls that store rules and tenant paths.
package kd.bos.openapi;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.dto.CtTenantPathDto;
import kd.bos.entity.ctbotp.syncdata.SyncRuleResult;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleApi {
    /** {ctRuleTreeNodeJson} -> every rule of the tree saved here under its version id; those version ids. */
    static SyncRuleResult syncRule(JSONObject req) {
        CtRuleTreeNode root = SerializationUtils.fromJsonString(req.getString("ctRuleTreeNodeJson"), CtRuleTreeNode.class);
        SyncRuleResult result = new SyncRuleResult();
        for (CtRuleTreeNode node : root.mergeAllChildren()) {
            if (!node.isDeleted()) {
                CtConvertRuleMetadata meta = node.deserialize(root);
                CtConvertMetaServiceHelper.save(meta, true);
                result.getVerIds().add(meta.getVerId());
            }
        }
        result.setSuccess(true);
        return result;
    }

    /** {delRuleIds} -> the rules deleted here. */
    static Object deleteRules(JSONObject req) {
        CtConvertMetaServiceHelper.delete(req.getJSONArray("delRuleIds").toArray(new String[0]));
        return null;
    }

    /** {ctTenantPathDtoList: "[CtTenantPathDto...]"} -> the paths stored here (by number) with their tenants. */
    static Object syncTenantPath(JSONObject req) {
        List<CtTenantPathDto> dtos = JSON.parseArray(req.getString("ctTenantPathDtoList"), CtTenantPathDto.class);
        for (CtTenantPathDto dto : dtos) {
            DynamicObject path = CtTenantPathUtils.getTenantPath(dto.getNumber());
            if (path == null) {
                path = BusinessDataServiceHelper.newDynamicObject("bos_ctbotp_tenantpath");
                path.set("id", dto.getFid());
            }
            path.set("number", dto.getNumber());
            path.set("name", dto.getName());
            path.set("status", dto.getStatus());
            path.set("enable", dto.getEnable());
            path.set("masterid", dto.getMasterid());
            path.set("sourcetenant", tenant(dto.getSourcetenantcode(), dto.getSourceaccountid()));
            path.set("targettenant", tenant(dto.getTargettenantcode(), dto.getTargetaccountid()));
            SaveServiceHelper.save(new DynamicObject[]{path});
        }
        return dtos.size();
    }

    /** The ctsy_tenant row of the tenant and account, created (number and name = tenant code) when missing. */
    private static DynamicObject tenant(String tenantId, String accountId) {
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant",
                new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId)});
        if (tenant == null) {
            tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
            tenant.set("number", tenantId);
            tenant.set("name", tenantId);
            tenant.set("tenantid", tenantId);
            tenant.set("accountid", accountId);
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
        return tenant;
    }
}
