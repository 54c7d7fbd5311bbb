/*
 * Declares the encryption-scheme operations: getting the public key, a scheme's key and its work
 * key, and encrypting or decrypting data grouped by scheme id in one batch.
 */
package kd.bos.permission.service.scheme;

import java.util.List;
import java.util.Map;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;

/**
 * 加密方案服务
 */
public interface EncryptSchemeService {

    String getPublicKey();

    String getSchemeKey(EncryptionScheme scheme);

    String getWorkKey(long schemeId, String schemeKey);

    /**
     * @param bizData 加密方案id -> 需要加解密的数据
     * @param isEncrypt true 加密，false 解密
     */
    SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt);

    /**
     * Delegates to SchemeUtil; implementations may override it.
     */
    default EncryptionScheme getEncryptionScheme(long schemeId) {
        return SchemeUtil.getEncryptionScheme(schemeId);
    }
}
