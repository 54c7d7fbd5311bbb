/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Reads and writes the fields of the current row: raw values as the row holds them.
 * The row carries its own type, so the entity key and type given here are not needed.
 */
public class RowDataModel {

    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType subEntityType) {
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    public Object getValue(String name) {
        return rowContext.get(name);
    }

    public void setValue(String name, Object value) {
        rowContext.set(name, value);
    }
}
