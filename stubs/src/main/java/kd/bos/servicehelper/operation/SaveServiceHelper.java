/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {

    /** Inserts or updates each object whole, in one transaction; an empty pk gets a new id. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        try (TXHandle tx = TX.required()) {
            try {
                for (int i = 0; i < objects.length; i++) {
                    pks[i] = OrmStore.save(objects[i]);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return pks;
    }
}
