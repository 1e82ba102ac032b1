/*
 * The receiving tenant's side of the open APIs other tenants call, run in the addressed account: the
 * entity metadata of its bills (GETMAINENTITYINFO, GETAUTOMATCHFIELDS, GETFIELDCAPTION, BUILDENTITYKEYS),
 * storing and deleting synced rules (SYNCRULE, DELETERULES) and tenant paths (SYNCTENANTPATH), and
 * keeping look-up URL signs (LOOKSIGN). The push's calls are CtConvertTargetServiceHelper's.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.dto.CtBillTypeDto;
import kd.bos.entity.ctbotp.dto.CtTenantPathDto;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.syncdata.SyncRuleResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.service.ctbotp.utils.CtTenantPathUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtOpenApiServiceHelper {
    private static final String RES = "bos-ctbotp-service";
    /**
     * Lifetime passed with each look-up sign that lookSign stores.
     */
    private static final long SIGN_SECONDS = 600;

    /** {entityNumber} -> name, app and the bill types listed in the entity definition's "billTypes" ({id: {number, name}}). */
    public static MainEntityTypeDto mainEntityInfo(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        MainEntityTypeDto dto = new MainEntityTypeDto();
        dto.setNumber(type.getName());
        dto.setDisplayName(type.getDisplayName().getLocaleValue());
        dto.setBizAppNumber(type.getBizAppNumber());
        // Head and every nested entry, parent before children, each with its pipe-joined path.
        dto.getEntityKeys().addAll(entityKeys(type, "billhead", new LinkedHashMap<>()).values());
        // Without a billTypes key the DTO's bill types stay as they were; otherwise each id's
        // value becomes a CtBillTypeDto.
        JSONObject billTypes = type.getDefinition().getJSONObject("billTypes");
        if (billTypes != null) {
            for (String id : billTypes.keySet()) {
                dto.getBillTypes().put(id, billTypes.getObject(id, CtBillTypeDto.class));
            }
        }
        return dto;
    }

    /** {entityNumber, fieldKeys} -> the fields among those keys, by key. */
    public static Map<String, DynamicPropertyDto> autoMatchFields(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        Map<String, DynamicPropertyDto> fields = new LinkedHashMap<>();
        Map<String, String> entityKeys = entityKeys(type, "billhead", new LinkedHashMap<>());
        List<Object> fieldKeys = req.getJSONArray("fieldKeys");
        // Scans head and entries alike; entry properties themselves are skipped, so only fields
        // come back.
        for (EntityType entity : type.getAllEntities().values()) {
            for (DynamicProperty p : entity.getProperties()) {
                // contains compares each sent key with the property name, so keys must arrive as
                // strings.
                if (!(p instanceof EntryProp) && fieldKeys.contains(p.getName())) {
                    DynamicPropertyDto dto = new DynamicPropertyDto();
                    dto.setName(p.getName());
                    dto.setDisplayName(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
                    dto.setPropType(p.getClass().getSimpleName());
                    // Path of the entity holding the field, e.g. billhead for a head field or
                    // billhead|tentry for a field of entry tentry.
                    dto.setEntityKeys(entityKeys.get(entity.getName()));
                    dto.setBaseEntityNumber(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
                    // A key found on more than one entity keeps the one met last.
                    fields.put(p.getName(), dto);
                }
            }
        }
        return fields;
    }

    /** {sourceEntityNumber, fieldPropName, localId} -> the field's caption in that language. */
    public static String fieldCaption(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("sourceEntityNumber"));
        // The first entity in getAllEntities order that has the field wins.
        for (EntityType entity : type.getAllEntities().values()) {
            DynamicProperty p = entity.getProperty(req.getString("fieldPropName"));
            if (p != null) {
                // A field with no display name, or none in the asked language, falls back to its
                // name.
                String caption = p.getDisplayName() == null ? null : p.getDisplayName().getItem(req.getString("localId"));
                return caption == null ? p.getName() : caption;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s没有字段%2$s。", "CtOpenApiServiceHelper_0", RES),
                type.getName(), req.getString("fieldPropName")));
    }

    /** {entityNumber, entryEntity} -> "billhead|entry|subentry" of that entry (blank: the head). */
    public static String entityKeys(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        // The main entity is keyed by its own name, which maps to plain billhead.
        String entry = StringUtils.isBlank(req.getString("entryEntity")) ? type.getName() : req.getString("entryEntity");
        String keys = entityKeys(type, "billhead", new LinkedHashMap<>()).get(entry);
        if (keys == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s没有分录%2$s。", "CtOpenApiServiceHelper_1", RES),
                    type.getName(), entry));
        }
        return keys;
    }

    /**
     * Fills all with entity name -> path, recursing into each entry's item type: the head gets
     * billhead, an entry tentry gets billhead|tentry, and a sub-entry under it gets
     * billhead|tentry|<its name>.
     */
    private static Map<String, String> entityKeys(EntityType type, String keys, Map<String, String> all) {
        // Put before recursing, so a parent precedes its children in the LinkedHashMap order.
        all.put(type.getName(), keys);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entityKeys(((EntryProp) p).getItemType(), keys + "|" + p.getName(), all);
            }
        }
        return all;
    }

    /** {ctRuleTreeNodeJson} -> every rule of the tree saved here under its version id; those version ids. */
    public static SyncRuleResult syncRule(JSONObject req) {
        CtRuleTreeNode root = SerializationUtils.fromJsonString(req.getString("ctRuleTreeNodeJson"), CtRuleTreeNode.class);
        SyncRuleResult result = new SyncRuleResult();
        // mergeAllChildren flattens the tree; deleted nodes are skipped, and each rule is
        // deserialized against the root.
        for (CtRuleTreeNode node : root.mergeAllChildren()) {
            if (!node.isDeleted()) {
                CtConvertRuleMetadata meta = node.deserialize(root);
                CtConvertMetaServiceHelper.save(meta, true);
                result.getVerIds().add(meta.getVerId());
            }
        }
        // Success is set only after every save has returned; a failing save throws, and no result
        // goes back.
        result.setSuccess(true);
        return result;
    }

    /** {delRuleIds} -> the rules deleted here. */
    public static Object deleteRules(JSONObject req) {
        // The reply carries no body beyond null.
        CtConvertMetaServiceHelper.delete(req.getJSONArray("delRuleIds").toArray(new String[0]));
        return null;
    }

    /** {ctTenantPathDtoList: "[CtTenantPathDto...]"} -> the paths stored here (by number) with their tenants. */
    public static Object syncTenantPath(JSONObject req) {
        List<CtTenantPathDto> dtos = JSON.parseArray(req.getString("ctTenantPathDtoList"), CtTenantPathDto.class);
        for (CtTenantPathDto dto : dtos) {
            // Matched by number: a new path takes the sender's fid so both accounts share its id,
            // while an existing one keeps its own id and has the other fields overwritten.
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
            // Saved one by one, so a failure leaves the paths before it stored.
            SaveServiceHelper.save(new DynamicObject[]{path});
        }
        // The reply is the number of paths received.
        return dtos.size();
    }

    /** The ctsy_tenant row of the tenant and account, created (number and name = tenant code) when missing. */
    private static DynamicObject tenant(String tenantId, String accountId) {
        // Tenant id and account id must both match, so the same tenant under another account gets
        // its own row.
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

    /** Keeps a look-up URL's sign in this account for a while. */
    public static boolean lookSign(JSONObject req) {
        // Stores the value under the sign for SIGN_SECONDS; the reply is true whenever the put
        // returns.
        LookUrlSignService.put(req.getString("sign"), req.getString("value"), SIGN_SECONDS);
        return true;
    }
}
