/*
 * Carries the outcome of encrypting or decrypting under encryption schemes: a success flag, a
 * description, and the processed data in the same scheme-id-to-list shape that
 * EncryptSchemeService.dataProcessing takes as input and returns inside this type.
 */
package kd.bos.permission.model.perm;

import java.util.List;
import java.util.Map;

import kd.bos.db.privacy.model.PrivacyDataModel;

/**
 * 加密方案加解密结果
 */
public class SchemeDataProcessingResult {

    private boolean success;
    private String description;
    private Map<String, List<PrivacyDataModel>> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, List<PrivacyDataModel>> getData() {
        return data;
    }

    public void setData(Map<String, List<PrivacyDataModel>> data) {
        this.data = data;
    }
}
