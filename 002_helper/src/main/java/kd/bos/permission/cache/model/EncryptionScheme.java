/*
 * A plain mutable holder for one encryption scheme record as SchemeUtil.getEncryptionScheme
 * returns it: key, number, name, cipher algorithm, key length and scheme key.
 */
package kd.bos.permission.cache.model;

/**
 * 加密方案
 */
public class EncryptionScheme {

    /**
     * The id that SchemeUtil.addNewScheme returns and that getEncryptionScheme(long) looks up.
     */
    private long pkId;
    private String number;
    private String name;
    private String algorithm;
    /**
     * The key length as a number, such as 256 for a 256-bit AES scheme.
     */
    private int length;
    /**
     * SchemeUtil.updateSchemeCache replaces this value in the cached copy, and both lookups by id
     * and by number then return the new key.
     */
    private String schemeKey;
    private String source;
    private String trustDataKey;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }

    public String getSource() {
        return source;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }
}
