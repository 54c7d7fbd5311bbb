/*
 * Tests service rules beyond plain storage: the own-records use type, rollback of a failing save,
 * and how hidden fields combine across a user's roles. Each test calls init() from NoCodeTestData,
 * builds apps, forms, users and roles with its static helpers, and calls
 * NoCodePermissionServiceImpl directly.
 */
package kd.bos.permission.nocode;

import static kd.bos.permission.nocode.NoCodeTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.service.NoCodePermissionServiceImpl;

class NoCodePermRuleTest {
    
    private final NoCodePermissionServiceImpl service = new NoCodePermissionServiceImpl();
    
    @BeforeEach
    void setUp() {
        init();
    }
    
    @Test
    void ownUseTypeAcceptsOnlyPublicEntity() {
        String appId = app();
        RolePerm formPerm = rolePerm(appId);
        formPerm.setAppUseType(AppUseTypeEnum.OWN);
        perm(formPerm, form(appId), VIEW);
        service.saveRolePerm(formPerm);
        // Under OWN an app form is rejected with this single message.
        assertEquals(List.of("应用使用权是“可以使用自己录入的表单记录”时，请设置公共基础资料的权限项。"), formPerm.getMessages());
        // No perm_roleperm row is written for the rejected role.
        assertEquals(List.of(), NoCodePermissionServiceImplTest.rows("perm_roleperm", "id", "roleid", formPerm.getId()));
        
        RolePerm publicPerm = rolePerm(appId);
        publicPerm.setAppUseType(AppUseTypeEnum.OWN);
        // PUBLIC_ENTITY is accepted under OWN and is the only form read back.
        perm(publicPerm, PUBLIC_ENTITY, VIEW);
        service.saveRolePerm(publicPerm);
        assertTrue(publicPerm.isSuccess(), publicPerm.getMessages()::toString);
        assertEquals(Set.of(PUBLIC_ENTITY), service.getRolePerm(publicPerm.getId()).getEntityNumberPermMap().keySet());
    }
    
    @Test
    void failureInTransactionRollsBackAndMarksRole() {
        String appId = app();
        String form = form(appId);
        RolePerm rolePerm = rolePerm(appId);
        DataRule dataRule = perm(rolePerm, form, VIEW).getDataRule();
        dataRule.setType(DataRuleTypeEnum.CUSTOM);
        dataRule.setNoCodeRule(RULE1);
        service.saveRolePerm(rolePerm);
        
        // 没有类型的数据规则：删除原自定义规则之后失败
        RolePerm broken = service.getRolePerm(rolePerm.getId());
        // The reloaded role is saved again with a null rule type; the asserts below require the
        // stored rule to keep its id, type and text, so the rollback must undo everything the
        // failed save did.
        broken.getEntityNumberPermMap().get(form).getDataRule().setType(null);
        service.saveRolePerm(broken);
        assertFalse(broken.isSuccess());
        assertEquals(List.of("权限数据处理失败，已回滚。"), broken.getMessages());
        DataRule kept = service.getRolePerm(rolePerm.getId()).getEntityNumberPermMap().get(form).getDataRule();
        // List.of rejects null elements, so String.valueOf turns a null rule text into comparable
        // text.
        assertEquals(List.of(dataRule.getId(), DataRuleTypeEnum.CUSTOM, RULE1), List.of(kept.getId(), kept.getType(), String.valueOf(kept.getNoCodeRule())));
    }
    
    @Test
    void hiddenFieldsAreIntersectedOverRoles() {
        String appId = app();
        String form = form(appId);
        long userId = user();
        long withPlainRoleId = user();
        // userId holds first and second; withPlainRoleId holds first and plain, which hides
        // nothing.
        RolePerm first = rolePerm(appId, userId, withPlainRoleId);
        hide(perm(first, form, VIEW), VIEW, "price", "qty");
        RolePerm second = rolePerm(appId, userId);
        hide(perm(second, form, VIEW, EDIT), VIEW, "qty", "cost");
        RolePerm plain = rolePerm(appId, withPlainRoleId);
        perm(plain, form, VIEW);
        List.of(first, second, plain).forEach(service::saveRolePerm);
        Set<String> qty = Set.of("qty");
        // Hidden fields are intersected: {price, qty} and {qty, cost} share only qty under view,
        // copied to export and print as its children; edit, granted only by second with nothing
        // hidden, has no entry.
        assertEquals(Map.of(VIEW, qty, PermItemEnum.EXPORT.getId(), qty, PermItemEnum.PRINT.getId(), qty),
                service.getNoPermProperties(userId, appId, form));
        // A role that grants view with nothing hidden empties the intersection, so no field is
        // hidden at all.
        assertEquals(Map.of(), service.getNoPermProperties(withPlainRoleId, appId, form));
    }
}
