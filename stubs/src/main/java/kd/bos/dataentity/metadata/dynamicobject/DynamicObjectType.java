/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The type of a data object: its properties (the pk "id" first) and its table.
 */
public class DynamicObjectType {

    private final String name;
    private final String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
