/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
