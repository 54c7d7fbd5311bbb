/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * An entry, or a multi-basedata field, whose elements are of the item type and live in their own
 * table.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;
    private final boolean mulBasedata;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType, boolean mulBasedata) {
        super(name, "collection", null);
        this.itemType = itemType;
        this.mulBasedata = mulBasedata;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }
}
