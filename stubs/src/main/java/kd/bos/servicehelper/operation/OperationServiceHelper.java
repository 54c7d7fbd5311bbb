/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

/**
 * Runs "save" and "delete" on each object or pk and reports failures in the result instead of
 * throwing.
 */
public class OperationServiceHelper {

    /**
     * Option and entity are ignored; any operation but delete becomes a bare save, unlike the
     * platform, which runs the named operation with its validations and plugins.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            try {
                if ("delete".equals(operation)) {
                    OrmStore.delete(obj.getDynamicObjectType(), List.of(obj.getPkValue()));
                } else {
                    OrmStore.save(obj);
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.addError(obj.getPkValue(), e.getMessage());
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            try {
                if ("delete".equals(operation)) {
                    OrmStore.delete(OrmStore.type(entity), List.of(pk));
                } else {
                    OrmStore.save(OrmStore.loadByPk(OrmStore.type(entity), pk));
                }
                result.getSuccessPkIds().add(pk);
            } catch (RuntimeException e) {
                result.addError(pk, e.getMessage());
            }
        }
        return result;
    }
}
