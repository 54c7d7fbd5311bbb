/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Entity types built from every metadata.json on the class path (format in the project's
 * DESIGN.md): field x is column fx, reference x is fxid, entries and multi-basedata fields have
 * tables of their own.
 */
public class EntityMetadataCache {

    private static Map<String, JSONObject> definitions;
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null && definitions().containsKey(name)) {
            type = build(name, definitions().get(name));
            TYPES.put(name, type);
        }
        return type;
    }

    private static synchronized Map<String, JSONObject> definitions() {
        if (definitions == null) {
            definitions = new LinkedHashMap<>();
            try {
                // In this stub, entity definitions come from every metadata.json the class loader
                // finds, and a later file replaces an earlier one with the same entity name; the
                // platform instead reads entity metadata from its own metadata store.
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                        for (String name : json.keySet()) {
                            definitions.put(name, json.getJSONObject(name));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("metadata.json can not be read", e);
            }
        }
        return definitions;
    }

    private static MainEntityType build(String name, JSONObject def) {
        String table = def.containsKey("table") ? def.getString("table") : "t_" + name;
        MainEntityType type = new MainEntityType(name, table);
        type.addProperty(new DynamicProperty("id", "text".equals(def.getString("pk")) ? "text" : "long", "fid"));
        addFields(type, def.getJSONObject("fields"), name);
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryDef = entries.getJSONObject(entry);
                String entryTable = entryDef.containsKey("table") ? entryDef.getString("table") : table + "_" + entry;
                DynamicObjectType entryType = new DynamicObjectType(entry, entryTable);
                entryType.addProperty(new DynamicProperty("id", "long", "fentryid"));
                entryType.addProperty(new DynamicProperty("seq", "int", "fseq"));
                addFields(entryType, entryDef.getJSONObject("fields"), name);
                type.addProperty(new DynamicCollectionProperty(entry, entryType, false));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String entity) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String kind = fields.getString(field);
            if (kind.startsWith("[")) {
                DynamicObjectType itemType = new DynamicObjectType(field, "t_" + entity + "_" + field);
                itemType.addProperty(new BasedataProp("fbasedataid", kind.substring(1, kind.length() - 1), "fbasedataid"));
                type.addProperty(new DynamicCollectionProperty(field, itemType, true));
            } else if (definitions().containsKey(kind)) {
                type.addProperty(new BasedataProp(field, kind, "f" + field + "id"));
            } else {
                type.addProperty(new DynamicProperty(field, kind, "f" + field));
            }
        }
    }

    /**
     * Creates the table of every entity, entry and multi-basedata field that is not there yet.
     */
    public static void createTables(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            for (String name : new ArrayList<>(definitions().keySet())) {
                MainEntityType type = getDataEntityType(name);
                List<String> columns = new ArrayList<>();
                columns.add("fid " + sqlType(type.getPrimaryKey()) + " PRIMARY KEY");
                createTable(stmt, type, columns);
            }
        }
    }

    private static void createTable(Statement stmt, DynamicObjectType type, List<String> columns) throws Exception {
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) prop;
                List<String> itemColumns = new ArrayList<>();
                itemColumns.add("fid " + sqlType(type.getPrimaryKey()));
                createTable(stmt, collection.getItemType(), itemColumns);
            } else if (!"fid".equals(prop.getColumn())) {
                columns.add(prop.getColumn() + " " + sqlType(prop)
                        + ("fentryid".equals(prop.getColumn()) ? " PRIMARY KEY" : ""));
            }
        }
        stmt.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + String.join(", ", columns) + ")");
    }

    private static String sqlType(DynamicProperty prop) {
        String kind = prop.getKind();
        if (prop instanceof BasedataProp) {
            kind = ((BasedataProp) prop).getComplexType().getPrimaryKey().getKind();
        }
        switch (kind) {
            case "int":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "datetime":
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }
}
