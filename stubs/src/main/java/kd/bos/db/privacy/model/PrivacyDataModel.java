/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.db.privacy.model;

/**
 * One value of privacy data; encryption and decryption replace the value in place.
 */
public class PrivacyDataModel {

    private String value;

    public PrivacyDataModel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
