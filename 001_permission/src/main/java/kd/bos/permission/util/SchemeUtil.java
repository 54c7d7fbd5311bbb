/*
 * Manages encryption schemes stored in T_PERM_ENCRYPTIONSCHEME and uses them to encrypt, decrypt
 * and sign data. Scheme rows are read through per-account local memory caches. A scheme's
 * schemeKey is requested from the MC service, then saved to both the table and the cache. To sign,
 * the schemeKey is decrypted with an RSA public key fetched from MC, giving a work key id; that id
 * is looked up in a kms JSON property (from cache, the "kms.key" system property or ZooKeeper),
 * and the data plus the resulting work key is hashed with SHA-256. Bulk encryption splits a list
 * across at most ten async tasks on a shared pool and waits for all of them.
 */
package kd.bos.permission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.crypto.AlgorithmDesc;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.task.scheme.DataProcessingTask;
import kd.bos.permission.task.scheme.TaskContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * 加密方案工具类
 *
 */
public class SchemeUtil {

    private static final Log LOG = LogFactory.getLog(SchemeUtil.class);

    /**
     * Shared pool for bulk list processing; DEF_THREAD_COUNT also fixes how many slices
     * dataProcessing cuts a list into.
     */
    private static final int DEF_THREAD_COUNT = 10;
    private static final int MAX_THREAD_COUNT = 1000;
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("EncryptionSchemeDataProcessingPool", DEF_THREAD_COUNT,
            MAX_THREAD_COUNT);

