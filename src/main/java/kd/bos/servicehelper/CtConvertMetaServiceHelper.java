/*
 * Storage of cross-tenant convert rules. Each rule is one row of T_CTBOTP_CONVERTRULE (entity
 * ct_botp_crlist) with its names per language in T_CTBOTP_CONVERTRULE_L and the whole rule as JSON
 * in FDATA; every save also adds a version row to T_CTBOTP_CONVERTRULEVER whose id becomes the
 * rule's current version (extension version for dev type "2").
 */
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.CtConvertBill;
import kd.bos.entity.ctbotp.CtConvertPath;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtConvertRuleElementDcBinder;
import kd.bos.entity.ctbotp.CtDataCenter;
import kd.bos.entity.ctbotp.CtTenantData;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.DeleteRuleDto;
import kd.bos.entity.ctbotp.runtime.CtConvertOpRule;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.service.metadata.CtBOTPMetadataReader;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

public class CtConvertMetaServiceHelper {
    /**
     * Resource bundle of the localized messages that delete returns.
     */
    private static final String RES = "bos-ctbotp-metadata";

    /** Every source-to-target bill pair that has rules, named after its first rule. */
    public static List<CtConvertPath> loadAllConvertPaths() {
        // Keyed by source and target entity number joined with '|'. The linked map keeps the order
        // of query, which sorts by creation date then id, so each path takes its fields from the
        // oldest rule of its pair.
        Map<String, CtConvertPath> paths = new LinkedHashMap<>();
        for (CtConvertRuleMetadata meta : query("1 = 1")) {
            CtConvertRuleElement rule = meta.getRuleElement();
            // Rules A to B share the key "A|B" and yield one path, while B to A gets its own;
            // later rules of a pair add nothing.
            paths.computeIfAbsent(rule.getSourceEntityNumber() + "|" + rule.getTargetEntityNumber(), key -> {
                CtConvertPath path = new CtConvertPath();
                path.setSourceEntityNumber(rule.getSourceEntityNumber());
                path.setSourceEntityName(text(rule.getSourceEntityName()));
                path.setSourceBizAppName(text(rule.getsBizAppName()));
                path.setSourceBizAppId(rule.getsBizAppId());
                path.setSourceTenant(rule.getSourceTenant());
                path.setSourceAccountId(rule.getSourceDataCenter());
                path.setTargetEntityNumber(rule.getTargetEntityNumber());
                path.setTargetEntityName(text(rule.getTargetEntityName()));
                path.setTargetBizAppName(text(rule.gettBizAppName()));
                path.setTargetBizAppId(rule.gettBizAppId());
                // The path's business app id is the target's app id.
                path.setBizAppId(rule.gettBizAppId());
                path.setTargetTenant(rule.getTargetTenant());
                path.setTargetAccountId(rule.getTargetDataCenter());
                return path;
            });
        }
        return new ArrayList<>(paths.values());
    }

    /**
     * All rules from one source bill to one target bill, oldest first, enabled and disabled alike.
     */
    public static List<CtConvertRuleMetadata> loadMetas(String sourceEntityNumber, String targetEntityNumber) {
        return query("FSOURCEENTITYNUMBER = ? AND FTARGETENTITYNUMBER = ?", sourceEntityNumber, targetEntityNumber);
    }

    /** The stored rule, or null. The flag of the host signature changes nothing: rules are stored whole. */
    public static CtConvertRuleMetadata loadMeta(String id, boolean fromCache) {
        // save deletes any row with the id before inserting it, so the list normally holds at most
        // one rule.
        List<CtConvertRuleMetadata> metas = query("FID = ?", id);
        return metas.isEmpty() ? null : metas.get(0);
    }

