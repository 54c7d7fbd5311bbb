/*
 * Encrypts or decrypts a slice of a shared list in place, using the work key, length and direction
 * from a TaskContext. Each task writes only the elements in its own [start, end) range, so tasks
 * over disjoint ranges of one list touch different elements; process uses whatever cipher was set,
 * null if setCipher was never called.
 */
package kd.bos.permission.task.scheme;

import java.util.List;

import javax.crypto.Cipher;

import kd.bos.crypto.MultiEncrypters;
import kd.bos.db.privacy.model.PrivacyDataModel;

/**
 * 加解密任务：处理数据集中 [start, end) 的数据，结果写回原对象
 */
public class DataProcessingTask {

    private final TaskContext context;
    private final List<PrivacyDataModel> data;
    private final int start;
    private final int end;
    /**
     * Not final, unlike the other fields, so a cipher can be attached after construction.
     */
    private Cipher cipher;

    public DataProcessingTask(TaskContext context, List<PrivacyDataModel> data, int start, int end) {
        this.context = context;
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void process() {
        String key = context.getWorkKey();
        int length = context.getLength();
        // end is exclusive; start equal to end processes nothing, and an index outside the list
        // throws IndexOutOfBoundsException.
        for (int i = start; i < end; i++) {
            PrivacyDataModel model = data.get(i);
            String value = context.isEncrypt() ? MultiEncrypters.encrypt(cipher, key, length, model.getValue())
                    : MultiEncrypters.decrypt(cipher, key, length, model.getValue());
            model.setValue(value);
        }
    }
}
