// Stand-in for the platform class kd.bos.servicehelper.portal.InitailVersionServiceHelper, written from this
// project's calls: the version the data center was first installed at comes from system property "initial.version".
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {
    public static boolean isInitailVersion(int version) {
        return Integer.valueOf(version).equals(Integer.getInteger("initial.version"));
    }
}
