/*
 * Adds system administrator grants from a list of rows. For each row of at least three values, it
 * looks up perm_sysadminperm by app, entity and permission item, and saves a grant only when none
 * matches; values after the third are ignored. A failed save is logged, marks the result not ok
 * and appends a message to info. The loop then goes on with the next row.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 根据应用表单映射关系给系统管理员追加功能权限
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {
    private static final Log LOGGER = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUtil.class);
    private static final String ENTITY_SYSADMIN_PERM = "perm_sysadminperm";

    /**
     * 每行为 {应用id, 表单编码, 权限项id}；不足三个值的行跳过，已有的授权不重复追加
     */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        PermResult result = new PermResult();
        for (Object[] row : rows) {
            if (row.length < 3) {
                continue;
            }
            // Each save lands before the next query, so a triple repeated in rows is granted only
            // once.
            QFilter filter = new QFilter("bizapp", "=", row[0]).and("entitytype", "=", row[1]).and("permitem", "=", row[2]);
            if (!QueryServiceHelper.query(ENTITY_SYSADMIN_PERM, "id", filter.toArray()).isEmpty()) {
                continue;
            }
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(ENTITY_SYSADMIN_PERM);
            perm.set("bizapp", row[0]);
            perm.set("entitytype", row[1]);
            perm.set("permitem", row[2]);
            try {
                SaveServiceHelper.save(new DynamicObject[] {perm});
            } catch (Exception e) {
                LOGGER.error("append sysadmin perm failed", e);
                result.setOk(false);
                // info collects one message per failed row, giving the three row values and the
                // exception message.
                info.append(ResManager.loadKDString("应用%1$s表单%2$s权限项%3$s追加授权失败：%4$s；", "AppendPermByAppEntNumMapAuthorizeUtil_0",
                        "bos-permission-cache", row[0], row[1], row[2], e.getMessage()));
            }
        }
        // The result is returned as constructed unless some save failed.
        return result;
    }
}
