/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.user;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** The user's departments (bos_user entry dpt) and all their superiors (bos_org.parent). */
    public static Set<Long> getDepartmentIncludeSuperior(long userId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt",
                new QFilter[] {new QFilter("id", "=", userId)})) {
            long orgId = row.getLong("dpt");
            while (orgId != 0 && orgIds.add(orgId)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                orgId = org == null ? 0 : org.getLong("parent_id");
            }
        }
        return orgIds;
    }
}
