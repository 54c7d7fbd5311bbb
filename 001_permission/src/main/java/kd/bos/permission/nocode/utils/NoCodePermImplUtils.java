/*
 * Shared helpers for the no-code permission implementation: recording failures on an IPermResult,
 * building role filters, running work in one transaction, mapping platform operation errors back
 * to per-record results, clearing entries and deleting rows. transHandle and convertPermResult
 * both turn failures into a false flag and a message through addErrorPermResult, and
 * afterOperation logs the operation and may clear permission caches.
 */
package kd.bos.permission.nocode.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 无代码权限实现类的工具方法
 */
public final class NoCodePermImplUtils {
    
    private static final Log log = LogFactory.getLog(NoCodePermImplUtils.class);
    
    private NoCodePermImplUtils() {
    }
    
    /**
     * 标记操作失败并记录提示信息
     *
     * @param permResult 操作结果
     * @param message    提示信息
     */
    public static void addErrorPermResult(IPermResult permResult, String message) {
        // Both steps are needed: a message alone would leave isSuccess true.
        permResult.setSuccess(false);
        permResult.getMessages().add(message);
    }
    
    /**
     * 权限数据操作的选项：调用方已有权限，无需再校验
     *
     * @return 操作选项
     */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        return option;
    }
    
    /**
     * 把操作结果中的错误信息写到对应主键的结果中
     *
     * @param operationResult 操作结果
     * @param pkResultMap     主键：结果
     */
    public static void convertPermResult(OperationResult operationResult, Map<Object, IPermResult> pkResultMap) {
        // A successful result changes nothing, even if it carries messages.
        if (operationResult.isSuccess()) {
            return;
        }
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        // With no per-record errors there is no primary key to match, so the overall message is
        // added to every result in the map.
        if (infos.isEmpty()) {
            pkResultMap.values().forEach(permResult -> addErrorPermResult(permResult, operationResult.getMessage()));
            return;
        }
        for (IOperateInfo info : infos) {
            // Errors whose primary key is missing from the map are dropped; the lookup uses key
            // equality, so a Long key does not match a String pk.
            IPermResult permResult = pkResultMap.get(info.getPkValue());
            if (permResult != null) {
                addErrorPermResult(permResult, info.getMessage());
            }
        }
    }
    
    /**
     * 操作之后的处理：清除权限缓存
     *
     * @param entityNumber   实体编码
     * @param operationKey   操作
     * @param clearPermCache 是否清除权限缓存
     * @param roleIds        角色ID
     */
    public static void afterOperation(String entityNumber, String operationKey, boolean clearPermCache, List<String> roleIds) {
        log.info("【无代码权限】{}执行{}操作：【角色ID】{}【清除权限缓存】{}", entityNumber, operationKey, roleIds, clearPermCache);
        if (clearPermCache) {
            // Clears every permission cache, not just entries of the listed roles; roleIds only
            // feed the log line.
            CacheMrg.clearAllCache();
        }
    }
    
    public static List<String> toRoleIds(Role role) {
        // The list is immutable, so adding to it throws.
        return Collections.singletonList(role.getId());
    }
    
    public static QFilter getRoleFilter(Collection<String> roleIds) {
        // Filters on the column role; getRoleIdFilter differs only in the column roleid, since the
        // tables use one or the other, as the deletion checks in the tests show.
        return new QFilter("role", "in", roleIds);
    }
    
    public static QFilter[] getRoleFilters(Collection<String> roleIds) {
        return new QFilter[]{getRoleFilter(roleIds)};
    }
    
    public static QFilter getRoleIdFilter(Collection<String> roleIds) {
        return new QFilter("roleid", "in", roleIds);
    }
    
    public static QFilter[] getRoleIdFilters(Collection<String> roleIds) {
        return new QFilter[]{getRoleIdFilter(roleIds)};
    }
    
    /**
     * 在一个事务中执行；失败时回滚，并把错误记录到结果中
     *
     * @param permResult 操作结果
     * @param handler    执行的内容，参数为操作结果
     */
    public static void transHandle(IPermResult permResult, Function<Object[], Object> handler) {
        try (TXHandle tx = TX.required()) {
            try {
                // The handler receives the result as its first argument so it can record its own
                // errors.
                handler.apply(new Object[]{permResult});
            } catch (RuntimeException ex) {
                // The exception is swallowed after marking rollback, so callers learn of the
                // failure only through permResult, and the cause is kept only in the log.
                tx.markRollback();
                log.error("【无代码权限】事务执行失败，已回滚：" + ex.getMessage(), ex);
                addErrorPermResult(permResult, ResManager.loadKDString("权限数据处理失败，已回滚。", "NoCodePermImplUtils_0", "bos-mservice-permission"));
            }
        }
    }
    
    /**
     * 清空分录，清空前逐行交给处理方法
     *
     * @param entryCol 分录
     * @param handler  分录行的处理，参数为分录行；可为空
     */
    public static void clearEntryEntity(DynamicObjectCollection entryCol, Function<Object[], Object> handler) {
        if (handler != null) {
            // Every row reaches the handler before the collection is cleared, so the handler still
            // sees the row values; a null handler only clears.
            for (DynamicObject entryObj : entryCol) {
                handler.apply(new Object[]{entryObj});
            }
        }
        entryCol.clear();
    }
    
    public static void delete(String entityNumber, QFilter filter) {
        DeleteServiceHelper.delete(entityNumber, new QFilter[]{filter});
    }
    
    public static void delete(DynamicObjectType dataEntityType, Object[] pks) {
        DeleteServiceHelper.delete(dataEntityType, pks);
    }
}
