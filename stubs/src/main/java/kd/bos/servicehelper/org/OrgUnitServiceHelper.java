/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The org without a parent (the smallest id when there are several); 0 when there is none. */
    public static long getRootOrgId() {
        List<Map<String, Object>> rows = OrmStore.query(OrmStore.type("bos_org"), "id", new QFilter("parent", "=", 0L).toArray(), "id");
        return rows.isEmpty() ? 0L : (Long) rows.get(0).get("id");
    }
}
