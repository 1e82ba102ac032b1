// Stand-in for the host platform: creates the tables of every entity definition (main table, entry tables
// with FEntryId/FId/FSeq, <table>_L with FPKID/FID/FLocaleId for multi-language fields, and the tracker table
// that a bill's ctLinkSet names).
package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

final class DBSchema {
    private DBSchema() {
    }

    static void create(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (JSONObject def : EntityMetadataCache.getDefinitions().values()) {
                if (def.getString("table") != null) {
                    table(st, EntityMetadataCache.getDataEntityType(def.getString("number")), null);
                }
                JSONObject linkSet = def.getJSONObject("ctLinkSet");
                if (linkSet != null && linkSet.getString("ctTrackerTable") != null) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + linkSet.getString("ctTrackerTable")
                            + " (FID BIGINT PRIMARY KEY, FTBILLID BIGINT, FRULEVERPKID BIGINT, FSBILLID BIGINT)");
                }
            }
        }
    }

    private static void table(Statement st, EntityType t, String parentKeyType) throws SQLException {
        DynamicProperty pk = t.getPrimaryKey();
        String table = t.getAlias();
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk.getAlias() + " " + pk.sqlType() + " PRIMARY KEY)");
        if (parentKeyType != null) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS FId " + parentKeyType);
        }
        boolean locale = false;
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                if (!locale) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + table + "_L (FPKID VARCHAR PRIMARY KEY, FID " + pk.sqlType()
                            + ", FLocaleId VARCHAR)");
                    locale = true;
                }
                st.execute("ALTER TABLE " + table + "_L ADD COLUMN IF NOT EXISTS " + p.getAlias() + " VARCHAR");
            } else if (p instanceof EntryProp) {
                table(st, ((EntryProp) p).getItemType(), pk.sqlType());
            } else if (p != pk && p.sqlType() != null) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + p.sqlType());
            }
        }
    }
}
