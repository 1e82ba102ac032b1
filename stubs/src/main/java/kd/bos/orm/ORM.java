// Stand-in for the host platform: the object-relational mapping of DynamicObjects to the tables of the
// current account (see kd.bos.db.DBSchema): load with entries, base data and multi-language values; save
// (insert or update, entries rewritten); delete; and plain queries of selected fields.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public class ORM {
    private int aliases;

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows holding the selected fields ("a,b.c"; blank or * for all head fields); base data as their pk. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> names = new ArrayList<>();
        if (StringUtils.isBlank(selectFields) || "*".equals(selectFields.trim())) {
            for (DynamicProperty p : type.getProperties()) {
                if (p.sqlType() != null || p instanceof MuliLangTextProp) {
                    names.add(p.getName());
                }
            }
        } else {
            for (String s : selectFields.split(",")) {
                names.add(s.trim());
            }
        }
        List<Object> params = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<DynamicProperty> leaves = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(column(type, "t0", names.get(i), params));
            rowType.addProperty(new DynamicProperty(names.get(i), null));
            leaves.add(leaf(type, names.get(i)));
        }
        sql.append(" FROM ").append(type.getAlias()).append(" t0").append(where(type, filters, params));
        sql.append(orderBy(type, orderBy, params));
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        inTx(c -> {
            select(c, sql.toString(), params, rs -> {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < names.size(); i++) {
                    DynamicProperty leaf = leaves.get(i);
                    Object v = rs.getObject(i + 1);
                    row.set(names.get(i), leaf instanceof MuliLangTextProp || leaf instanceof BasedataProp ? v : leaf.fromDb(v));
                }
                rows.add(row);
            });
            return null;
        });
        return rows;
    }

    /** Whole data entities of the type (entries, base data and multi-language values loaded). */
    public DynamicObject[] load(EntityType type, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT t0.* FROM " + type.getAlias() + " t0" + where(type, filters, params) + orderBy(type, orderBy, params);
        return inTx(c -> read(c, type, sql, params, null, 3)).toArray(new DynamicObject[0]);
    }

    /** Inserts new data entities (giving them ids) and updates stored ones, with entries and _L rows. */
    public void save(DynamicObject[] objs) {
        inTx(c -> {
            for (DynamicObject obj : objs) {
                write(c, obj, null);
            }
            return null;
        });
    }

    public int delete(EntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT t0." + type.getPrimaryKey().getAlias() + " FROM " + type.getAlias() + " t0" + where(type, filters, params);
        return inTx(c -> {
            List<Object> ids = ids(c, sql, params);
            delete(c, type, ids);
            return ids.size();
        });
    }

    private String where(EntityType type, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filters[i].toSql(n -> column(type, "t0", n, params), params));
            }
        }
        return sb.toString();
    }

    /** " ORDER BY ..." of "field [asc|desc], ..." (blank: none). */
    private String orderBy(EntityType type, String orderBy, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (String part : StringUtils.isBlank(orderBy) ? new String[0] : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(type, "t0", w[0], params)).append(w.length > 1 ? " " + w[1] : "");
        }
        return sb.toString();
    }

    /** The SQL expression of a field of the row aliased so; "a.b" reads field b of the base data in field a. */
    private String column(EntityType type, String alias, String path, List<Object> params) {
        int dot = path.indexOf('.');
        DynamicProperty p = type.getProperty(dot < 0 ? path : path.substring(0, dot));
        if (p == null || (dot > 0 && !(p instanceof BasedataProp))) {
            throw new KDBizException(type.getName() + " has no field " + path);
        }
        String pk = type.getPrimaryKey().getAlias();
        if (dot < 0 && p instanceof MuliLangTextProp) {
            String l = "l" + (++aliases);
            params.add(Lang.get().toString());
            return "(SELECT " + l + "." + p.getAlias() + " FROM " + type.getAlias() + "_L " + l + " WHERE " + l + ".FID = "
                    + alias + "." + pk + " AND " + l + ".FLocaleId = ?)";
        }
        if (dot < 0) {
            return alias + "." + p.getAlias();
        }
        EntityType ref = (EntityType) ((BasedataProp) p).getComplexType();
        String rest = path.substring(dot + 1);
        if (ref.getPrimaryKey().getName().equals(rest)) {
            return alias + "." + p.getAlias();
        }
        String r = "r" + (++aliases);
        return "(SELECT " + column(ref, r, rest, params) + " FROM " + ref.getAlias() + " " + r + " WHERE " + r + "."
                + ref.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias() + ")";
    }

    private static DynamicProperty leaf(EntityType type, String path) {
        String[] names = path.split("\\.");
        DynamicProperty p = type.getProperty(names[0]);
        for (int i = 1; i < names.length; i++) {
            p = ((BasedataProp) p).getComplexType().getProperty(names[i]);
        }
        return p;
    }

    private List<DynamicObject> read(Connection c, EntityType type, String sql, List<Object> params,
                                     Map<Object, DynamicObject> parents, int depth) throws SQLException {
        List<DynamicObject> objs = new ArrayList<>();
        List<DynamicProperty> columns = type.getProperties().stream().filter(p -> p.sqlType() != null).collect(Collectors.toList());
        select(c, sql, params, rs -> {
            DynamicObject obj = parents == null ? new DynamicObject(type)
                    : parents.get(rs.getObject("FId")).getDynamicObjectCollection(type.getName()).addNew();
            for (DynamicProperty p : columns) {
                obj.set(p.getName(), p.fromDb(rs.getObject(p.getAlias())));
            }
            objs.add(obj);
        });
        if (objs.isEmpty()) {
            return objs;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            byId.put(o.getPkValue(), o);
        }
        List<Object> ids = new ArrayList<>(byId.keySet());
        String in = marks(ids.size());
        if (hasLocale(type)) {
            select(c, "SELECT * FROM " + type.getAlias() + "_L WHERE FID IN (" + in + ")", ids, rs -> {
                DynamicObject o = byId.get(type.getPrimaryKey().fromDb(rs.getObject("FID")));
                for (DynamicProperty p : type.getProperties()) {
                    if (p instanceof MuliLangTextProp) {
                        ((LocaleString) o.get(p.getName())).setItem(rs.getString("FLocaleId"), rs.getString(p.getAlias()));
                    }
                }
            });
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof BasedataProp) {
                readRefs(c, objs, (BasedataProp) p, depth);
            } else if (p instanceof EntryProp) {
                EntityType entry = ((EntryProp) p).getItemType();
                read(c, entry, "SELECT * FROM " + entry.getAlias() + " WHERE FId IN (" + in + ") ORDER BY FSeq", ids, byId, depth);
            }
        }
        return objs;
    }

    /** Replaces the pk values of a base data field by the referenced data entities (pk only below depth 0). */
    private void readRefs(Connection c, List<DynamicObject> objs, BasedataProp p, int depth) throws SQLException {
        Map<Object, DynamicObject> refs = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            Object v = o.get(p.getName());
            if (v != null && !"".equals(v) && !Long.valueOf(0).equals(v)) {
                refs.put(v, null);
            }
        }
        if (!refs.isEmpty()) {
            EntityType ref = (EntityType) p.getComplexType();
            List<Object> keys = new ArrayList<>(refs.keySet());
            if (depth > 0) {
                for (DynamicObject r : read(c, ref, "SELECT * FROM " + ref.getAlias() + " WHERE " + ref.getPrimaryKey().getAlias()
                        + " IN (" + marks(keys.size()) + ")", keys, null, depth - 1)) {
                    refs.put(r.getPkValue(), r);
                }
            } else {
                for (Object k : keys) {
                    DynamicObject r = new DynamicObject(ref);
                    r.set(ref.getPrimaryKey().getName(), k);
                    refs.put(k, r);
                }
            }
        }
        for (DynamicObject o : objs) {
            o.set(p.getName(), refs.get(o.get(p.getName())));
        }
    }

    private void write(Connection c, DynamicObject obj, Object parentId) throws SQLException {
        EntityType type = (EntityType) obj.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        Object id = obj.getPkValue();
        boolean isNew = id == null || "".equals(id) || Long.valueOf(0).equals(id);
        if (isNew) {
            id = pk.convert(DB.genGlobalLongId());
            obj.set(pk.getName(), id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<DynamicProperty> locales = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                locales.add(p);
            } else if (p != pk && p.sqlType() != null) {
                cols.add(p.getAlias());
                values.add(p.toDb(obj.get(p.getName())));
            }
        }
        String table = type.getAlias();
        if (parentId == null && !isNew && !ids(c, "SELECT " + pk.getAlias() + " FROM " + table + " WHERE " + pk.getAlias() + " = ?",
                Collections.singletonList(id)).isEmpty()) {
            if (!cols.isEmpty()) {
                values.add(id);
                exec(c, "UPDATE " + table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pk.getAlias() + " = ?", values);
            }
        } else {
            cols.add(0, pk.getAlias());
            values.add(0, id);
            if (parentId != null) {
                cols.add(1, "FId");
                values.add(1, parentId);
            }
            exec(c, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", values);
        }
        writeLocales(c, obj, locales, id);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = ((EntryProp) p).getItemType();
                delete(c, entry, ids(c, "SELECT FEntryId FROM " + entry.getAlias() + " WHERE FId = ?", Collections.singletonList(id)));
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", ++seq);
                    write(c, row, id);
                }
            }
        }
    }

    private void writeLocales(Connection c, DynamicObject obj, List<DynamicProperty> props, Object id) throws SQLException {
        Set<String> localeIds = new LinkedHashSet<>();
        List<String> cols = new ArrayList<>();
        for (DynamicProperty p : props) {
            LocaleString v = (LocaleString) obj.get(p.getName());
            if (v != null) {
                localeIds.addAll(v.keySet());
            }
            cols.add(p.getAlias());
        }
        String table = ((EntityType) obj.getDataEntityType()).getAlias() + "_L";
        for (String localeId : localeIds) {
            List<Object> values = new ArrayList<>();
            for (DynamicProperty p : props) {
                LocaleString v = (LocaleString) obj.get(p.getName());
                values.add(v == null ? null : v.get(localeId));
            }
            List<Object> params = new ArrayList<>(values);
            params.addAll(Arrays.asList(id, localeId));
            if (exec(c, "UPDATE " + table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE FID = ? AND FLocaleId = ?", params) == 0) {
                values.addAll(0, Arrays.asList(String.valueOf(DB.genGlobalLongId()), id, localeId));
                exec(c, "INSERT INTO " + table + " (FPKID, FID, FLocaleId, " + String.join(", ", cols) + ") VALUES ("
                        + marks(values.size()) + ")", values);
            }
        }
    }

    private void delete(Connection c, EntityType type, List<Object> ids) throws SQLException {
        if (ids.isEmpty()) {
            return;
        }
        String in = marks(ids.size());
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = ((EntryProp) p).getItemType();
                delete(c, entry, ids(c, "SELECT FEntryId FROM " + entry.getAlias() + " WHERE FId IN (" + in + ")", ids));
            }
        }
        if (hasLocale(type)) {
            exec(c, "DELETE FROM " + type.getAlias() + "_L WHERE FID IN (" + in + ")", ids);
        }
        exec(c, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + in + ")", ids);
    }

    private static boolean hasLocale(EntityType type) {
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                return true;
            }
        }
        return false;
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private static List<Object> ids(Connection c, String sql, List<Object> params) throws SQLException {
        List<Object> ids = new ArrayList<>();
        select(c, sql, params, rs -> ids.add(rs.getObject(1)));
        return ids;
    }

    private static void select(Connection c, String sql, List<Object> params, RowReader reader) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        }
    }

    private static int exec(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            return ps.executeUpdate();
        }
    }

    /** Runs the work on the current account's connection, inside the open transaction or a new one. */
    private static <T> T inTx(Work<T> work) {
        TXHandle h = TX.required();
        try (Connection c = DB.getConnection()) {
            return work.run(c);
        } catch (SQLException | RuntimeException e) {
            h.markRollback();
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        } finally {
            h.close();
        }
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }
}
