/*
 * Builds the shared fixtures for the no-code permission tests. The first init call saves a root
 * org, a role group, one perm_permitem row per PermItemEnum constant and the PUBLIC_ENTITY form
 * bound to a new app, and rootOrgId then acts as the done flag. app, form and org write their rows
 * through save and return the saved key; user builds its own row so it can add department entries.
 * rolePerm, perm and hide only assemble an in-memory tree (role to entity to permission item to
 * hidden fields) and save nothing.
 */
package kd.bos.permission.nocode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：应用、表单、组织、用户和无代码角色
 */
final class NoCodeTestData {
    
    static final String PUBLIC_ENTITY = "perm_nocode_publicentity";
    
    /**
     * These ids come from the enum and are the same ids that init saves as perm_permitem rows.
     */
    static final String VIEW = PermItemEnum.VIEW.getId();
    
    static final String EDIT = PermItemEnum.EDIT.getId();
    
    static final String ADD = PermItemEnum.ADD.getId();
    
    static final String RULE1 = "[{\"field\":\"creator\",\"compare\":\"=\",\"value\":7}]";
    
    /**
     * Two conditions, where the second carries "logic":"or" to join it to the first and "in" takes
     * an array as its value.
     */
    static final String RULE2 = "[{\"field\":\"billstatus\",\"compare\":\"in\",\"value\":[\"A\",\"B\"]},"
            + "{\"logic\":\"or\",\"field\":\"org\",\"compare\":\"=\",\"value\":3}]";
    
    /**
     * Stays zero until init saves the root org; once it is nonzero, later init calls return early.
     */
    static long rootOrgId;
    
    private NoCodeTestData() {
    }
    
    /**
     * Synchronized so that two callers cannot both read zero and save the fixtures twice.
     */
    static synchronized void init() {
        // Runs before the early return, so every caller gets a request context with user 1, not
        // just the first caller.
        RequestContext.create().setUserId("1");
        if (rootOrgId != 0) {
            return;
        }
        // save returns Object, and this cast expects the org key to come back as a Long.
        rootOrgId = (long) save("bos_org", "number", "root");
        save("perm_rolegroup", "id", "3G8DIP1FPT8X", "number", "nocode");
        for (PermItemEnum item : PermItemEnum.values()) {
            save("perm_permitem", "id", item.getId(), "number", item.getId());
        }
        save("bos_entityobject", "id", PUBLIC_ENTITY, "number", PUBLIC_ENTITY, "bizappid", app());
    }
    
    /**
     * keyValues alternates field name and value: save("bos_org", "number", "root") sets number to
     * root. An odd count reads past the end of the array. The key is read after the save.
     */
    static Object save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }
    
    static String app() {
        // The id is generated first so the number can embed it, which gives every app its own
        // number "app" + id.
        String id = ORM.create().genStringId("bos_devportal_bizapp");
        return (String) save("bos_devportal_bizapp", "id", id, "number", "app" + id);
    }
    
    static String form(String appId) {
        String number = "form" + ORM.create().genStringId("bos_entityobject");
        return (String) save("bos_entityobject", "id", number, "number", number, "name", number, "bizappid", appId);
    }
    
    static long org(long parentId) {
        return (long) save("bos_org", "parent", parentId);
    }
    
    /**
     * Adds one entryentity row per department id; with no arguments the user is saved with no
     * department rows.
     */
    static long user(long... deptIds) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        for (long deptId : deptIds) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", deptId);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        return (long) user.getPkValue();
    }
    
    /**
     * The name is "role" + appId, so roles built for the same app share a name.
     */
    static RolePerm rolePerm(String appId, long... userIds) {
        RolePerm rolePerm = new RolePerm();
        rolePerm.setAppId(appId);
        rolePerm.setName("role" + appId);
        for (long userId : userIds) {
            rolePerm.getAssignUserIds().add(userId);
        }
        return rolePerm;
    }
    
    /**
     * Replaces any earlier entity perm with the same number in this role; repeated item ids
     * collapse into one map entry.
     */
    static EntityPerm perm(RolePerm rolePerm, String entityNumber, String... permItemIds) {
        EntityPerm entityPerm = new EntityPerm(entityNumber, entityNumber);
        rolePerm.getEntityNumberPermMap().put(entityNumber, entityPerm);
        for (String permItemId : permItemIds) {
            entityPerm.getPermItemMap().put(permItemId, new PermItem(permItemId));
        }
        return entityPerm;
    }
    
    /**
     * perm must already have added permItemId; otherwise the lookup finds no item to add the
     * properties to.
     */
    static void hide(EntityPerm entityPerm, String permItemId, String... properties) {
        entityPerm.getPermItemMap().get(permItemId).getNoPermProperties().addAll(java.util.List.of(properties));
    }
}
