/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.crypto;

import java.util.List;

/**
 * A symmetric algorithm: its JDK transformation and the key lengths (bits) it supports.
 */
public class AlgorithmDesc {

    private final String transformation;
    private final List<Integer> support;

    AlgorithmDesc(String transformation, List<Integer> support) {
        this.transformation = transformation;
        this.support = support;
    }

    public String getTransformation() {
        return transformation;
    }

    public List<Integer> getSupport() {
        return support;
    }
}