    /** The stored rules of the ids, in their order; unknown ids are left out. */
    public static List<CtConvertRuleMetadata> batchLoadMeta(String[] ids, boolean fromCache) {
        // Each id costs one query, and the result can be shorter than ids.
        List<CtConvertRuleMetadata> metas = new ArrayList<>(ids.length);
        for (String id : ids) {
            CtConvertRuleMetadata meta = loadMeta(id, fromCache);
            if (meta != null) {
                metas.add(meta);
            }
        }
        return metas;
    }

    /** Adds a version of the rule, which becomes its current (or extension) version, and writes its row. */
    public static void save(CtConvertRuleMetadata meta) {
        // Without keepVersion a fresh version id is always generated and inserted.
        save(meta, false);
    }

    /**
     * Stores the rule and a version row. A rule synced from the designing tenant keeps its version id
     * (keepVersion), so every account names the same rule version alike.
     */
    public static void save(CtConvertRuleMetadata meta, boolean keepVersion) {
        CtConvertRuleElement rule = meta.getRuleElement();
        // A new rule gets a global id here, before the version row that refers to it is written.
        if (StringUtils.isBlank(meta.getId())) {
            meta.setId(String.valueOf(DB.genGlobalLongId()));
        }
        if (meta.getCreateDate() == null) {
            meta.setCreateDate(new Date());
        }
        Long kept = meta.getVerId();
        // The carried id is reused only when keepVersion is set and it is non-zero; a null or 0
        // version id always gets a fresh one.
        long verId = keepVersion && kept != null && kept != 0L ? kept : DB.genGlobalLongId();
        // Dev type "2" records the version as the extension version and leaves the current version
        // id as it was.
        if ("2".equals(meta.getDevType())) {
            rule.setExtVerId(verId);
        } else {
            rule.setCurrentVerId(verId);
        }
        // With keepVersion, an existing version row (the same rule synced again) is not inserted
        // twice. The rule is serialized after its version id is set, so the version data carries
        // that id.
        if (!keepVersion || CtBOTPMetadataReader.loadCtConvertRuleByFId(verId) == null) {
            DcJsonSerializer serializer = new DcJsonSerializer(new CtConvertRuleElementDcBinder());
            DB.update(DBRoute.base, "INSERT INTO T_CTBOTP_CONVERTRULEVER (FID, FRULEID, FDATA) VALUES (?, ?, ?)",
                    new Object[]{verId, meta.getId(), serializer.serializeToString(rule, null)});
        }
        // Saving replaces: the main row and all language rows of the id are deleted and written
        // again, so re-saving never duplicates them.
        deleteRow(meta.getId());
        // FDATA holds the whole metadata as JSON, which query reads back; the other columns serve
        // filtering, e.g. loadTenantDatas selects on FENABLED stored as "1" or "0". A blank tenant
        // path is stored as one space.
        DB.update(DBRoute.base, "INSERT INTO T_CTBOTP_CONVERTRULE (FID, FPARENTID, FTYPE, FTENANTPATH, FENABLED, FSYNCTYPE, "
                        + "FSOURCEENTITYNUMBER, FSBIZAPPNAME, FSOURCETENANT, FSOURCEDATACENTER, FSOURCEACCOUNTNUMBER, FTARGETENTITYNUMBER, "
                        + "FTBIZAPPNAME, FTARGETTENANT, FTARGETDATACENTER, FTARGETACCOUNTNUMBER, FBIZAPPID, FCREATEDATE, FDATA) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{meta.getId(), meta.getParentId(), meta.getDevType(),
                        StringUtils.isBlank(rule.getTenantPath()) ? " " : rule.getTenantPath(), rule.isEnabled() ? "1" : "0",
                        rule.getSyncType(), rule.getSourceEntityNumber(), text(rule.getsBizAppName()), rule.getSourceTenant(),
                        rule.getSourceDataCenter(), rule.getSourceAccountNumber(), rule.getTargetEntityNumber(),
                        text(rule.gettBizAppName()), rule.getTargetTenant(), rule.getTargetDataCenter(),
                        rule.getTargetAccountNumber(), meta.getBizappId(), new Timestamp(meta.getCreateDate().getTime()),
                        SerializationUtils.toJsonString(meta)});
        // One language row per locale any of the three texts has; e.g. a name in zh_CN and en_US
        // with entity names only in zh_CN gives two rows, with the en_US entity names left null.
        Set<String> localeIds = new LinkedHashSet<>(items(rule.getName()).keySet());
        localeIds.addAll(items(rule.getSourceEntityName()).keySet());
        localeIds.addAll(items(rule.getTargetEntityName()).keySet());
        for (String localeId : localeIds) {
            DB.update(DBRoute.base, "INSERT INTO T_CTBOTP_CONVERTRULE_L (FPKID, FID, FLOCALEID, FNAME, FSOURCEENTITYNAME, FTARGETENTITYNAME) "
                            + "VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{String.valueOf(DB.genGlobalLongId()), meta.getId(), localeId, items(rule.getName()).get(localeId),
                            items(rule.getSourceEntityName()).get(localeId), items(rule.getTargetEntityName()).get(localeId)});
        }
    }

    /** Removes the rules (their versions stay, for the bills made by them). */
    public static void delete(String[] ids) {
        // Only the rule and language rows go here; nothing is sent to other tenants.
        for (String id : ids) {
            deleteRow(id);
        }
    }

    /**
     * Deletes the rules of the bill pair, first on the path's source and target tenants where the
     * bill exists there, then here. A failed remote delete keeps the rules and is the message.
     */
    public static Map<String, Object> delete(CtConvertPath path, boolean existSource, boolean existTarget) {
        // The ids are collected once, before any remote call, so every tenant receives the same
        // ids that are later deleted here.
        List<String> ids = new ArrayList<>();
        loadMetas(path.getSourceEntityNumber(), path.getTargetEntityNumber()).forEach(meta -> ids.add(meta.getId()));
        Map<String, Object> result = new HashMap<>(2);
        DeleteRuleDto dto = new DeleteRuleDto();
        dto.setDelRuleIds(ids);
        // Each entry is {tenant id, account id}; the source tenant, when requested, is called
        // first.
        List<String[]> tenants = new ArrayList<>(2);
        if (existSource) {
            tenants.add(new String[]{path.getSourceTenant(), path.getSourceAccountId()});
        }
        if (existTarget) {
            tenants.add(new String[]{path.getTargetTenant(), path.getTargetAccountId()});
        }
        // The loop stops at the first failing tenant, and deletes already done on earlier tenants
        // stay.
        for (String[] tenant : tenants) {
            String reply = CtBotpApiUtils.post(tenant[0], tenant[1], CtApiUrlEnum.DELETERULES, SerializationUtils.toJsonString(dto));
            // A blank reply, which is how the API helper reports any call failure, becomes an
            // empty object that then reads as status false.
            JSONObject json = StringUtils.isBlank(reply) ? new JSONObject() : JSON.parseObject(reply);
            // Success needs status true and errorCode "0"; a missing errorCode counts as failure.
            if (!json.getBooleanValue("status") || !"0".equals(json.getString("errorCode"))) {
                result.put("success", false);
                result.put("message", String.format(ResManager.loadKDString("删除租户%s的转换规则失败。", "CtConvertMetaServiceHelper_0", RES),
                        tenant[0] + ":" + tenant[1]));
                return result;
            }
        }
        // Local rows are deleted only after every requested tenant has confirmed; with both flags
        // false, no remote call is made.
        delete(ids.toArray(new String[0]));
        result.put("success", true);
        result.put("message", ResManager.loadKDString("删除成功。", "CtConvertMetaServiceHelper_1", RES));
        return result;
    }

    /** The bill's link settings (tracker table, convert rule plug-ins). */
    public static CtLinkSetElement loadCtLinkSet(String entityNumber) {
        // Reads the ctLinkSet object from the entity's definition JSON. A bill without one gets a
        // default CtLinkSetElement rather than null.
        JSONObject linkSet = EntityMetadataCache.getDataEntityType(entityNumber).getDefinition().getJSONObject("ctLinkSet");
        return linkSet == null ? new CtLinkSetElement() : linkSet.toJavaObject(CtLinkSetElement.class);
    }

    /**
     * The enabled rules that push this tenant's bill: by target tenant, then by target data center
     * and by tenant path, then by target bill.
     */
    public static List<CtTenantData> loadTenantDatas(String tenantId, String accountId, String entityNumber) {
        // Only enabled rules whose source is this bill in this tenant and data center, oldest
        // first; the linked maps keep that order.
        Map<String, CtTenantData> tenants = new LinkedHashMap<>();
        for (CtConvertRuleMetadata meta : query("FSOURCEENTITYNUMBER = ? AND FSOURCETENANT = ? AND FSOURCEDATACENTER = ? AND FENABLED = ?",
                entityNumber, tenantId, accountId, "1")) {
            CtConvertRuleElement rule = meta.getRuleElement();
            // One CtTenantData per target tenant.
            CtTenantData tenant = tenants.computeIfAbsent(rule.getTargetTenant(), key -> new CtTenantData());
            tenant.setTenantId(rule.getTargetTenant());
            // Data centers are keyed by tenant path in getTenantPath and also indexed by target
            // data center in getDataCenter, both holding the same object. When two paths lead to
            // one data center, the getDataCenter entry ends up as the later path's.
            CtDataCenter dataCenter = tenant.getTenantPath().computeIfAbsent(rule.getTenantPath(), key -> new CtDataCenter());
            dataCenter.setTenantPathNumber(rule.getTenantPath());
            dataCenter.setAccountId(rule.getTargetDataCenter());
            tenant.getDataCenter().put(rule.getTargetDataCenter(), dataCenter);
            // Rules to the same target bill under one path collect in one CtConvertBill, with one
            // CtConvertOpRule per rule.
            CtConvertBill bill = dataCenter.getBills().computeIfAbsent(rule.getTargetEntityNumber(), key -> new CtConvertBill());
            bill.setEntityNumber(rule.getTargetEntityNumber());
            bill.setEntityName(text(rule.getTargetEntityName()));
            CtConvertOpRule opRule = new CtConvertOpRule();
            opRule.setRuleId(meta.getId());
            opRule.setRuleName(text(meta.getName()));
            opRule.setSyncType(rule.getSyncType());
            bill.getRules().add(opRule);
        }
        return new ArrayList<>(tenants.values());
    }

    private static List<CtConvertRuleMetadata> query(String where, Object... params) {
        // Only the where text is joined into the SQL, and every value goes through ? parameters.
        // Sorting by creation date then id keeps results in a stable order.
        return DB.query(DBRoute.base, "SELECT FDATA FROM T_CTBOTP_CONVERTRULE WHERE " + where + " ORDER BY FCREATEDATE, FID", params, rs -> {
            List<CtConvertRuleMetadata> metas = new ArrayList<>();
            while (rs.next()) {
                // Each rule is rebuilt from the FDATA JSON that save writes.
                metas.add(SerializationUtils.fromJsonString(rs.getString(1), CtConvertRuleMetadata.class));
            }
            return metas;
        });
    }

    private static void deleteRow(String id) {
        // Language rows go first, then the main row.
        DB.update(DBRoute.base, "DELETE FROM T_CTBOTP_CONVERTRULE_L WHERE FID = ?", new Object[]{id});
        DB.update(DBRoute.base, "DELETE FROM T_CTBOTP_CONVERTRULE WHERE FID = ?", new Object[]{id});
    }

    private static Map<String, String> items(LocaleString text) {
        // The LocaleString serves as a map of locale id to text, and null counts as having no
        // locales.
        return text == null ? Collections.emptyMap() : text;
    }

    private static String text(LocaleString text) {
        // The text in the current locale, or null.
        return text == null ? null : text.getLocaleValue();
    }
}
