/*
 * Declares the no-code permission operations: maintaining roles and their grants, recording which
 * forms are applied to which other apps, and answering per-user questions about manageable and
 * usable apps, permission items, hidden fields and data-rule filters. Role and RolePerm extend
 * PermResult, so save and delete calls report their outcome on the object passed in, and the
 * applied-perm calls return a PermResult.
 */
package kd.bos.permission.nocode.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;

/**
 * 无代码权限服务
 */
public interface INoCodePermissionService {
    
    /**
     * 保存角色，结果记录在角色中
     */
    void saveRole(Role role);
    
    /**
     * 按给定顺序更新角色的排序码
     */
    String updateRoleSort(List<String> roleIds);
    
    Role getRole(String roleId);
    
    List<Role> getRoleByAppId(String appId);
    
    List<Role> getRoleByUserId(long userId);
    
    /**
     * 保存角色及其授权范围、表单权限、字段权限和数据规则
     */
    void saveRolePerm(RolePerm rolePerm);
    
    RolePerm copyRolePerm(String roleId, String name);
    
    RolePerm getRolePerm(String roleId);
    
    void deleteRole(Role role);
    
    void deleteRoleByAppId(Role role);
    
    Set<String> getManageAppIds(long userId);
    
    Set<String> getUsableAppIds(long userId);
    
    /**
     * 把表单申请到其他应用：表单编码：应用ID
     */
    PermResult applyPerm(Map<String, Set<String>> entityAppMap);
    
    PermResult deleteAppliedPerm(Map<String, Set<String>> entityAppMap);
    
    /**
     * This map and the one from getAppliedAppPerm are inverse views of the same records: here each
     * form number maps to the apps it is applied to, and there each app maps to its applied forms.
     */
    Map<String, Set<String>> getAppliedEntityPerm(List<String> entityNumberList);
    
    Map<String, Set<String>> getAppliedAppPerm(List<String> appIds);
    
    Set<String> getPermItems(long userId, String appId, String entityNumber);
    
    /**
     * NoCodePermissionServiceImpl returns null once any of the user's roles grants all data for
     * the form.
     */
    QFilter getDataRuleFilter(long userId, String appId, String entityNumber);
    
    /**
     * 权限项：无权字段
     */
    Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber);
    
    /**
     * 应用：表单：权限项
     */
    Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds);
    
    /**
     * Counts items from roles in any app, while the overload with appId counts only roles of that
     * app.
     */
    Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> permItems);
    
    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> permItems);
    
    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips);
}
