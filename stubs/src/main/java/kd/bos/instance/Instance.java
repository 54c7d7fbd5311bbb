/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.instance;

public class Instance {

    /**
     * The cluster of this instance: system property clusterName.
     */
    public static String getClusterName() {
        return System.getProperty("clusterName");
    }
}