    /**
     * Cache type prefixes. getType appends "_result_" plus the account id, so each account gets
     * its own cache. CACHE_KMS_KEY and CACHE_PUBLIC_KEY also serve as the single entry key inside
     * their own caches.
     */
    private static final String CACHE_KMS_KEY = "kms_key";
    private static final String CACHE_PUBLIC_KEY = "public_key";
    private static final String CACHE_WORK_KEY = "work_key";
    private static final String CACHE_ENCRYPTION_SCHEME = "encryptionScheme";
    /**
     * postMc treats a response as successful only when its success flag is true and its errorcode
     * equals this value.
     */
    private static final String CODE_SUCCESS = "100";
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * Returns true only when a row with this id and enable "1" is found through the cache-backed
     * loader; a missing or disabled id gives false.
     */
    public static boolean checkSchemeEnable(long schemeId) {
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("enable", "=", "1");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme", "id",
                filter.toArray());
        return scheme != null;
    }

    /**
     * Idempotent by number: if a row with schemeNumber exists, its FID is returned and nothing is
     * written; otherwise a row is inserted under a newly generated id, which is returned.
     */
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        long schemeId = DB.query(DBRoute.base, sql, new Object[] {schemeNumber}, rs -> {
            long id = 0L;
            if (rs.next()) {
                id = rs.getLong("FID");
            }
            return id;
        });
        // FID is never 0 for a real row, so 0 from the query above means no scheme has this
        // number.
        if (schemeId != 0L) {
            return schemeId;
        }
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    /**
     * Fills the three keys that callers read back (signatureValidate reads "success",
     * "description" and "data"); on error, data is set to an empty string.
     */
    public static void error(JSONObject result, String message) {
        result.put("success", false);
        result.put("description", message);
        result.put("data", "");
    }

    public static void success(JSONObject result, String message, Object data) {
        result.put("success", true);
        result.put("description", message);
        result.put("data", data);
    }

    /**
     * Same contract as the JSON variant, but a failed result carries null data.
     */
    public static void error(SchemeDataProcessingResult result, String message) {
        result.setSuccess(false);
        result.setDescription(message);
        result.setData(null);
    }

    public static void success(SchemeDataProcessingResult result, String message,
            Map<String, List<PrivacyDataModel>> data) {
        result.setSuccess(true);
        result.setDescription(message);
        result.setData(data);
    }

    /**
     * Enabled schemes except LICENCE-SIGNATURE, which getCorrectSchemeKey reads separately for
     * service-to-service signing; only id, number and name are loaded, and the list follows the
     * map's value order.
     */
    public static List<DynamicObject> getSchemes() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("number", "!=", "LICENCE-SIGNATURE");
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme",
                "id, number, name", filter.toArray());
        return new ArrayList<>(data.values());
    }

    /**
     * Maps each algorithm transformation to its supported lengths; if two algorithms report the
     * same transformation, the later one wins.
     */
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        Map<String, List<Integer>> supports = new HashMap<>(0);
        List<AlgorithmDesc> algorithms = MultiEncrypters.getAllAlgorithm();
        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }

    /**
     * Looks the scheme up in the account's scheme cache under its id as a string; on a miss it
     * queries the table and caches what it built.
     */
    public static EncryptionScheme getEncryptionScheme(long schemeId) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        String strSchemeId = String.valueOf(schemeId);
        if (cache.contains(strSchemeId)) {
            return cache.get(strSchemeId);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme " +
                "where fid = ? ";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeById", DBRoute.base, sql, new Object[] {schemeId})) {
            // No row gives null, and nothing is cached, so the next call for the same id queries
            // again.
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            // flength is stored as text; a value that does not parse as an int throws
            // NumberFormatException out of this method.
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            cache.put(strSchemeId, scheme);
            return scheme;
        }
    }

    /**
     * Same as the id lookup, but the cache entry is keyed by the scheme number, so one scheme may
     * sit in the cache under both its id and its number.
     */
    public static EncryptionScheme getEncryptionScheme(String schemeNumber) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        if (cache.contains(schemeNumber)) {
            return cache.get(schemeNumber);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme " +
                "where fnumber = ?";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeByNumber", DBRoute.base, sql, new Object[] {schemeNumber})) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            cache.put(schemeNumber, scheme);
            return scheme;
        }
    }

    /**
     * Both lookups cache their own object, so the id entry and the number entry are updated
     * separately; keys not already cached are left absent rather than created. Re-putting after
     * the change makes the stored entry carry the new key whether or not the cache handed back a
     * copy.
     */
    public static void updateSchemeCache(String schemeId, String schemeNumber, String schemeKey) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        if (cache.contains(schemeId)) {
            EncryptionScheme scheme = cache.get(schemeId);
            scheme.setSchemeKey(schemeKey);
            cache.put(schemeId, scheme);
        }
        if (cache.contains(schemeNumber)) {
            EncryptionScheme scheme = cache.get(schemeNumber);
            scheme.setSchemeKey(schemeKey);
            cache.put(schemeNumber, scheme);
        }
    }

    /**
     * Exceptions from the encrypter are caught and reported as an error result carrying the
     * exception message, so callers test "success" instead of catching.
     */
    public static JSONObject dataProcessing(String workKey, String algorithm, int length, String bizData,
            boolean isEncrypt) {
        JSONObject result = new JSONObject();
        try {
            // A blank work key fails before MultiEncrypters is called.
            if (StringUtils.isBlank(workKey)) {
                error(result, ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE));
                return result;
            }
            String data;
            String message;
            if (isEncrypt) {
                data = MultiEncrypters.encrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("加密成功", "SchemeUtil_1", KEY_SYSTEM_TYPE);
            } else {
                data = MultiEncrypters.decrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("解密成功", "SchemeUtil_2", KEY_SYSTEM_TYPE);
            }
            success(result, message, data);
        } catch (Exception ex) {
            error(result, ex.getMessage());
        }
        return result;
    }

    /**
     * Unlike the string variant, this one throws: a blank work key throws at once, and a failed
     * task surfaces from the final join.
     */
    public static void dataProcessing(String workKey, String algorithm, int length, List<PrivacyDataModel> bizData,
            boolean isEncrypt) {
        if (StringUtils.isBlank(workKey)) {
            throw new RuntimeException(ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE));
        }
        String tag = isEncrypt ? ResManager.loadKDString("加密", "SchemeUtil_3", KEY_SYSTEM_TYPE)
                : ResManager.loadKDString("解密", "SchemeUtil_4", KEY_SYSTEM_TYPE);
        TaskContext context = new TaskContext(algorithm, workKey, length, isEncrypt);
        int dataCount = bizData.size();
        // 采用10线程计算
        int threadCount = DEF_THREAD_COUNT;
        // Slice size is dataCount / 10 + 1. For 25 items the size is 3, giving slices [0,3), [3,6)
        // … [21,24), and then [24,25) ends the loop, so nine tasks run. For 100 items the size is
        // 11 and the tenth slice is [99,100). For 0 items a single empty slice [0,0) is submitted.
        int threadSize = (dataCount / threadCount) + 1;
        // The wrapper shares the caller's backing list with every task, so all slices index into
        // the same list.
        List<PrivacyDataModel> data = Collections.synchronizedList(bizData);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        boolean isEnd = false;
        for (int i = 0; i < threadCount; i++) {
            if (isEnd) {
                break;
            }
            int start = threadSize * i;
            int end = threadSize * (i + 1);
            // The last slice is clipped to dataCount and stops the loop, so no task starts past
            // the end of the list.
            if (end == 0 || end >= dataCount) {
                end = dataCount;
                isEnd = true;
            }
            DataProcessingTask task = new DataProcessingTask(context, data, start, end);
            // getCipher is called once per task, so each task holds its own cipher reference
            // rather than taking one from a loop-wide variable.
            task.setCipher(MultiEncrypters.getCipher(context.getAlgorithm()));
            CompletableFuture<Void> future = CompletableFuture.runAsync(task::process, EXECUTOR_SERVICE);
            futures.add(future);
        }
        // join blocks the caller until every task has finished. A failed task is logged here, and
        // the failure reaches the caller from join.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[] {}));
        allFutures.whenComplete((res, ex) -> {
            if (ex != null) {
                LOG.error("EncryptionSchemeDataProcessing error", ex);
                throw new RuntimeException(
                        String.format(ResManager.loadKDString("%s失败，详情请查看日志", "SchemeUtil_5", KEY_SYSTEM_TYPE), tag));
            }
        }).join();
    }

    /**
     * 生成数据签名
     * 
     * @param data 需要生成签名的数据
     * @param schemeId 加密方案id
     * @return 签名
     */
    public static JSONObject generateSignature(String data, long schemeId) {
        // A missing scheme id does not throw: signatureValidate puts an error into the returned
        // JSON instead.
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme);
    }

    /**
     * 生成数据签名
     * 
     * @param data 需要生成签名的数据
     * @param schemeNumber 加密方案编号
     * @return 签名
     */
    public static JSONObject generateSignature(String data, String schemeNumber) {
        // Resolves the scheme by number through the cache; an unknown number comes back as an
        // error result, not an exception.
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * 生成数据签名（服务之间通信，不会有request信息）
     * 
     * @param data 需要生成签名的数据
     * @param tenantId 租户id
     * @param accountId 数据中心id
     * @return 签名
     */
    public static JSONObject generateSignature(String data, String tenantId, String accountId) {
        // 获取公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        // No RequestContext is used on this path. The public key is fetched from MC with the given
        // ids and not cached, and failures throw KDException instead of returning an error result.
        if (StringUtils.isBlank(publicK)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取公钥失败。", "SchemeUtil_24", KEY_SYSTEM_TYPE));
        }
        // The schemeKey comes straight from the tenant's database for the LICENCE-SIGNATURE
        // scheme, not from the scheme cache.
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_25", KEY_SYSTEM_TYPE));
        }
        try {
            // 解密获取工作密钥id
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            // The schemeKey holds the work key id encrypted with RSA. Here the kms property is
            // always read from ZooKeeper, bypassing the kms cache and the "kms.key" system
            // property that the request path checks first.
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk();
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
            // Any failure in key parsing, decryption, the ZooKeeper read or signing becomes the
            // same findPropertyFailed error; the cause is only logged.
            LOG.error(ResManager.loadKDString("获取工作密钥失败", "SchemeUtil_26", KEY_SYSTEM_TYPE), ex);
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取工作密钥失败。", "SchemeUtil_27", KEY_SYSTEM_TYPE));
        }
    }

    /**
     * 生成数据签名
     * 
     * @param data 需要生成签名的数据
     * @param schemeId 加密方案id
     * @return 签名
     */
    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        // The map variants also reject an empty map, whereas the string variants accept an empty
        // string.
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme);
    }

    /**
     * 生成数据签名
     * 
     * @param data 需要生成签名的数据
     * @param schemeNumber 加密方案编号
     * @return 签名
     */
    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        // Same resolution by number as the string variant; each map entry is signed separately.
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * 生成数据签名（服务之间通信，不会有request信息）
     * 
     * @param data Map数据
     * @param tenantId 租户id
     * @param accountId 数据中心id
     * @return 签名
     */
    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        // 获取公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        // Same flow as the string service-to-service variant; only the final signing step differs,
        // producing one hash per map entry.
        if (StringUtils.isBlank(publicK)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取公钥失败。", "SchemeUtil_24", KEY_SYSTEM_TYPE));
        }
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_25", KEY_SYSTEM_TYPE));
        }
        try {
            // 解密获取工作密钥id
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            // The work key id is recovered from the LICENCE-SIGNATURE schemeKey with the MC public
            // key and then looked up in the ZooKeeper kms property.
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk();
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取工作密钥失败", "SchemeUtil_26", KEY_SYSTEM_TYPE), ex);
            throw new KDException(BosErrorCode.findPropertyFailed,
                    ResManager.loadKDString("获取工作密钥失败。", "SchemeUtil_27", KEY_SYSTEM_TYPE));
        }
    }

    /**
     * Runs in its own new transaction, so the update commits or rolls back independently of any
     * caller transaction. A failure is rolled back and logged but not thrown.
     */
    public static void updateSchemeKey(long schemeId, String schemeKey) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "update t_perm_encryptionscheme set fschemekey = ? where fid = ?;";
                DB.execute(DBRoute.base, sql, new Object[] {schemeKey, schemeId});
            } catch (Exception ex) {
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("更新加密方案【%1$s】schemeKey失败，原因：%2$s",
                        "SchemeUtil_6", KEY_SYSTEM_TYPE), schemeId,
                        ExceptionUtils.getExceptionStackTraceMessage(ex));
                LOG.error(msg);
            }
        }
    }

    /**
     * The public key is cached per account under a fixed entry key. A blank result is not cached,
     * so each call retries MC until it gets one. Needs a RequestContext for the tenant and account
     * ids.
     */
    public static String getPublicKey() {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        if (cache.contains(CACHE_PUBLIC_KEY)) {
            String publicKey = String.valueOf((Object) cache.get(CACHE_PUBLIC_KEY));
            if (StringUtils.isNotBlank(publicKey)) {
                return publicKey;
            }
        }
        RequestContext context = RequestContext.get();
        String publicKey = getPublicKeyFromMC(context.getTenantId(), context.getAccountId());
        if (StringUtils.isNotBlank(publicKey)) {
            cache.put(CACHE_PUBLIC_KEY, publicKey);
            return publicKey;
        }
        return "";
    }

    /**
     * Every call fetches a fresh access token and then posts; any failure flag or missing data
     * yields "".
     */
    public static String getPublicKeyFromMC(String tenantId, String accountId) {
        JSONObject params = createPostParams(tenantId, accountId);
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generatePublicKey";
        JSONObject result = postMc(suffix, params, accessToken);
        // postMc leaves the result empty on transport errors, and a missing flag reads as false
        // here.
        boolean isSuccess = result.getBooleanValue("success");
        if (isSuccess) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                return data.getString("publicKey");
            }
        }
        return "";
    }

    /**
     * Encrypts the scheme id with the public key, asks MC to generate a data key, and on success
     * returns its dataKeyId as "data". Every exception, including a response that carries no
     * success flag, ends as one generic error with the stack trace logged.
     */
    public static JSONObject getSchemeKey(EncryptionScheme scheme, String publicKey) {
        JSONObject result = new JSONObject();
        try {
            if (StringUtils.isBlank(publicKey)) {
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_7", KEY_SYSTEM_TYPE)));
            }
            String schemeId = String.valueOf(scheme.getPkId());
            // 使用公钥加密schemaId
            String encryptSchemeId = RSAEncrypterUtil.encrypt(schemeId, RSAEncrypterUtil.getPublicKey(publicKey));
            JSONObject info = getSchemeKey(encryptSchemeId, scheme);
            boolean isSuccess = info.getBoolean("success");
            if (isSuccess) {
                JSONObject data = info.getJSONObject("data");
                success(result, "", data.getString("dataKeyId"));
            } else {
                error(result, info.getString("description"));
            }
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取工作密钥加密id失败，原因：", "SchemeUtil_8", KEY_SYSTEM_TYPE)
                    + ExceptionUtils.getExceptionStackTraceMessage(ex));
            error(result, ResManager.loadKDString("获取工作密钥id失败，请检查日志", "SchemeUtil_9", KEY_SYSTEM_TYPE));
        }
        return result;
    }

    /**
     * Uses a raw JDBC connection to the account's own database, resolved from the ids, because
     * this path runs without a request context. Returns "" when no LICENCE-SIGNATURE row exists;
     * connection or SQL failures throw KDException with the sQLConnection code.
     */
    public static String getCorrectSchemeKey(String accountId, String tenantId) {
        String schemeKey = "";
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            String sql = "select fschemekey from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE';";
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if (rs.next()) {
                schemeKey = rs.getString("fschemekey");
            }
        } catch (Exception ex) {
            LOG.error(ex);
            throw new KDException(ex, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + ex.getMessage());
        } finally {
            // Runs on success and failure alike, so the result set, statement and connection are
            // always released.
            SQLUtils.cleanup(rs, statement, conn);
        }
        return schemeKey;
    }

    /**
     * Resolution order: the cached work key for this scheme id, then the cached kms property, then
     * the "kms.key" system property, then ZooKeeper. A non-blank key found at any step is cached
     * under "work_key_" plus the id. Any exception, including a blank public key or a schemeKey
     * that fails to decrypt, returns "" after logging.
     */
    public static String getWorkKey(long schemeId, String publicK, String schemeKey) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId;
        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));
            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }
        try {
            // 解密获取工作密钥id
            if (StringUtils.isBlank(publicK)) {
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_7", KEY_SYSTEM_TYPE)));
            }
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            // The schemeKey decrypts to the work key id, which is the field name looked up in the
            // kms JSON.
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            // 从kms的缓存中获取工作密钥
            if (kmsCache.contains(CACHE_KMS_KEY)) {
                // If the cached property has no usable key for this id, the code falls through,
                // and the steps below overwrite the cached property.
                String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)) {
                    // 缓存解密后的密钥
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            // 从系统属性中获取，构建缓存
            String property = System.getProperty("kms.key");
            // The property is cached before the lookup, so later calls for any scheme try it first
            // even if this id is not in it.
            if (property != null) {
                kmsCache.put(CACHE_KMS_KEY, property);
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)) {
                    // 缓存解密后的密钥
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            // 如果都没有，则默认从zk中获取
            property = getPropertyFromZk();
            // Cached unconditionally, so the ZooKeeper text is reused by later calls; a blank key
            // is returned as "" and not cached.
            kmsCache.put(CACHE_KMS_KEY, property);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            if (StringUtils.isNotBlank(workKey)) {
                // 缓存解密后的密钥
                cache.put(cacheKey, workKey);
            }
            return workKey;
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取工作密钥失败，原因：", "SchemeUtil_10", KEY_SYSTEM_TYPE)
                    + ExceptionUtils.getExceptionStackTraceMessage(ex));
            return "";
        }
    }

    /**
     * 从kms配置中取出工作密钥，尝试用RSA公钥解密，解密失败时直接使用原值
     */
    private static String getWorkKey(String property, String workKeyId, PublicKey publicKey) {
        String workKey = "";
        // The property is a JSON object whose field names are work key ids. An id that is missing
        // or has a blank value gives "". Text that does not parse as an object throws to the
        // caller, where it is caught.
        JSONObject data = JSON.parseObject(property);
        if (data != null && data.containsKey(workKeyId)) {
            String key = data.getString(workKeyId);
            // A value that fails RSA decryption is returned as stored, so both encrypted and plain
            // entries work.
            if (StringUtils.isNotBlank(key)) {
                try {
                    // 公钥解密
                    workKey = RSAEncrypterUtil.decrypt(key, publicKey);
                } catch (Exception ex) {
                    workKey = key;
                }
            }
        }
        return workKey;
    }

    private static LocalMemoryCache getLocalMemoryCache(String typePrefix) {
        // getType throws when there is no current account, so every cached path here needs an
        // account context.
        String type = getType(typePrefix);
        CacheConfigInfo config = new CacheConfigInfo();
        // 一天
        config.setTimeout(60 * 60 * 24);
        // Entries expire after 86400 seconds (60 * 60 * 24), and each cache holds at most 500
        // items. The same region and type return the same cache on later calls.
        config.setMaxItemSize(500);
        // 获取cache
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme", type,
                config);
    }

    /**
     * Takes the ids from the current RequestContext; only the MC data-key request uses this form.
     */
    private static JSONObject createPostParams() {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        return createPostParams(tenantId, accountId);
    }

    /**
     * MC expects the account id under "dcId".
     */
    private static JSONObject createPostParams(String tenantId, String accountId) {
        JSONObject params = new JSONObject();
        params.put("dcId", accountId);
        params.put("tenantId", tenantId);
        return params;
    }

    /**
     * A null input is rejected, but an empty string is signed.
     */
    private static JSONObject generateSignature(String data, EncryptionScheme scheme) {
        JSONObject result = new JSONObject();
        if (data == null) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_11", KEY_SYSTEM_TYPE));
            return result;
        }
        // signatureValidate has already written the error into result when it returns blank, so
        // result can be returned as is.
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    private static JSONObject generateSignature(Map<String, String> data, EncryptionScheme scheme) {
        JSONObject result = new JSONObject();
        if (data == null || data.isEmpty()) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_11", KEY_SYSTEM_TYPE));
            return result;
        }
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    private static void generateSignature(String data, JSONObject result, String workKey) {
        // The hash covers the data with "&key=" and the work key appended. For data "a=1", the
        // input is "a=1&key=" followed by the work key; a blank hash is reported as a signing
        // failure.
        String sign = SHAUtils.getSHA256StrJava(data + "&key=" + workKey);
        if (StringUtils.isNotBlank(sign)) {
            success(result, ResManager.loadKDString("签名成功", "SchemeUtil_12", KEY_SYSTEM_TYPE), sign);
        } else {
            error(result, ResManager.loadKDString("签名失败", "SchemeUtil_13", KEY_SYSTEM_TYPE));
        }
    }

    /**
     * Output keys match the input keys, and the result is always reported as success, even when
     * some values were skipped.
     */
    private static void generateSignature(Map<String, String> data, JSONObject result, String workKey) {
        Map<String, String> info = new HashMap<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null value is mapped to "" without hashing, so it never enters a signature.
            if (value == null) {
                info.put(key, "");
                continue;
            }
            // Each entry is hashed with its key as the group. Entry name→Tom hashes
            // "group=name&value=Tom&key=" followed by the work key.
            String sign = SHAUtils.getSHA256StrJava("group=" + key + "&value=" + value + "&key=" + workKey);
            info.put(key, sign);
        }
        success(result, ResManager.loadKDString("签名完成", "SchemeUtil_14", KEY_SYSTEM_TYPE), info);
    }

    /**
     * Builds the URL from the "mc.server.url" system property plus the suffix and sends the token
     * under both "access_token" and "accessToken".
     */
    private static JSONObject postMc(String suffix, JSONObject params, String accessToken) {
        JSONObject result = new JSONObject();
        try {
            String host = System.getProperty("mc.server.url");
            String url = host + suffix;
            LOG.debug(ResManager.loadKDString("加密方案请求url：", "SchemeUtil_15", KEY_SYSTEM_TYPE) + url);
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-type", "application/json;charset=UTF-8");
            header.put("access_token", accessToken);
            header.put("api", "true");
            header.put("accessToken", accessToken);
            String param = JSON.toJSONString(params);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s参数：%2$s", "SchemeUtil_16", KEY_SYSTEM_TYPE), suffix,
                    param));
            String response = HttpClientUtils.postjson(url, header, param);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s返参：%2$s", "SchemeUtil_17", KEY_SYSTEM_TYPE), suffix,
                    response));
            if (StringUtils.isNotBlank(response)) {
                JSONObject returnResult = JSON.parseObject(response);
                if (returnResult != null) {
                    boolean isSuccess = returnResult.getBooleanValue("success");
                    String errorCode = returnResult.getString("errorcode");
                    // Both conditions are required; any other parsed response becomes an error
                    // carrying MC's description.
                    if (isSuccess && StringUtils.equals(errorCode, CODE_SUCCESS)) {
                        JSONObject data = returnResult.getJSONObject("data");
                        success(result, "", data);
                    } else {
                        String description = returnResult.getString("description");
                        error(result, description);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            LOG.error(String.format(ResManager.loadKDString("加密方案请求%1$s失败，原因：%2$s", "SchemeUtil_18", KEY_SYSTEM_TYPE), suffix,
                    e.getMessage()));
        }
        return result;
    }

    /**
     * Checks in order: the scheme exists, a public key is available, the scheme has a schemeKey
     * (generated through MC if missing), and a work key resolves. The public key must come first
     * because getSchemeKey encrypts the scheme id with it. On any failure it fills result and
     * returns "".
     */
    private static String signatureValidate(EncryptionScheme scheme, JSONObject result) {
        if (scheme == null) {
            error(result, ResManager.loadKDString("未找到对应的加密方案", "SchemeUtil_19", KEY_SYSTEM_TYPE));
            return "";
        }
        // 获取公钥
        String publicKey = getPublicKey();
        if (StringUtils.isBlank(publicKey)) {
            error(result, ResManager.loadKDString("获取公钥失败，请检查日志", "SchemeUtil_20", KEY_SYSTEM_TYPE));
            return "";
        }
        long schemeId = scheme.getPkId();
        String schemeKey = scheme.getSchemeKey();
        // 判断schemeKey是否为空，如果为空，则调用MC端生成
        if (StringUtils.isBlank(schemeKey)) {
            // getSchemeKey always sets "success" through success or error, so the unboxing here
            // has a value.
            JSONObject info = getSchemeKey(scheme, publicKey);
            boolean isSuccess = info.getBoolean("success");
            if (!isSuccess) {
                error(result, info.getString("description"));
                return "";
            }
            schemeKey = info.getString("data");
            // 保存到数据库和更新加密方案缓存
            updateSchemeKey(schemeId, schemeKey);
            // The new key goes to the table and to both cache entries, so the next lookup by id or
            // number skips MC.
            updateSchemeCache(String.valueOf(schemeId), scheme.getNumber(), schemeKey);
        }
        // 根据加密方案的schemaId获取或生成对应的工作密钥
        String workKey = getWorkKey(schemeId, publicKey, schemeKey);
        if (StringUtils.isBlank(workKey)) {
            error(result, ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE));
            return "";
        }
        return workKey;
    }

    /**
     * Posts accountId and tenantId fields with no headers and reads data.access_token. Any
     * failure, including a response without "data", returns "" after logging, and callers still
     * post with that value.
     */
    private static String getMcAccessToken() {
        JSONObject params = new JSONObject();
        params.put("accountId", "");
        params.put("tenantId", "");

        String host = System.getProperty("mc.server.url");
        String suffix = "/api/upgradeLogin.do";
        try {
            LOG.debug(ResManager.loadKDString("请求token的url：", "SchemeUtil_21", KEY_SYSTEM_TYPE) + host + suffix);
            String data = HttpClientUtils.postjson(host + suffix, null, JSON.toJSONString(params));
            JSONObject jsonData = JSON.parseObject(data);
            return jsonData.getJSONObject("data").getString("access_token");
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取token失败，原因：", "SchemeUtil_22", KEY_SYSTEM_TYPE) + ex.getMessage());
            return "";
        }
    }

    /**
     * The path is the ZooKeeper root taken from configUrl, then the cluster name, then
     * "/config/common/prop/kms.properties".
     */
    private static String getPropertyFromZk() {
        String url = SystemProperties.getWithEnv("configUrl");
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop/kms.properties";
        String zkData = ZKUtils.getZkData(url, path);
        // Keeps the text from the first "{" onward, so "x={...}" becomes "{...}" for JSON parsing.
        // Text with no "{" throws StringIndexOutOfBoundsException to the caller.
        return zkData.substring(zkData.indexOf("{"));
    }

    /**
     * Sends the encrypted scheme id as "schemaId" and the scheme length as "keySize" to MC's
     * data-key endpoint.
     */
    private static JSONObject getSchemeKey(String encryptSchemeId, EncryptionScheme scheme) {
        JSONObject params = createPostParams();
        params.put("schemaId", encryptSchemeId);
        params.put("keySize", scheme.getLength());
        // 支持托管
        String source = scheme.getSource();
        // StringUtils.equals returns false for null, so any source other than "0", including null,
        // sends the trust fields.
        if (!StringUtils.equals(source, "0")) {
            params.put("isTrust", true);
            params.put("trustDataKey", scheme.getTrustDataKey());
        }
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generateDataKey";
        return postMc(suffix, params, accessToken);
    }

    /**
     * Builds a per-account cache type. Prefix "work_key" and account "1001" give
     * "work_key_result_1001".
     */
    private static String getType(String typePrefix) {
        String accountId = CacheKeyUtil.getAcctId();
        if (StringUtils.isBlank(accountId)) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "SchemeUtil_23", KEY_SYSTEM_TYPE));
        }
        return typePrefix + "_result_" + accountId;
    }

    /**
     * Minimum slice size per thread, taken from the perm_encryptionscheme bill parameter.
     */
    private static int getThreadSize() {
        int threadSize;
        try {
            // Floored at 5000: a parameter of 2000 gives 5000 and 8000 gives 8000. Any read
            // failure also falls back to 5000.
            DynamicObject param = ParameterReader.getBillParameter("perm_encryptionscheme");
            // 每个线程处理的最小数据量
            threadSize = Math.max(param.getInt("thread_size"), 5000);
        } catch (Exception ex) {
            LOG.error("SchemeUtil.getThreadSize error", ex);
            threadSize = 5000;
        }
        return threadSize;
    }

}
