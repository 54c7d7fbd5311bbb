/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZKUtils {

    /**
     * Reads the node of the ZooKeeper of a config url ("host:port/root") as UTF-8 text.
     */
    public static String getZkData(String url, String path) {
        try (ZooKeeper zk = connect(url)) {
            return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("read " + path + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * A connected client to the servers of the config url (its root path is not a chroot).
     */
    public static ZooKeeper connect(String url) throws Exception {
        int slash = url.indexOf('/');
        String servers = slash < 0 ? url : url.substring(0, slash);
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(servers, 10000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(10, TimeUnit.SECONDS)) {
            zk.close();
            throw new IllegalStateException("cannot connect to " + servers);
        }
        return zk;
    }
}
