/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.OrmStore;

/**
 * A data object of an entity type. Unset fields give their defaults (text "", numbers 0, boolean
 * false, reference null); a reference may hold a DynamicObject or a pk; "x_id" is the pk of
 * reference x. References read from the database load when first asked for.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A reference read from the database, loaded on first use. */
    private static final class StoredReference {
        final Object pk;

        StoredReference(Object pk) {
            this.pk = pk;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof StoredReference) {
                value = OrmStore.loadByPk(((BasedataProp) prop).getComplexType(), ((StoredReference) value).pk);
                values.put(name, value);
            }
            return value;
        }
        if (prop == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return getReferenceId(name.substring(0, name.length() - 3));
            }
            return null;
        }
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection items = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType());
            values.put(name, items);
            return items;
        }
        return prop.getDefaultValue();
    }

    private Object getReferenceId(String name) {
        Object value = values.get(name);
        if (value instanceof StoredReference) {
            return ((StoredReference) value).pk;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return ((BasedataProp) type.getProperty(name)).getComplexType().getPrimaryKey().getDefaultValue();
        }
        return value;
    }

    public void set(String name, Object value) {
        if (!type.getProperties().isEmpty() && type.getProperty(name) == null && name.endsWith("_id")) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    /** Keeps the pk of a reference read from the database; the object loads on first use. */
    public void setStoredReference(String name, Object pk) {
        values.put(name, new StoredReference(pk));
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        DynamicProperty prop = type.getProperty(name);
        return prop instanceof BasedataProp ? OrmStore.loadByPk(((BasedataProp) prop).getComplexType(), value) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
