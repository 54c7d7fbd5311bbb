/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * A reference to another entity, kept in column f&lt;name&gt;id.
 */
public class BasedataProp extends DynamicProperty {

    private final String refEntity;

    public BasedataProp(String name, String refEntity, String column) {
        super(name, "ref", column);
        this.refEntity = refEntity;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
