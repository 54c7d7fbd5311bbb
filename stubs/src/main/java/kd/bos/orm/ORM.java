/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.orm;

import kd.bos.db.DB;

/**
 * Id generation: ids are unique in the database, whatever the entity.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entity);
        }
        return ids;
    }

    public String genStringId(String entity) {
        return Long.toString(genLongId(entity), 36).toUpperCase();
    }

    public String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(entity);
        }
        return ids;
    }
}
