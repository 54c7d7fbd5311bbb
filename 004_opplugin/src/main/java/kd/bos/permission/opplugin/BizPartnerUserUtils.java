/*
 * Helpers for business partner user rows. One tells whether the row's partner has an internal
 * unit. The other builds the comma-wrapped type string to store.
 */
package kd.bos.permission.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商务伙伴人员工具类
 */
public class BizPartnerUserUtils {
    private static final String STAFF_TYPE = "1";

    /**
     * 商务伙伴人员所属的商务伙伴是否为内部商务伙伴（设置了内部业务单元）
     */
    public static boolean isInternalPartner(DynamicObject partnerUser) {
        // The row must have a bizpartner; with none, the chained call throws NullPointerException.
        return partnerUser.getDynamicObject("bizpartner").getDynamicObject("internalunit") != null;
    }

    /**
     * 根据商务伙伴的属性和用户是否为职员确定保存的类型（如",1,3,"）：内部商务伙伴的职员含职员类型，其余不含
     */
    public static String getUserType(DynamicObject partnerUser, boolean internalPartner, boolean isStaff) {
        StringBuilder userType = new StringBuilder(",");
        if (internalPartner && isStaff) {
            userType.append(STAFF_TYPE).append(',');
        }
        // Blank pieces and any stored staff type are dropped, so the staff type comes only from
        // the two flags, and duplicates are kept. For example, "2,,1" gives ",1,2," for internal
        // staff and ",2," otherwise.
        for (String type : partnerUser.getString("type").split(",")) {
            if (!type.isEmpty() && !STAFF_TYPE.equals(type)) {
                userType.append(type).append(',');
            }
        }
        return userType.toString();
    }
}
