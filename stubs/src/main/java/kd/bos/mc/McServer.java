/* Stand-in for the MC (management center) server, written from this project's calls. */
package kd.bos.mc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.instance.Instance;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * HTTP server on 127.0.0.1 (free port) with an RSA key pair: issues tokens, gives its public key,
 * and creates work keys that it publishes in ZooKeeper (system properties configUrl and
 * clusterName) as kms.key={workKeyId: key encrypted with its private key}.
 */
public class McServer {

    private static final String KMS_PREFIX = "kms.key=";

    private final KeyPair keyPair;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public McServer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public McServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/upgradeLogin.do", ex -> answer(ex, false, body -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().fluentPut("access_token", token);
        }));
        server.createContext("/kapi/app/mc/generatePublicKey", ex -> answer(ex, true, body -> new JSONObject()
                .fluentPut("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))));
        server.createContext("/kapi/app/mc/generateDataKey", ex -> answer(ex, true, this::generateDataKey));
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts a ZooKeeper server on 127.0.0.1 (free port) with its data in dir; its
     * getLocalPort() gives the port, shutdown() stops it.
     */
    public static ServerCnxnFactory startZooKeeper(File dir) throws IOException, InterruptedException {
        ZooKeeperServer zks = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(zks);
        return factory;
    }

    private void answer(HttpExchange ex, boolean needToken, Function<JSONObject, JSONObject> route) throws IOException {
        JSONObject result = new JSONObject();
        try {
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (needToken && !tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("access_token")))) {
                result.fluentPut("success", false).fluentPut("errorcode", "401").fluentPut("description", "invalid access token");
            } else {
                result.fluentPut("data", route.apply(body)).fluentPut("success", true).fluentPut("errorcode", "100");
            }
        } catch (RuntimeException e) {
            result.fluentPut("success", false).fluentPut("errorcode", "500").fluentPut("description", e.getMessage());
        }
        byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject generateDataKey(JSONObject body) {
        String schemaId = rsa(Cipher.DECRYPT_MODE, body.getString("schemaId"));
        int keySize = body.getIntValue("keySize");
        if (keySize <= 0 || keySize % 8 != 0) {
            throw new IllegalArgumentException("keySize must be a positive multiple of 8: " + keySize);
        }
        byte[] key = new byte[keySize / 8];
        random.nextBytes(key);
        String workKeyId = schemaId + "-" + UUID.randomUUID();
        publish(workKeyId, rsa(Cipher.ENCRYPT_MODE, Base64.getEncoder().encodeToString(key)));
        return new JSONObject().fluentPut("dataKeyId", rsa(Cipher.ENCRYPT_MODE, workKeyId));
    }

    /**
     * Encrypts (text in, base64 out) or decrypts (base64 in, text out) with the private key.
     */
    private String rsa(int mode, String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, keyPair.getPrivate());
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private synchronized void publish(String workKeyId, String key) {
        String url = SystemProperties.getWithEnv("configUrl");
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop/kms.properties";
        try (ZooKeeper zk = ZKUtils.connect(url)) {
            JSONObject keys = new JSONObject();
            if (zk.exists(path, false) == null) {
                StringBuilder parent = new StringBuilder();
                for (String part : path.substring(1).split("/")) {
                    parent.append('/').append(part);
                    if (zk.exists(parent.toString(), false) == null) {
                        zk.create(parent.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    }
                }
            } else {
                String data = new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
                if (data.startsWith(KMS_PREFIX)) {
                    keys = JSON.parseObject(data.substring(KMS_PREFIX.length()));
                }
            }
            keys.put(workKeyId, key);
            zk.setData(path, (KMS_PREFIX + keys.toJSONString()).getBytes(StandardCharsets.UTF_8), -1);
        } catch (Exception e) {
            throw new IllegalStateException("publish work key failed: " + e.getMessage(), e);
        }
    }
}
