/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of an entity: its name, its kind (text, int, long, boolean, datetime) and its column.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String column;

    public DynamicProperty(String name, String kind, String column) {
        this.name = name;
        this.kind = kind;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    /** The value of a field that was never set. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
