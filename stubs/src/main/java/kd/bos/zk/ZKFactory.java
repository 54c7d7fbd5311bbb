/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.zk;

public class ZKFactory {

    /**
     * The root path of a config url "host:port[,host:port]/root" with a trailing slash: "/root/",
     * or "/" without root.
     */
    public static String getZkRootPath(String url) {
        int slash = url.indexOf('/');
        String root = slash < 0 ? "" : url.substring(slash + 1);
        return root.isEmpty() ? "/" : "/" + root + "/";
    }
}
