/*
 * Exercises NoCodePermissionServiceImpl against stored data: saving, sorting, copying and deleting
 * roles, applying forms to other apps, and the per-user queries for apps, permission items,
 * data-rule filters and hidden fields. Each test calls init() from NoCodeTestData and builds
 * fixtures with its helpers; sample, assertSamePerm and rows are shared here, and
 * NoCodePermRuleTest also uses rows to check stored rows directly.
 */
package kd.bos.permission.nocode;

import static kd.bos.permission.nocode.NoCodeTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.service.NoCodePermissionServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class NoCodePermissionServiceImplTest {
    
    private final NoCodePermissionServiceImpl service = new NoCodePermissionServiceImpl();
    
    @BeforeEach
    void setUp() {
        init();
    }
    
    @Test
    void saveAndGetRole() {
        String appId = app();
        Role role = new Role();
        role.setAppId(appId);
        role.setName("采购员");
        role.setSortCode(3);
        role.setDescription("采购");
        role.setAppManageType(AppManageTypeEnum.ALL);
        service.saveRole(role);
        assertTrue(role.isSuccess(), role.getMessages()::toString);
        Role got = service.getRole(role.getId());
        // The role reads back enabled and with the CUSTOM use type, since none was set.
        assertEquals(List.of(role.getId(), "采购员", appId, 3, "采购", AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, true),
                List.of(got.getId(), got.getName(), got.getAppId(), got.getSortCode(), got.getDescription(),
                        got.getAppManageType(), got.getAppUseType(), got.isEnable()));
        // saveRole also stores a number made of NOCODE- and the id, read here from the perm_role
        // cache.
        assertEquals("NOCODE-" + role.getId(), BusinessDataServiceHelper.loadSingleFromCache(role.getId(), "perm_role").getString("number"));
        assertEquals(List.of(role.getId()), ids(service.getRoleByAppId(appId)));
        
        long userId = user();
        RolePerm userRole = rolePerm(appId, userId);
        service.saveRolePerm(userRole);
        // getRoleByUserId finds a role through the user ids assigned on its RolePerm.
        assertEquals(List.of(userRole.getId()), ids(service.getRoleByUserId(userId)));
        
        // An empty app id and an unknown one fail with the same message.
        for (String badAppId : new String[]{"", "noSuchApp"}) {
            Role bad = new Role();
            bad.setAppId(badAppId);
            service.saveRole(bad);
            assertEquals(List.of("“应用”不能为空，请输入。"), bad.getMessages());
            // getRole on the unsaved id returns an unsuccessful role rather than null.
            assertFalse(service.getRole(bad.getId()).isSuccess());
        }
    }
    
    @Test
    void updateRoleSort() {
        String appId = app();
        List<String> roleIds = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Role role = rolePerm(appId);
            service.saveRole(role);
            roleIds.add(role.getId());
        }
        List<String> order = List.of(roleIds.get(2), roleIds.get(0), roleIds.get(1));
        // Sort codes are reassigned from 1 in list order: the third, first and second roles get 1,
        // 2 and 3, and getRoleByAppId returns them in that order.
        service.updateRoleSort(order);
        List<Role> roles = service.getRoleByAppId(appId);
        assertEquals(order, ids(roles));
        assertEquals(List.of(1, 2, 3), roles.stream().map(Role::getSortCode).collect(Collectors.toList()));
    }
    
    @Test
    void saveGetAndCopyRolePerm() {
        String appId = app();
        String form = form(appId);
        // Two forms: the first with hidden fields and a custom rule, the second with view only, so
        // both shapes are stored.
        RolePerm rolePerm = sample(appId, form, form(appId));
        rolePerm.setSortCode(4);
        service.saveRolePerm(rolePerm);
        assertTrue(rolePerm.isSuccess(), rolePerm.getMessages()::toString);
        // Saving writes the new data rule id back into the caller's model.
        assertNotEquals(0, rolePerm.getEntityNumberPermMap().get(form).getDataRule().getId());
        assertSamePerm(rolePerm, service.getRolePerm(rolePerm.getId()));
        
        // The copy gets a new id, the given name, sort code 5 where the source had 4, and the same
        // grants.
        RolePerm copy = service.copyRolePerm(rolePerm.getId(), "副本");
        assertNotEquals(rolePerm.getId(), copy.getId());
        Role copied = service.getRole(copy.getId());
        assertEquals(List.of("副本", 5), List.of(copied.getName(), copied.getSortCode()));
        assertSamePerm(rolePerm, service.getRolePerm(copy.getId()));
    }
    
    @Test
    void deleteRoles() {
        String appId = app();
        String form = form(appId);
        RolePerm rolePerm = sample(appId, form, form(appId));
        service.saveRolePerm(rolePerm);
        // The field-permission row id is captured before deletion, because the link rows that lead
        // to it are gone afterwards.
        String fieldPermId = rows("perm_rolefieldperm", "fieldperm", "role", rolePerm.getId()).get(0);
        Role role = new Role();
        role.setId(rolePerm.getId());
        // Only the id is set, so deletion works from the id alone.
        service.deleteRole(role);
        assertTrue(role.isSuccess(), role.getMessages()::toString);
        assertFalse(service.getRole(rolePerm.getId()).isSuccess());
        // Each pair is a link table and its role column; perm_roleperm uses roleid where the
        // others use role.
        for (String[] link : new String[][]{{"perm_userrole", "role"}, {"perm_roleperm", "roleid"},
                {"perm_rolefieldperm", "role"}, {"perm_roledatarules", "role"}}) {
            assertEquals(List.of(), rows(link[0], "id", link[1], rolePerm.getId()), link[0]);
        }
        // Deleting a role also removes the field-permission and data-rule rows it referenced, not
        // just the links.
        assertEquals(List.of(), rows("perm_fieldperm", "id", "id", fieldPermId));
        assertEquals(List.of(), rows("perm_datarule", "id", "id", rolePerm.getEntityNumberPermMap().get(form).getDataRule().getId()));
        
        String otherAppId = app();
        List<RolePerm> appRoles = List.of(sample(otherAppId, form(otherAppId)), sample(otherAppId, form(otherAppId)));
        appRoles.forEach(service::saveRolePerm);
        // A third role with no grants checks that deleteRoleByAppId removes roles that have no
        // permission rows too.
        service.saveRole(rolePerm(otherAppId));
        Role byApp = new Role();
        byApp.setAppId(otherAppId);
        // Only the app id is set, so deletion works from the app alone.
        service.deleteRoleByAppId(byApp);
        assertEquals(List.of(), service.getRoleByAppId(otherAppId));
        for (RolePerm appRole : appRoles) {
            assertEquals(List.of(), rows("perm_roledatarules", "id", "role", appRole.getId()));
            assertEquals(List.of(), rows("perm_rolefieldperm", "id", "role", appRole.getId()));
        }
    }
    
    @Test
    void manageAndUsableApps() {
        String manageAppId = app();
        String formAppId = app();
        String allAppId = app();
        // deptId sits under the root org and the user in an org under deptId, so the manager role
        // assigned to deptId reaches the user through the org tree.
        long deptId = org(rootOrgId);
        long userId = user(org(deptId));
        RolePerm manager = rolePerm(manageAppId);
        manager.setAppManageType(AppManageTypeEnum.ALL);
        manager.getAssignOrgIds().add(deptId);
        RolePerm formUser = rolePerm(formAppId, userId);
        perm(formUser, form(formAppId), VIEW);
        RolePerm allUser = rolePerm(allAppId, userId);
        allUser.setAppUseType(AppUseTypeEnum.ALL);
        List.of(manager, formUser, allUser).forEach(service::saveRolePerm);
        assertEquals(Set.of(manageAppId), service.getManageAppIds(userId));
        // Usable apps include managed apps, apps with a granted form, and apps with ALL use type
        // even without any form.
        assertEquals(Set.of(manageAppId, formAppId, allAppId), service.getUsableAppIds(userId));
        // A user with no roles gets an empty set, not null.
        assertEquals(Set.of(), service.getUsableAppIds(user()));
    }
    
    @Test
    void appliedPerm() {
        String appId = app();
        // The form belongs to a fresh app, so applying it to appId crosses apps.
        String form = form(app());
        service.applyPerm(Map.of(form, Set.of(appId)));
        service.applyPerm(Map.of(form, Set.of(appId)));
        // Applying the same pair twice leaves one perm_bizobjapp row.
        assertEquals(1, rows("perm_bizobjapp", "id", "bizobj", form).size());
        assertEquals(Map.of(form, Set.of(appId)), service.getAppliedEntityPerm(List.of(form)));
        assertEquals(Map.of(appId, Set.of(form)), service.getAppliedAppPerm(List.of(appId)));
        service.deleteAppliedPerm(Map.of(form, Set.of(appId)));
        // After deletion the form has no entry at all rather than an empty set.
        assertEquals(Map.of(), service.getAppliedEntityPerm(List.of(form)));
    }
    
    @Test
    void permItems() {
        String ownAppId = app();
        String otherAppId = app();
        String form = form(ownAppId);
        long userId = user();
        RolePerm own = rolePerm(ownAppId, userId);
        perm(own, form, VIEW, EDIT);
        RolePerm other = rolePerm(otherAppId, userId);
        // other grants ADD on a form of ownAppId; that grant counts only once the form is applied
        // to otherAppId.
        perm(other, form, ADD);
        List.of(own, other).forEach(service::saveRolePerm);
        assertEquals(Set.of(VIEW, EDIT), service.getPermItems(userId, ownAppId, form));
        assertEquals(Set.of(), service.getPermItems(userId, otherAppId, form));
        service.applyPerm(Map.of(form, Set.of(otherAppId)));
        assertEquals(Set.of(ADD), service.getPermItems(userId, otherAppId, form));
        String delete = PermItemEnum.DELETE.getId();
        // Without an app id, items from all the user's roles count, so ADD is true through other;
        // the unknown item other passes as true, while the known but ungranted DELETE is false.
        assertEquals(Map.of(VIEW, true, ADD, true, delete, false, "other", true),
                service.checkMultiPermItemInfos(userId, form, Set.of(VIEW, ADD, delete, "other")));
        // With ownAppId only own's items count, so ADD turns false while the unknown item still
        // passes.
        assertEquals(Map.of(VIEW, true, ADD, false, "other", true),
                service.checkMultiPermItemInfos(userId, ownAppId, form, Set.of(VIEW, ADD, "other")));
    }
    
    @Test
    void dataRuleFilter() {
        String appId = app();
        String form = form(appId);
        long userId = user();
        long allDataUserId = user();
        // userId holds first and second, each with a custom rule; allDataUserId holds first and
        // allData, whose all-data rule outweighs first's custom rule.
        RolePerm first = rolePerm(appId, userId, allDataUserId);
        perm(first, form, VIEW).getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        first.getEntityNumberPermMap().get(form).getDataRule().setNoCodeRule(RULE1);
        RolePerm second = rolePerm(appId, userId);
        perm(second, form, VIEW).getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        second.getEntityNumberPermMap().get(form).getDataRule().setNoCodeRule(RULE2);
        RolePerm allData = rolePerm(appId, allDataUserId);
        perm(allData, form, VIEW);
        List.of(first, second, allData).forEach(service::saveRolePerm);
        
        NoCodeRuntimeService runtime = ServiceFactory.getService(NoCodeRuntimeService.class);
        // The two custom rules are joined with or, in no fixed order, so both orders are accepted.
        Set<String> either = Set.of(runtime.getQFilter(form, RULE1).or(runtime.getQFilter(form, RULE2)).toString(),
                runtime.getQFilter(form, RULE2).or(runtime.getQFilter(form, RULE1)).toString());
        QFilter filter = service.getDataRuleFilter(userId, appId, form);
        assertTrue(either.contains(filter.toString()), filter::toString);
        // One all-data role among the user's roles makes the result null, lifting first's custom
        // rule.
        assertNull(service.getDataRuleFilter(allDataUserId, appId, form));
        // A user with no role for the form gets a fixed filter text rather than null.
        assertEquals("1 = 17", service.getDataRuleFilter(user(), appId, form).toString());
        // a rule that cannot be turned into a filter gives no records
        long badRuleUserId = user();
        RolePerm badRule = rolePerm(appId, badRuleUserId);
        perm(badRule, form, VIEW).getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        badRule.getEntityNumberPermMap().get(form).getDataRule().setNoCodeRule("no rule");
        service.saveRolePerm(badRule);
        // A rule that cannot be converted yields the same fixed filter text as a user with no
        // role, not an exception or null.
        assertEquals("1 = 17", service.getDataRuleFilter(badRuleUserId, appId, form).toString());
    }
    
    @Test
    void noPermProperties() {
        String appId = app();
        String form = form(appId);
        long userId = user();
        RolePerm rolePerm = rolePerm(appId, userId);
        EntityPerm entityPerm = perm(rolePerm, form, VIEW, EDIT);
        // Each item hides its own field; edit has no children, so qty stays under edit while price
        // spreads to export and print.
        hide(entityPerm, VIEW, "price");
        hide(entityPerm, EDIT, "qty");
        service.saveRolePerm(rolePerm);
        Set<String> price = Set.of("price");
        assertEquals(Map.of(VIEW, price, PermItemEnum.EXPORT.getId(), price, PermItemEnum.PRINT.getId(), price, EDIT, Set.of("qty")),
                service.getNoPermProperties(userId, appId, form));
    }
    
    @Test
    void authorizedAppEntityNumbers() {
        String formAppId = app();
        String manageAppId = app();
        String form = form(formAppId);
        long userId = user();
        RolePerm formRole = rolePerm(formAppId, userId);
        perm(formRole, form, VIEW, EDIT);
        RolePerm manager = rolePerm(manageAppId, userId);
        manager.setAppManageType(AppManageTypeEnum.ALL);
        List.of(formRole, manager).forEach(service::saveRolePerm);
        // A null item list means all items; the manage-only role adds its app with an empty form
        // map.
        assertEquals(Map.of(formAppId, Map.of(form, Set.of(VIEW, EDIT)), manageAppId, Map.of()),
                service.getAuthorizedAppEntityNumbers(userId, null));
        // Filtering to view drops edit from the set, but the managed app still appears with no
        // forms.
        assertEquals(Map.of(formAppId, Map.of(form, Set.of(VIEW)), manageAppId, Map.of()),
                service.getAuthorizedAppEntityNumbers(userId, List.of(VIEW)));
    }
    
    @Test
    void checkOperationRule() {
        // Every pk comes back true for a user and form this test never sets up.
        assertEquals(Map.of(1L, true, 2L, true), service.checkOperationRule(1L, "form", "save", List.of(1L, 2L), new StringBuilder()));
    }
    
    /**
     * 授权给一个组织和一个用户的角色：第一个表单有无权字段和自定义数据规则，其余表单为全部数据
     */
    static RolePerm sample(String appId, String form, String... otherForms) {
        RolePerm rolePerm = rolePerm(appId, user());
        rolePerm.getAssignOrgIds().add(org(rootOrgId));
        EntityPerm entityPerm = perm(rolePerm, form, VIEW, EDIT);
        hide(entityPerm, VIEW, "price", "qty");
        entityPerm.getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        entityPerm.getDataRule().setNoCodeRule(RULE1);
        // Other forms get view only, keeping the default all-data rule and no hidden fields.
        for (String otherForm : otherForms) {
            perm(rolePerm, otherForm, VIEW);
        }
        return rolePerm;
    }
    
    /**
     * Compares grants only, not role fields, so it also fits a copy whose id, name and sort code
     * differ.
     */
    static void assertSamePerm(RolePerm expected, RolePerm actual) {
        assertTrue(actual.isSuccess(), actual.getMessages()::toString);
        assertEquals(expected.getAssignOrgIds(), actual.getAssignOrgIds());
        assertEquals(expected.getAssignUserIds(), actual.getAssignUserIds());
        assertEquals(expected.getEntityNumberPermMap().keySet(), actual.getEntityNumberPermMap().keySet());
        for (EntityPerm entityPerm : expected.getEntityNumberPermMap().values()) {
            EntityPerm got = actual.getEntityNumberPermMap().get(entityPerm.getEntityNumber());
            assertEquals(entityPerm.getEntityId(), got.getEntityId());
            assertEquals(hidden(entityPerm), hidden(got));
            // List.of rejects null elements, so String.valueOf turns a null rule text into
            // comparable text.
            assertEquals(List.of(entityPerm.getDataRule().getType(), String.valueOf(entityPerm.getDataRule().getNoCodeRule())),
                    List.of(got.getDataRule().getType(), String.valueOf(got.getDataRule().getNoCodeRule())));
        }
    }
    
    private static Map<String, Set<String>> hidden(EntityPerm entityPerm) {
        // The maps compare hidden fields as sets by content, so insertion order does not matter.
        return entityPerm.getPermItemMap().values().stream().collect(Collectors.toMap(PermItem::getId, PermItem::getNoPermProperties));
    }
    
    /**
     * Queries one field of the rows whose property equals value and returns it as text, so tests
     * check stored rows without going through the service.
     */
    static List<String> rows(String entity, String field, String property, Object value) {
        return QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter(property, "=", value)}).stream()
                .map(row -> row.getString(field)).collect(Collectors.toList());
    }
    
    private static List<String> ids(List<Role> roles) {
        return roles.stream().map(Role::getId).collect(Collectors.toList());
    }
}
