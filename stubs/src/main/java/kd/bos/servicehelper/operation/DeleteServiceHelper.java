/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = OrmStore.type(entity);
        return OrmStore.delete(type, OrmStore.load(type, filters, null).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return OrmStore.delete(type, Arrays.asList(pks));
    }
}
