/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.util;

public class SystemProperties {

    /**
     * The system property, else the environment variable of that name.
     */
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
