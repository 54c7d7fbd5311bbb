/*
 * Exercises SchemeUtil and DefEncryptSchemeServiceImpl against an embedded ZooKeeper and a
 * McServer, both started once for the class. System properties point the code at both servers, and
 * each test runs with a fixed user, account and tenant. Keys form a chain: a public key from the
 * server, a scheme key per scheme, and a work key derived from both, which drives AES encryption
 * and SHA-256 signatures. The tests cover scheme records and their cache, that key chain,
 * encryption of single values and of lists, signatures, and the failure descriptions.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.McServer;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.service.scheme.DefEncryptSchemeServiceImpl;

class SchemeUtilTest {

    /**
     * Every scheme here uses this cipher; ECB turns equal plaintexts under one key into equal
     * ciphertexts, and the list checks rely on that.
     */
    private static final String AES = "AES/ECB/PKCS5Padding";
    /**
     * Set on the request context and passed to the tenant and account lookups, so the two must
     * agree.
     */
    private static final String ACCOUNT = "acct_scheme";
    private static final String TENANT = "tenant_scheme";

    /**
     * Static, so one directory holds ZooKeeper's data for the whole class.
     */
    @TempDir
    static Path zkDir;
    private static ServerCnxnFactory zk;
    private static McServer mc;

    @BeforeAll
    static void startServers() throws Exception {
        zk = McServer.startZooKeeper(zkDir.toFile());
        mc = new McServer().start();
        // Set after startup because the URL and the port are only known once the servers are
        // running.
        System.setProperty("mc.server.url", mc.getUrl());
        // The connect string carries ZooKeeper's actual port followed by the /kdtest path.
        System.setProperty("configUrl", "127.0.0.1:" + zk.getLocalPort() + "/kdtest");
        System.setProperty("clusterName", "cluster1");
    }

    @AfterAll
    static void stopServers() {
        mc.stop();
        zk.shutdown();
    }

    @BeforeEach
    void context() {
        // A new context for each test, carrying user 1 and the fixed account and tenant.
        RequestContext ctx = RequestContext.create();
        ctx.setUserId("1");
        ctx.setAccountId(ACCOUNT);
        ctx.setTenantId(TENANT);
    }

    @Test
    void schemeRecords() {
        long id = SchemeUtil.addNewScheme("SC-REC", "rec", AES, "256");
        // Adding an existing number returns its id and leaves the record alone: the scheme keeps
        // length 256, not the 128 passed here.
        assertEquals(id, SchemeUtil.addNewScheme("SC-REC", "other", AES, "128"));
        long off = SchemeUtil.addNewScheme("SC-OFF", "off", AES, "128");
        // Disabled directly in the table by setting fenable to '0'.
        DB.execute(DBRoute.base, "update t_perm_encryptionscheme set fenable = '0' where fid = ?", new Object[] {off});
        // getSchemes leaves out both disabled schemes and the LICENCE-SIGNATURE scheme.
        SchemeUtil.addNewScheme("LICENCE-SIGNATURE", "licence", AES, "256");
        assertTrue(SchemeUtil.checkSchemeEnable(id));
        assertFalse(SchemeUtil.checkSchemeEnable(off));
        List<String> numbers = SchemeUtil.getSchemes().stream().map(o -> o.getString("number")).collect(Collectors.toList());
        assertTrue(numbers.contains("SC-REC"));
        assertFalse(numbers.contains("SC-OFF") || numbers.contains("LICENCE-SIGNATURE"));

        EncryptionScheme byId = SchemeUtil.getEncryptionScheme(id);
        assertEquals("SC-REC", byId.getNumber());
        assertEquals(AES, byId.getAlgorithm());
        assertEquals(256, byId.getLength());
        assertEquals(id, SchemeUtil.getEncryptionScheme("SC-REC").getPkId());
        // An unknown number gives null.
        assertNull(SchemeUtil.getEncryptionScheme("SC-NONE"));
        // The cached scheme key changes for both forms of lookup, by id and by number.
        SchemeUtil.updateSchemeCache(String.valueOf(id), "SC-REC", "k1");
        assertEquals("k1", SchemeUtil.getEncryptionScheme(id).getSchemeKey());
        assertEquals("k1", SchemeUtil.getEncryptionScheme("SC-REC").getSchemeKey());
        // AES offers 128, 192 and 256 as lengths.
        assertEquals(List.of(128, 192, 256), SchemeUtil.getSupportAlgorithms().get(AES));
    }

    @Test
    void keys() throws Exception {
        String publicKey = SchemeUtil.getPublicKey();
        // The direct call and the tenant/account lookup return the same public key.
        assertEquals(publicKey, SchemeUtil.getPublicKeyFromMC(TENANT, ACCOUNT));
        long id = SchemeUtil.addNewScheme("SC-KEY", "key", AES, "256");
        String schemeKey = schemeKey(id, publicKey);
        String workKey = SchemeUtil.getWorkKey(id, publicKey, schemeKey);
        // The work key size follows the scheme length: 256 bits decode to 32 bytes here, and 128
        // bits decode to 16 bytes below.
        assertEquals(32, Base64.getDecoder().decode(workKey).length);
        // a new scheme's key is not in the cached kms property: read again from ZooKeeper
        long other = SchemeUtil.addNewScheme("SC-KEY2", "key2", AES, "128");
        String otherKey = SchemeUtil.getWorkKey(other, publicKey, schemeKey(other, publicKey));
        assertEquals(16, Base64.getDecoder().decode(otherKey).length);
        // Fetching a second scheme's key does not change the first scheme's work key.
        assertEquals(workKey, SchemeUtil.getWorkKey(id, publicKey, schemeKey));
        // the kms.key property comes before ZooKeeper; a value that does not decrypt is used as it is
        long third = SchemeUtil.addNewScheme("SC-KEY3", "key3", AES, "128");
        String thirdKey = schemeKey(third, publicKey);
        // Decrypting the scheme key with the public key yields the work key id, which becomes the
        // key in the kms.key map {"<id>":"plain"}.
        String workKeyId = RSAEncrypterUtil.decrypt(thirdKey, RSAEncrypterUtil.getPublicKey(publicKey));
        System.setProperty("kms.key", "{\"" + workKeyId + "\":\"plain\"}");
        try {
            assertEquals("plain", SchemeUtil.getWorkKey(third, publicKey, thirdKey));
        } finally {
            // Cleared so that later calls read from ZooKeeper again.
            System.clearProperty("kms.key");
        }

        long licence = SchemeUtil.addNewScheme("LICENCE-SIGNATURE", "licence", AES, "256");
        // getCorrectSchemeKey returns the key stored for this account and tenant's
        // LICENCE-SIGNATURE scheme.
        SchemeUtil.updateSchemeKey(licence, schemeKey);
        assertEquals(schemeKey, SchemeUtil.getCorrectSchemeKey(ACCOUNT, TENANT));
    }

    @Test
    void encryptAndDecrypt() {
        // Runs the same chain through the service: fetch the scheme, get its key, store the key in
        // the table and the cache, then derive the work key.
        DefEncryptSchemeServiceImpl service = new DefEncryptSchemeServiceImpl();
        long id = SchemeUtil.addNewScheme("SC-DATA", "data", AES, "256");
        EncryptionScheme scheme = service.getEncryptionScheme(id);
        String schemeKey = service.getSchemeKey(scheme);
        SchemeUtil.updateSchemeKey(id, schemeKey);
        SchemeUtil.updateSchemeCache(String.valueOf(id), scheme.getNumber(), schemeKey);
        String workKey = service.getWorkKey(id, schemeKey);

        // Encryption returns a JSON object with success and data; decrypting data with the same
        // key gives back the number.
        JSONObject encrypted = SchemeUtil.dataProcessing(workKey, AES, 256, "13800000000", true);
        assertTrue(encrypted.getBoolean("success"));
        assertNotEquals("13800000000", encrypted.getString("data"));
        assertEquals("13800000000", SchemeUtil.dataProcessing(workKey, AES, 256, encrypted.getString("data"), false).getString("data"));

        List<PrivacyDataModel> models = models(25);
        // The list form rewrites each model's value in place; item 24 matches "v24" encrypted on
        // its own, because ECB with one key is deterministic.
        SchemeUtil.dataProcessing(workKey, AES, 256, models, true);
        assertEquals(SchemeUtil.dataProcessing(workKey, AES, 256, "v24", true).getString("data"), models.get(24).getValue());
        SchemeUtil.dataProcessing(workKey, AES, 256, models, false);
        // A fresh models(25) supplies the original values to compare against the decrypted list.
        assertEquals(models(25).stream().map(PrivacyDataModel::getValue).collect(Collectors.toList()),
                models.stream().map(PrivacyDataModel::getValue).collect(Collectors.toList()));

        // Keyed by the scheme id as a string; the service encrypts the listed models in place.
        Map<String, List<PrivacyDataModel>> data = Map.of(String.valueOf(id), models);
        SchemeDataProcessingResult result = service.dataProcessing(data, true);
        assertTrue(result.isSuccess());
        assertEquals(SchemeUtil.dataProcessing(workKey, AES, 256, "v3", true).getString("data"), models.get(3).getValue());
        assertTrue(service.dataProcessing(data, false).isSuccess());
        assertEquals("v3", models.get(3).getValue());
    }

    @Test
    void signatures() {
        long id = SchemeUtil.addNewScheme("SC-SIGN", "sign", AES, "256");
        JSONObject byId = SchemeUtil.generateSignature("a=1", id);
        String workKey = SchemeUtil.getWorkKey(id, SchemeUtil.getPublicKey(), SchemeUtil.getEncryptionScheme(id).getSchemeKey());
        // The signature is the hex SHA-256 of the data, "&key=" and the work key, here "a=1&key="
        // + workKey.
        assertEquals(sha("a=1&key=" + workKey), byId.getString("data"));
        // the scheme key fetched for the id was saved: the lookup by number reads it from the table
        assertEquals(byId, SchemeUtil.generateSignature("a=1", "SC-SIGN"));

        Map<String, String> data = new HashMap<>();
        data.put("g", "v");
        data.put("n", null);
        JSONObject signs = SchemeUtil.generateSignature(data, id).getJSONObject("data");
        // Each map entry is signed as "group=<key>&value=<value>&key=<workKey>"; an entry with a
        // null value gets an empty signature.
        assertEquals(sha("group=g&value=v&key=" + workKey), signs.getString("g"));
        assertEquals("", signs.getString("n"));
        assertEquals(signs, SchemeUtil.generateSignature(data, "SC-SIGN").getJSONObject("data"));

        SchemeUtil.addNewScheme("LICENCE-SIGNATURE", "licence", AES, "256");
        JSONObject licence = SchemeUtil.generateSignature("x", "LICENCE-SIGNATURE");
        assertTrue(licence.getBoolean("success"));
        // The tenant and account overloads sign with the LICENCE-SIGNATURE scheme, so their
        // results match the signatures made by number.
        assertEquals(licence, SchemeUtil.generateSignature("x", TENANT, ACCOUNT));
        assertEquals(SchemeUtil.generateSignature(data, "LICENCE-SIGNATURE"), SchemeUtil.generateSignature(data, TENANT, ACCOUNT));
    }

    @Test
    void errors() {
        // blank work key
        assertEquals("获取工作密钥失败，请检查日志", SchemeUtil.dataProcessing("", AES, 256, "x", true).getString("description"));
        List<PrivacyDataModel> models = models(3);
        // With a work key of one space, the list form throws instead of returning a description.
        assertThrows(RuntimeException.class, () -> SchemeUtil.dataProcessing(" ", AES, 256, models, true));
        long noKey = SchemeUtil.addNewScheme("SC-NOKEY", "nokey", AES, "256");
        DefEncryptSchemeServiceImpl service = new DefEncryptSchemeServiceImpl();
        // For a newly added scheme with no key stored, encryption fails and the models keep their
        // values.
        SchemeDataProcessingResult failed = service.dataProcessing(Map.of(String.valueOf(noKey), models), true);
        assertFalse(failed.isSuccess());
        assertEquals("加密失败，详情请查看日志", failed.getDescription());
        assertEquals("v0", models.get(0).getValue());

        // unknown scheme, no data
        assertFalse(service.dataProcessing(Map.of("-1", models), false).isSuccess());
        assertEquals("未找到对应的加密方案", SchemeUtil.generateSignature("a", -1L).getString("description"));
        assertFalse(SchemeUtil.generateSignature(Map.of("g", "v"), "SC-NONE").getBoolean("success"));
        // Null data gets its own description.
        assertEquals("请提供正确的数据", SchemeUtil.generateSignature((String) null, noKey).getString("description"));

        // the MC server refuses a key size that is no whole number of bytes
        long bad = SchemeUtil.addNewScheme("SC-BAD", "bad", AES, "12");
        JSONObject refused = SchemeUtil.generateSignature("a", bad);
        assertFalse(refused.getBoolean("success"));
        // The server's refusal reaches the description returned by generateSignature, and
        // getSchemeKey also fails.
        assertTrue(refused.getString("description").contains("keySize"));
        assertFalse(SchemeUtil.getSchemeKey(SchemeUtil.getEncryptionScheme(bad), SchemeUtil.getPublicKey()).getBoolean("success"));

        // the MC server cannot be reached, or answers a page that is no JSON: a blank public key
        String url = System.getProperty("mc.server.url");
        try {
            for (String other : List.of("http://127.0.0.1:1", url + "/none")) {
                System.setProperty("mc.server.url", other);
                assertEquals("", SchemeUtil.getPublicKeyFromMC(TENANT, ACCOUNT));
            }
        } finally {
            // Restored in finally so that a failing assertion still leaves the real URL for later
            // tests.
            System.setProperty("mc.server.url", url);
        }
    }

    private static String schemeKey(long schemeId, String publicKey) {
        // Fails the calling test unless the server returned the key.
        JSONObject info = SchemeUtil.getSchemeKey(SchemeUtil.getEncryptionScheme(schemeId), publicKey);
        assertTrue(info.getBoolean("success"));
        return info.getString("data");
    }

    private static List<PrivacyDataModel> models(int count) {
        // models(3) gives v0, v1 and v2, in a new list on each call.
        return IntStream.range(0, count).mapToObj(i -> new PrivacyDataModel("v" + i)).collect(Collectors.toList());
    }

    private static String sha(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase hex, two digits per byte.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
