/*
 * Implements the encryption scheme service by handing key work to SchemeUtil and running bulk
 * encrypt or decrypt jobs on a shared thread pool. getSchemeKey and getWorkKey each fetch the
 * current public key first and pass it to SchemeUtil, so every key request carries it.
 * dataProcessing takes privacy data grouped by scheme ID and starts one asynchronous task per
 * group. Each task resolves its scheme, derives the work key and processes that group's records.
 * The method then blocks until all tasks end and reports one combined success or error in a
 * SchemeDataProcessingResult.
 */
package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.threads.ThreadPools;

/**
 * 默认加密方案实现
 */
public class DefEncryptSchemeServiceImpl implements EncryptSchemeService {

    private static final Log LOG = LogFactory.getLog(DefEncryptSchemeServiceImpl.class);

    /**
     * Static pool shared by every instance; each dataProcessing call submits one task per scheme
     * group here, so concurrent calls compete for the same threads.
     */
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("DefEncryptSchemeServicePool", 1, 1000);

    @Override
    public String getPublicKey() {
        return SchemeUtil.getPublicKey();
    }

    /**
     * Returns an empty string instead of throwing on either kind of failure, so callers must test
     * for blank; a failed call logs the description that SchemeUtil reported.
     */
    @Override
    public String getSchemeKey(EncryptionScheme scheme) {
        String publicKey = getPublicKey();
        JSONObject schemeKeyResult = SchemeUtil.getSchemeKey(scheme, publicKey);
        boolean isSuccess = schemeKeyResult.getBoolean("success");
        if (!isSuccess) {
            String description = schemeKeyResult.getString("description");
            LOG.error(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：", "DefEncryptSchemeServiceImpl_0", "bos-mservice-permission", new Object[0]) + description);
            return "";
        }
        String schemeKey = schemeKeyResult.getString("data");
        // A successful response can still carry no data, and a blank key is treated the same as a
        // failure.
        if (StringUtils.isBlank(schemeKey)) {
            LOG.error(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：SchemeKey为空。", "DefEncryptSchemeServiceImpl_1", "bos-mservice-permission", new Object[0]));
            return "";
        }
        return schemeKey;
    }


    /**
     * Fetches the public key again on every call, so during dataProcessing each scheme group makes
     * its own public-key request.
     */
    @Override
    public String getWorkKey(long schemeId, String schemeKey) {
        String publicKey = getPublicKey();
        return SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey);
    }

    @Override
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt) {
        SchemeDataProcessingResult result = new SchemeDataProcessingResult();
        // Null or empty input returns at once as success without touching the pool, and the given
        // map, possibly null, goes back in the result.
        if (bizData == null || bizData.isEmpty()) {
            SchemeUtil.success(result, ResManager.loadKDString("数据集为空", "DefEncryptSchemeServiceImpl_2", "bos-mservice-permission", new Object[0]), bizData);
            return result;
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>(bizData.size());
        for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
            // Keys must be numeric scheme IDs. Parsing runs on the caller thread, so a bad key
            // throws NumberFormatException out of this method after earlier groups have already
            // been submitted.
            long schemeId = Long.parseLong(entry.getKey());
            // Each group runs on its own: it loads its scheme, algorithm and key length, builds
            // the work key from the scheme's stored key, and hands the group's list to SchemeUtil.
            // Groups share no state, so the order in which they finish does not matter.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                EncryptionScheme scheme = getEncryptionScheme(schemeId);
                String algorithm = scheme.getAlgorithm();
                int length = scheme.getLength();
                String workKey = getWorkKey(schemeId, scheme.getSchemeKey());
                List<PrivacyDataModel> data = entry.getValue();
                SchemeUtil.dataProcessing(workKey, algorithm, length, data, isEncrypt);
            }, EXECUTOR_SERVICE);
            futures.add(future);
        }
        String tag = isEncrypt ? ResManager.loadKDString("加密", "DefEncryptSchemeServiceImpl_3", "bos-mservice-permission", new Object[0])
                : ResManager.loadKDString("解密", "DefEncryptSchemeServiceImpl_4", "bos-mservice-permission", new Object[0]);
        // allOf completes only after every task ends, and it completes exceptionally if any one
        // failed; for example, three groups with one failure take the error branch even though two
        // groups succeeded.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // handle turns the outcome into the result fields, and join blocks until that has run, so
        // result is fully set before it is returned; the failure detail goes only to the log.
        allFutures.handle((res, ex) -> {
            if (ex != null) {
                LOG.error("EncryptionSchemeDataProcessing error", ex);
                SchemeUtil.error(result, String.format(ResManager.loadKDString("%s失败，详情请查看日志", "DefEncryptSchemeServiceImpl_5", "bos-mservice-permission", new Object[0]), tag));
            } else {
                SchemeUtil.success(result, tag + ResManager.loadKDString("成功", "DefEncryptSchemeServiceImpl_6", "bos-mservice-permission", new Object[0]), bizData);
            }
            return null;
        }).join();
        return result;
    }

}
