/*
 * Removes the current account's entries from the permission caches. Three methods each remove one
 * key from the distributed "permission" region, built as a type prefix plus the account id, such
 * as "perm_" + account id. clearAllLocalCache clears the local encryption scheme caches for the
 * account. Every method needs a request context, because the account id comes from
 * RequestContext.get().
 */
package kd.bos.permission.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 权限缓存管理：每个清理方法只清理当前数据中心的缓存
 */
public class CacheMrg {
    private static final String REGION_PERM = "permission";
    private static final String TYPE_PERM = "perm_";
    private static final String TYPE_HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin_";
    private static final String TYPE_EDITING_PERM_USER_ID = "editingPermUserId_";
    /**
     * 本地缓存的类型为 "前缀_result_数据中心"，见 SchemeUtil.getType
     */
    private static final String LOCAL_REGION_ENCRYPTION_SCHEME = "perm_encryptionscheme";

    /**
     * Removes only the "perm_" key; the other types each have their own method.
     */
    public static void clearAllCache() {
        getPermCache().remove(TYPE_PERM + getAccountId());
    }

    public static void clearHasEnableOldAdmin() {
        getPermCache().remove(TYPE_HAS_ENABLE_OLD_ADMIN + getAccountId());
    }

    public static void clearAllLocalCache() {
        CacheFactory.getCommonCacheFactory().$clearLocalMemoryCaches(LOCAL_REGION_ENCRYPTION_SCHEME, "_result_" + getAccountId());
    }

    public static void clearType4EditingPermUserId() {
        getPermCache().remove(TYPE_EDITING_PERM_USER_ID + getAccountId());
    }

    private static DistributeSessionlessCache getPermCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION_PERM);
    }

    private static String getAccountId() {
        return RequestContext.get().getAccountId();
    }
}
