/* Part of the platform stand-in: the storage behind its ORM helpers, on the stand-in's H2 database. */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes whole data objects (header, entries, multi-basedata) and evaluates queries:
 * a select or filter path walks references, entries and multi-basedata, and a row is made for
 * each element of the collections the paths walk.
 */
public final class OrmStore {

    private OrmStore() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entity);
        }
        return type;
    }

    public static DynamicObject loadByPk(DynamicObjectType type, Object pk) {
        if (pk == null) {
            return null;
        }
        Object key = toDb(type.getPrimaryKey(), pk);
        List<DynamicObject> found = DB.run(conn -> read(conn, type, "fid", key));
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> all = DB.run(conn -> read(conn, type, null, null));
        List<DynamicObject> result = new ArrayList<>();
        Set<String> paths = paths(filters);
        for (DynamicObject obj : all) {
            for (Map<String, DynamicObject> row : expand(obj, paths)) {
                if (matches(obj, row, filters)) {
                    result.add(obj);
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            result.sort(comparator(orderBy, o -> p -> value(o, p, new HashMap<>())));
        }
        return result;
    }

    public static List<Map<String, Object>> query(DynamicObjectType type, String fields, QFilter[] filters, String orderBy) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                select.put(parts[parts.length - 1], parts[0]);
            }
        }
        Set<String> paths = paths(filters);
        paths.addAll(select.values());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : load(type, null, null)) {
            for (Map<String, DynamicObject> row : expand(obj, paths)) {
                if (matches(obj, row, filters)) {
                    Map<String, Object> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    select.forEach((alias, path) -> {
                        Object v = value(obj, path, row);
                        out.put(alias, v == QFilter.NO_FIELD ? null : v);
                    });
                    rows.add(out);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(comparator(orderBy, r -> r::get));
        }
        return rows;
    }

    private static <T> Comparator<T> comparator(String orderBy, Function<T, Function<String, Object>> values) {
        Comparator<T> result = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> c = (a, b) -> QFilter.compareValues(values.apply(a).apply(parts[0]), values.apply(b).apply(parts[0]));
            result = result.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        return result;
    }

    private static Set<String> paths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(p -> value(obj, p, row))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The rows of one object: one for each combination of the collection elements the paths walk. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject root, Collection<String> paths) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        rows.add(new HashMap<>());
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                expand(root, path.split("\\."), 0, "", row, next);
            }
            rows = next;
        }
        return rows;
    }

    private static void expand(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> row,
            List<Map<String, DynamicObject>> out) {
        DynamicProperty prop = cur == null || i >= segs.length ? null : cur.getDynamicObjectType().getProperty(segs[i]);
        String key = prefix + "." + segs[Math.min(i, segs.length - 1)];
        if (prop instanceof DynamicCollectionProperty) {
            if (row.containsKey(key)) {
                expand(row.get(key), segs, i + 1, key, row, out);
                return;
            }
            DynamicObjectCollection items = cur.getDynamicObjectCollection(segs[i]);
            if (items.isEmpty()) {
                Map<String, DynamicObject> r = new HashMap<>(row);
                r.put(key, null);
                out.add(r);
            }
            for (DynamicObject item : items) {
                Map<String, DynamicObject> r = new HashMap<>(row);
                r.put(key, item);
                expand(item, segs, i + 1, key, r, out);
            }
        } else if (prop instanceof BasedataProp && i < segs.length - 1) {
            expand(cur.getDynamicObject(segs[i]), segs, i + 1, key, row, out);
        } else {
            out.add(row);
        }
    }

    /** The value of a path on a row; a path that ends on a reference gives its pk. */
    private static Object value(DynamicObject root, String path, Map<String, DynamicObject> row) {
        String[] segs = path.split("\\.");
        DynamicObject cur = root;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicObjectType type = cur.getDynamicObjectType();
            DynamicProperty prop = type.getProperty(seg);
            prefix = prefix + "." + seg;
            if (prop == null) {
                boolean refId = seg.endsWith("_id") && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp;
                return last && refId ? cur.get(seg) : QFilter.NO_FIELD;
            } else if (prop instanceof DynamicCollectionProperty) {
                cur = row.get(prefix);
                if (cur == null) {
                    return null;
                }
                if (last) {
                    return ((DynamicCollectionProperty) prop).isMulBasedata() ? cur.get("fbasedataid_id") : cur.getPkValue();
                }
            } else if (prop instanceof BasedataProp) {
                if (last) {
                    return cur.get(seg + "_id");
                }
                cur = cur.getDynamicObject(seg);
                if (cur == null) {
                    return null;
                }
            } else {
                return last ? cur.get(seg) : QFilter.NO_FIELD;
            }
        }
        return null;
    }

    private static List<DynamicObject> read(Connection conn, DynamicObjectType type, String column, Object key) throws Exception {
        String sql = "SELECT * FROM " + type.getAlias() + (column == null ? "" : " WHERE " + column + " = ?")
                + (type.getProperty("seq") != null ? " ORDER BY fseq" : "");
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (column != null) {
                ps.setObject(1, key);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (DynamicProperty prop : type.getProperties()) {
                        if (prop instanceof BasedataProp) {
                            Object pk = rs.getObject(prop.getColumn());
                            if (!isEmptyPk(pk)) {
                                obj.setStoredReference(prop.getName(), pk);
                            }
                        } else if (!(prop instanceof DynamicCollectionProperty)) {
                            obj.set(prop.getName(), fromDb(prop, rs.getObject(prop.getColumn())));
                        }
                    }
                    obj.getDataEntityState().setFromDatabase(true);
                    result.add(obj);
                }
            }
        }
        for (DynamicObject obj : result) {
            for (DynamicProperty prop : type.getProperties()) {
                if (prop instanceof DynamicCollectionProperty) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                    obj.getDynamicObjectCollection(prop.getName()).addAll(read(conn, itemType, "fid", obj.getPkValue()));
                }
            }
        }
        return result;
    }

    public static Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicProperty pk = type.getPrimaryKey();
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", "text".equals(pk.getKind()) ? ORM.create().genStringId(type.getName()) : DB.genLongId(type.getAlias()));
        }
        DB.run(conn -> {
            write(conn, obj, null);
            return null;
        });
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    private static void write(Connection conn, DynamicObject obj, Object parentPk) throws Exception {
        DynamicObjectType type = obj.getDynamicObjectType();
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (parentPk != null) {
            columns.add("fid");
            params.add(parentPk);
        }
        for (DynamicProperty prop : type.getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) {
                columns.add(prop.getColumn());
                params.add(toDb(prop, obj.get(prop instanceof BasedataProp ? prop.getName() + "_id" : prop.getName())));
            }
        }
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        String sql = (parentPk == null ? "MERGE INTO " : "INSERT INTO ") + type.getAlias() + " (" + String.join(",", columns) + ")"
                + (parentPk == null ? " KEY(fid)" : "") + " VALUES (" + marks + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                Object pk = toDb(type.getPrimaryKey(), obj.getPkValue());
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                deleteRows(conn, itemType, pk);
                int seq = 0;
                for (DynamicObject item : obj.getDynamicObjectCollection(prop.getName())) {
                    if (itemType.getPrimaryKey() != null && isEmptyPk(item.getPkValue())) {
                        item.set("id", DB.genLongId(itemType.getAlias()));
                    }
                    if (itemType.getProperty("seq") != null) {
                        item.set("seq", ++seq);
                    }
                    write(conn, item, pk);
                }
            }
        }
    }

    public static int delete(DynamicObjectType type, Collection<?> pks) {
        return DB.run(conn -> {
            int count = 0;
            for (Object pk : pks) {
                count += deleteRows(conn, type, toDb(type.getPrimaryKey(), pk));
            }
            return count;
        });
    }

    /** Deletes the rows with this fid, and the collection rows hanging on them. */
    private static int deleteRows(Connection conn, DynamicObjectType type, Object fid) throws Exception {
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                if (type.getProperty("seq") == null) {
                    deleteRows(conn, itemType, fid);
                } else {
                    for (DynamicObject item : read(conn, type, "fid", fid)) {
                        deleteRows(conn, itemType, item.getPkValue());
                    }
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE fid = ?")) {
            ps.setObject(1, fid);
            return ps.executeUpdate();
        }
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static Object fromDb(DynamicProperty prop, Object value) {
        if (value == null) {
            return prop.getDefaultValue();
        }
        switch (prop.getKind()) {
            case "boolean":
                return "1".equals(value.toString().trim());
            case "int":
                return ((Number) value).intValue();
            case "long":
                return ((Number) value).longValue();
            case "datetime":
                return new Date(((Timestamp) value).getTime());
            default:
                return value.toString();
        }
    }

    private static Object toDb(DynamicProperty prop, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String kind = prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType().getPrimaryKey().getKind() : prop.getKind();
        if (value == null || "".equals(value)) {
            return "datetime".equals(kind) ? null : fromDbDefault(kind);
        }
        switch (kind) {
            case "boolean":
                boolean flag = value instanceof Boolean ? (Boolean) value : value instanceof Number ? ((Number) value).longValue() != 0
                        : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
                return flag ? "1" : "0";
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "datetime":
                return new Timestamp(((Date) value).getTime());
            default:
                return value.toString();
        }
    }

    private static Object fromDbDefault(String kind) {
        switch (kind) {
            case "boolean":
                return "0";
            case "int":
                return 0;
            case "long":
                return 0L;
            default:
                return "";
        }
    }
}
