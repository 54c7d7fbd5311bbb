/*
 * Immutable settings shared by the tasks of one run: algorithm name, work key, length and whether
 * to encrypt. DataProcessingTask reads all of them except the algorithm.
 */
package kd.bos.permission.task.scheme;

/**
 * 加解密任务的公共参数
 */
public class TaskContext {

    private final String algorithm;
    private final String workKey;
    private final int length;
    private final boolean encrypt;

    public TaskContext(String algorithm, String workKey, int length, boolean encrypt) {
        this.algorithm = algorithm;
        this.workKey = workKey;
        this.length = length;
        this.encrypt = encrypt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getWorkKey() {
        return workKey;
    }

    public int getLength() {
        return length;
    }

    public boolean isEncrypt() {
        return encrypt;
    }
}
