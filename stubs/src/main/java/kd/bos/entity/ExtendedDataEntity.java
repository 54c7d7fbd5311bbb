/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of an operation: the data entity and its bill pk (the entity's pk, 0 while unsaved).
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
