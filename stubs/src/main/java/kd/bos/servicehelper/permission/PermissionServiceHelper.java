// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this
// project's calls: super users and admin users are flagged on bos_user (issuperuser, isadmin).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean isSuperUser(Long userId) {
        return hasFlag(userId, "issuperuser");
    }

    public static boolean isAdminUser(long userId) {
        return hasFlag(userId, "isadmin");
    }

    private static boolean hasFlag(Object userId, String flag) {
        QFilter filter = new QFilter("id", "=", userId).and(flag, "=", Boolean.TRUE);
        return !QueryServiceHelper.query("bos_user", "id", filter.toArray()).isEmpty();
    }
}
