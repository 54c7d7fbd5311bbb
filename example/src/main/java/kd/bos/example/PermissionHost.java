/* The host's part (stand-in for the platform that loads these services and plug-ins): boots the stand-ins and calls each entry once. */
package kd.bos.example;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.zookeeper.server.ServerCnxnFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mc.McServer;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.formplugin.plugin.ClearAllPermCachePlugin;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.service.NoCodePermissionServiceImpl;
import kd.bos.permission.opplugin.BizPartnerUserSaveValidator;
import kd.bos.permission.service.scheme.DefEncryptSchemeServiceImpl;
import kd.bos.permission.servicehelper.AppendPermByAppEntNumMapAuthorizeUpgradeService9;
import kd.bos.permission.servicehelper.SystemAuthParamUpgradeServiceImpl;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionHost {

    /**
     * Starts an embedded ZooKeeper and an MC server and points the system properties at them. With
     * an admin user in the request context, it then runs each demo in turn and prints the outcome.
     * The servers are stopped in finally even if a step throws.
     */
    public static void main(String[] args) throws Exception {
        ServerCnxnFactory zk = McServer.startZooKeeper(Files.createTempDirectory("zk").toFile());
        McServer mc = new McServer().start();
        // These are set before the first save, so every later call finds the MC server and the
        // ZooKeeper config root under /example.
        System.setProperty("mc.server.url", mc.getUrl());
        System.setProperty("configUrl", "127.0.0.1:" + zk.getLocalPort() + "/example");
        System.setProperty("clusterName", "cluster1");
        try {
            // The root org is reused as the org of the system parameter and as the internal unit
            // of one partner.
            long orgId = (long) save("bos_org", "number", "root", "name", "集团");
            // The admin becomes the current user below; the clear-cache form requires an admin,
            // and noCode reads this user id.
            long adminId = (long) save("bos_user", "number", "admin", "name", "管理员", "enable", true, "isadmin", true);
            // The user, account and tenant set on this context apply to every demo that follows.
            RequestContext ctx = RequestContext.create();
            ctx.setUserId(String.valueOf(adminId));
            ctx.setAccountId("acct1");
            ctx.setTenantId("tenant1");

            upgrade(orgId);
            clearCacheForm();
            partnerUsers(orgId);
            noCode();
            encryptionScheme();
            // The menu row names its app by the number hr, and the result is keyed by the app id
            // APP_HR, as MenuHelperTest also expects.
            DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values ('APP_HR', 'hr')");
            DB.execute(DBRoute.meta, "insert into t_meta_menuruntime (fid, fseq, fappid, fformid) values ('M1', 1, 'hr', 'hr_staff')");
            // Throws NullPointerException if APP_HR is missing from the map.
            System.out.println("MenuHelper menus: " + MenuHelper.getAppIdMenuRuntimeListMap(null).get("APP_HR").get(0).getFormId());
        } finally {
            // Stopped in the reverse order of starting.
            mc.stop();
            zk.shutdown();
        }
    }

    /**
     * Seeds one parameter console row and one parameter row for the org, then runs two upgrade
     * services and prints their results and the resulting tables.
     */
    private static void upgrade(long orgId) {
        DB.execute(DBRoute.base, "insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'bos_base_parameter', '83bfebc8000037ac')");
        // The stored JSON holds adminassignonly and one more key; the printed fdata shows what the
        // upgrade left.
        DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, forgid, fdata) values (2, 1, ?, ?)",
                new Object[] {orgId, "{\"adminassignonly\":true,\"obsolete\":1}"});
        UpgradeResult result = new SystemAuthParamUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
        System.out.println("SystemAuthParam upgrade: success=" + result.isSuccess() + ", parameters now "
                + DB.query(DBRoute.base, "select fdata from t_bas_sysparameter", rs -> rs.next() ? rs.getString(1) : null));
        result = new AppendPermByAppEntNumMapAuthorizeUpgradeService9().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
        // Counts the rows of t_perm_sysadminperm, giving 0 if the query returns no row.
        System.out.println("AppendPerm upgrade 9: success=" + result.isSuccess() + ", grants "
                + DB.query(DBRoute.base, "select count(*) from t_perm_sysadminperm", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /**
     * Follows the order a view uses: preOpenForm, then initialize, then the click on the control
     * key buttonap.
     */
    private static void clearCacheForm() {
        ClearAllPermCachePlugin plugin = new ClearAllPermCachePlugin();
        FormView view = new FormView();
        plugin.setView(view);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs();
        plugin.preOpenForm(e);
        // Prints true only if the admin passed the pre-open checks.
        System.out.println("perm_clearallcache opened: " + !e.isCancel());
        plugin.initialize();
        plugin.fireClick("buttonap");
        System.out.println("perm_clearallcache clicked: " + view.getNotifications());
    }

    /**
     * Saves two user types and two partners, one of them internal through orgId. It then builds
     * five rows and runs the save validator without an isAdmin option.
     */
    private static void partnerUsers(long orgId) {
        save("bos_usertype", "id", 1L, "name", "职员");
        save("bos_usertype", "id", 2L, "name", "外部用户");
        Object partner = save("bos_bizpartner");
        Object internal = save("bos_bizpartner", "internalunit", orgId);
        List<ExtendedDataEntity> rows = new ArrayList<>();
        rows.add(row(partner, true, "13800000001", "a@example.com", "2"));
        // An external partner with staff type 1 and a blank piece; the printed type shows what was
        // stored.
        rows.add(row(partner, false, "13800000002", "b@example.com", "2,,1"));
        rows.add(row(internal, true, "13800000003", "c@example.com", "2"));
        rows.add(row(partner, false, "13800000004", "bad-mail", "2,6"));
        // In the validator tests, a row without a partner is removed from getDataEntities while
        // rows with other errors stay, so the kept count reflects this.
        rows.add(row(null, false, "13800000005", "", "2"));
        BizPartnerUserSaveValidator validator = new BizPartnerUserSaveValidator();
        validator.setEntityKey("bos_bizpartneruser");
        validator.setValidateContext(new ValidateContext(EntityMetadataCache.getDataEntityType("bos_bizpartneruser")));
        validator.setOption(OperateOption.create());
        validator.setDataEntities(rows.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        // Each value of getErrorMessages is the list of messages for one row.
        System.out.println("BizPartnerUserSaveValidator kept " + validator.getDataEntities().length + " of " + rows.size()
                + " rows, errors " + validator.getErrorMessages().values() + ", types " + rows.get(0).getDataEntity().getString("type")
                + " " + rows.get(1).getDataEntity().getString("type"));
    }

    private static ExtendedDataEntity row(Object partner, boolean admin, String phone, String email, String type) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        // The partner is loaded by key so the row holds a full object, from which
        // isInternalPartner reads internalunit.
        row.set("bizpartner", partner == null ? null : BusinessDataServiceHelper.loadSingle(partner, "bos_bizpartner"));
        row.set("isadmin", admin);
        row.set("phone", phone);
        row.set("email", email);
        row.set("type", type);
        return new ExtendedDataEntity(row);
    }

    /**
     * Seeds a role group, permission items, an app and a form. It then saves a no-code role that
     * grants view on nc_order to the current user with a custom data rule, reads the role back and
     * queries its items and filter.
     */
    private static void noCode() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        save("perm_rolegroup", "id", "3G8DIP1FPT8X", "number", "nocode");
        for (PermItemEnum item : PermItemEnum.values()) {
            // Each PermItemEnum value is saved with its id as both id and number, so whichever
            // item the role uses exists.
            save("perm_permitem", "id", item.getId(), "number", item.getId());
        }
        save("bos_devportal_bizapp", "id", "APP_NC", "number", "nocode_app");
        // bizappid ties the form to APP_NC, the app that the role and the queries name.
        save("bos_entityobject", "id", "nc_order", "number", "nc_order", "bizappid", "APP_NC");
        RolePerm rolePerm = new RolePerm();
        rolePerm.setAppId("APP_NC");
        rolePerm.setName("订单查看");
        rolePerm.getAssignUserIds().add(userId);
        EntityPerm entityPerm = new EntityPerm("nc_order", "nc_order");
        entityPerm.getPermItemMap().put(PermItemEnum.VIEW.getId(), new PermItem(PermItemEnum.VIEW.getId()));
        entityPerm.getDataRule().setType(kd.bos.permission.nocode.model.DataRuleTypeEnum.CUSTOM);
        // The custom rule is a JSON list of conditions; here creator must equal the current user
        // id, so user 7 gives "value":7.
        entityPerm.getDataRule().setNoCodeRule("[{\"field\":\"creator\",\"compare\":\"=\",\"value\":" + userId + "}]");
        rolePerm.getEntityNumberPermMap().put("nc_order", entityPerm);
        NoCodePermissionServiceImpl service = new NoCodePermissionServiceImpl();
        service.saveRolePerm(rolePerm);
        // The id is read from the object after saving, so saveRolePerm is relied on to set it on
        // the object passed in.
        RolePerm read = service.getRolePerm(rolePerm.getId());
        System.out.println("No-code role saved: " + rolePerm.isSuccess() + ", read back " + read.getName() + " with forms "
                + read.getEntityNumberPermMap().keySet() + " and users " + read.getAssignUserIds());
        System.out.println("No-code perm items: " + service.getPermItems(userId, "APP_NC", "nc_order")
                + ", data rule filter: " + service.getDataRuleFilter(userId, "APP_NC", "nc_order"));
    }

    private static void encryptionScheme() {
        long schemeId = SchemeUtil.addNewScheme("EXAMPLE-AES", "示例方案", "AES/ECB/PKCS5Padding", "256");
        DefEncryptSchemeServiceImpl service = new DefEncryptSchemeServiceImpl();
        EncryptionScheme scheme = service.getEncryptionScheme(schemeId);
        // The issued key is written to the scheme row and cached under the id string and number
        // before any data is processed.
        String schemeKey = service.getSchemeKey(scheme);
        SchemeUtil.updateSchemeKey(schemeId, schemeKey);
        SchemeUtil.updateSchemeCache(String.valueOf(schemeId), scheme.getNumber(), schemeKey);
        System.out.println("Encryption scheme " + scheme.getNumber() + ": scheme key issued " + !schemeKey.isEmpty());
        PrivacyDataModel model = new PrivacyDataModel("13800000001");
        // The map key is the scheme id as a string; the model's value is rewritten in place,
        // encrypting with true and decrypting with false.
        service.dataProcessing(Map.of(String.valueOf(schemeId), List.of(model)), true);
        // The value must be read here, before the second call overwrites it with the decrypted
        // text.
        String encrypted = model.getValue();
        service.dataProcessing(Map.of(String.valueOf(schemeId), List.of(model)), false);
        System.out.println("Encrypted 13800000001 as " + encrypted + ", decrypted back to " + model.getValue());
        // The signature comes back as a JSON object, and its data field is printed.
        System.out.println("Signature of a=1: " + SchemeUtil.generateSignature("a=1", schemeId).getString("data"));
    }

    /**
     * Takes alternating field names and values; for example, save("bos_org", "number", "root")
     * sets number to root. An odd count throws ArrayIndexOutOfBoundsException, and the method
     * returns the primary key read after saving.
     */
    private static Object save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }
}
