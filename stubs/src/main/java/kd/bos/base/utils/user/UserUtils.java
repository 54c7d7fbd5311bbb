/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.base.utils.user;

import kd.bos.dataentity.entity.DynamicObject;

public class UserUtils {

    /**
     * Whether the user's types (multi-basedata "usertypes" of bos_usertype) hold the given type.
     */
    public static boolean checkUserType(DynamicObject user, Long typeId) {
        for (DynamicObject userType : user.getDynamicObjectCollection("usertypes")) {
            Object id = userType.get("fbasedataid_id");
            if (id != null && typeId == ((Number) id).longValue()) {
                return true;
            }
        }
        return false;
    }
}
