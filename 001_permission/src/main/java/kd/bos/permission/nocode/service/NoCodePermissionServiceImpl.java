package kd.bos.permission.nocode.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.utils.NoCodePermImplUtils;
import kd.bos.permission.nocode.utils.NoCodePermUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 无代码权限实现类
 *
 */
public class NoCodePermissionServiceImpl implements INoCodePermissionService {
    
    private static final Log log = LogFactory.getLog(NoCodePermissionServiceImpl.class);
    
    /**
     * Saves only the role record and clears the permission cache afterwards. saveRolePerm calls
     * the private overload with false and runs a single refresh of its own once every part is
     * written.
     */
    @Override
    public void saveRole(Role role) {
        saveRole(role, true);
    }
    
    /**
     * 保存角色
     *
     * @param role           角色信息
     * @param clearPermCache 是否清除权限缓存
     */
    private void saveRole(Role role, boolean clearPermCache) {
        // 参数校验
        if (role == null) {
            log.error("角色保存操作的参数对象为空。");
            return;
        }
        
        // 耗时统计
        long startTime = System.currentTimeMillis();
        
        // 更新或者新增
        DynamicObject roleObj = null;
        // A blank id means a new role, so a string id is generated and set back on the Role for
        // later steps to use. Otherwise the record is loaded from cache. If that load finds
        // nothing, a new object is built below and keeps the caller's id.
        if (StringUtils.isBlank(role.getId())) {
            role.setId(ORM.create().genStringId("perm_role"));
        } else {
            roleObj = BusinessDataServiceHelper.loadSingleFromCache(role.getId(), "perm_role");
        }
        if (roleObj == null) {
            roleObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
            // Only newly built objects get setDynamicObjectCommonProperty; a loaded role skips
            // this call.
            NoCodePermUtils.setDynamicObjectCommonProperty(roleObj);
        }
        
        log.info("【无代码权限实现类】开始保存角色：{}", role);
        // The app reference must resolve before anything else is set. A blank app id makes
        // setAppObj return null, and a load that yields no record also returns null. In both cases
        // an error is recorded and the method returns without saving.
        DynamicObject appObj = setAppObj(role, roleObj);
        if (appObj == null) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("“应用”不能为空，请输入。", "NoCodePermissionServiceImpl_0", "bos-mservice-permission"));
            return;
        }
        
        // 设置基本信息
        setRoleGroup(roleObj);
        roleObj.set("id", role.getId());
        // The number is derived from the id: a role with id ABC gets number NOCODE-ABC.
        roleObj.set("number", "NOCODE-" + role.getId());
        // A blank name leaves the stored name unchanged, so an update can omit the name without
        // clearing it.
        if (StringUtils.isNotBlank(role.getName())) {
            roleObj.set("name", role.getName());
        }
        roleObj.set("issystem", role.isSystem());
        roleObj.set("sortcode", role.getSortCode());
        roleObj.set("remark", role.getDescription());
        // getAppManageType and getAppUseType are dereferenced without a null check, so the Role
        // must carry both values before this point.
        roleObj.set("appmanagetype", role.getAppManageType().getValue());
        roleObj.set("appusetype", role.getAppUseType().getValue());
        roleObj.set("roletype", "1");
        roleObj.set("usescope", "2");
        
        // 保存
        if (role.isSuccess()) {
            // The platform save result is mapped back onto the role, keyed by its id, so a failure
            // reported by the operation appears as an error on this same Role. afterOperation then
            // refreshes permission metadata for this one role and clears the cache only when
            // clearPermCache is true.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[]{roleObj}, NoCodePermImplUtils.getOperateOption());
            Map<Object, IPermResult> roleMap = new HashMap<>(1);
            roleMap.put(role.getId(), role);
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);
            NoCodePermImplUtils.afterOperation("perm_role", "save", clearPermCache, NoCodePermImplUtils.toRoleIds(role));
        }
        
        // 记录日志
        log.info("【无代码权限实现类】完成保存角色：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 设置应用引用
     *
     * @param role    角色信息
     * @param roleObj 角色数据对象
     * @return 应用数据对象
     */
    private DynamicObject setAppObj(Role role, DynamicObject roleObj) {
        if (StringUtils.isBlank(role.getAppId())) {
            return null;
        }
        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        // The app type is taken from the role entity's bizdomain property, so the load uses the
        // base-data type that property expects.
        DynamicProperty appProperty = roleDynamicObjectType.getProperty("bizdomain");
        DynamicObjectType appType = ((BasedataProp) appProperty).getComplexType();
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(role.getAppId(), appType);
        roleObj.set("bizdomain", appObj);
        return appObj;
    }
    
    /**
     * 设置角色分组引用
     *
     * @param roleObj 角色数据对象
     * @return 角色分组数据对象
     */
    private DynamicObject setRoleGroup(DynamicObject roleObj) {
        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        // Same pattern as setAppObj: the group property's base-data type is used to load the fixed
        // group record, which is then set on the role.
        DynamicProperty groupProperty = roleDynamicObjectType.getProperty("group");
        DynamicObjectType groupType = ((BasedataProp) groupProperty).getComplexType();
        DynamicObject rootGroupObj = BusinessDataServiceHelper.loadSingleFromCache("3G8DIP1FPT8X", groupType);
        roleObj.set("group", rootGroupObj);
        return rootGroupObj;
    }
    
    /**
     * Gives the listed roles sort codes 1 to n in list order. For example, [r3, r1, r2] gives r3 =
     * 1, r1 = 2 and r2 = 3. Only roles found by the id filter are updated, and ids that match no
     * record are ignored. Every path returns an empty string, including the case of an empty list
     * or no matching records.
     */
    @Override
    public String updateRoleSort(List<String> roleIds) {
        log.info("【无代码权限实现类】更新角色排序：{}", roleIds);
        if (CollectionUtils.isEmpty(roleIds)) {
            return "";
        }
        QFilter idFilter = new QFilter("id", "in", roleIds);
        QFilter[] filters = new QFilter[]{idFilter};
        String selectFields = "sortcode,modifier,modifytime";
        DynamicObject[] roleObjArr = BusinessDataServiceHelper.load("perm_role", selectFields, filters);
        if (roleObjArr == null || roleObjArr.length == 0) {
            return "";
        }
        
        int sortCode = 1;
        // If an id appears twice in the list, the later position wins, because put overwrites the
        // earlier value. For example, [a, b, a] gives a = 3 and b = 2.
        Map<String, Integer> roleSortMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleSortMap.put(roleId, sortCode++);
        }
        for (DynamicObject roleObj : roleObjArr) {
            // Each loaded record came from the id filter built from roleIds, so its id is always
            // present in roleSortMap.
            roleObj.set("sortcode", roleSortMap.get(roleObj.getString("id")));
            NoCodePermUtils.setDynamicObjectModify(roleObj);
        }
        SaveServiceHelper.save(roleObjArr);
        return "";
    }
    
    /**
     * Always returns a Role object. For a blank or unknown id, that object carries only an error
     * result, so callers must check isSuccess before reading its fields.
     */
    @Override
    public Role getRole(String roleId) {
        Role role = new Role();
        getRole(roleId, role);
        return role;
    }
    
    /**
     * A userId of 0 tells getRoles to filter by app alone. A blank app id gives an empty list
     * rather than every role.
     */
    @Override
    public List<Role> getRoleByAppId(String appId) {
        return getRoles(0, appId);
    }
    
    /**
     * An empty app id means the user's roles from every app are returned. A userId of 0 returns an
     * empty list.
     */
    @Override
    public List<Role> getRoleByUserId(long userId) {
        return getRoles(userId, "");
    }
    
    /**
     * 查询角色
     *
     * @param userId 用户主键id；若为0，则不用该参数查询
     * @param appId  应用id；若为空，则不用该参数查询
     * @return 角色列表
     */
    private List<Role> getRoles(long userId, String appId) {
        QFilter filter = null;
        // With no user, the roles of the app are selected. With a user, the user's role ids,
        // optionally limited to appId, become an id filter. If neither case produces a filter, an
        // empty list is returned without querying.
        if (userId == 0) {
            if (StringUtils.isNotBlank(appId)) {
                filter = getRoleByAppIdFilter(appId);
            }
        } else {
            Set<String> userRoleIds = getUserRoleIds(userId, appId);
            if (!CollectionUtils.isEmpty(userRoleIds)) {
                filter = new QFilter("id", "in", userRoleIds);
            }
        }
        if (filter == null) {
            return new ArrayList<>(0);
        }
        return getRoles(filter);
    }
    
    /**
     * 查询角色
     *
     * @param filter 过滤条件
     * @return 角色列表
     */
    private List<Role> getRoles(QFilter filter) {
        // A null filter falls back to every role in the fixed group.
        if (filter == null) {
            filter = new QFilter("group", "=", "3G8DIP1FPT8X");
        }
        // Disabled roles are excluded whatever filter the caller passes.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{filter, enableFilter};
        String selectFields = "id,number,name,group,bizdomain,issystem,sortcode,remark,appmanagetype,appusetype,enable";
        // Roles are loaded from cache with sortcode as the order argument. The loop builds the
        // list in the returned map's iteration order.
        Map<Object, DynamicObject> roleObjMap = BusinessDataServiceHelper.loadFromCache("perm_role", selectFields, filters, "sortcode");
        List<Role> roleList = new ArrayList<>(roleObjMap.size());
        Role role;
        for (Map.Entry<Object, DynamicObject> entry : roleObjMap.entrySet()) {
            role = new Role();
            roleList.add(role);
            convertRoleObj(entry.getValue(), role);
        }
        return roleList;
    }
    
    /**
     * 根据应用查询角色的过滤条件
     *
     * @param appId 应用id
     * @return 过滤条件
     */
    private QFilter getRoleByAppIdFilter(String appId) {
        // The app filter is combined with the fixed group. getRoles and deleteRoleByAppId both use
        // this method, so they select the same roles of an app.
        QFilter groupFilter = new QFilter("group", "=", "3G8DIP1FPT8X");
        QFilter appFilter = new QFilter("bizdomain", "=", appId);
        groupFilter = groupFilter.and(appFilter);
        return groupFilter;
    }
    
    /**
     * 查询角色
     *
     * @param roleId 角色ID
     * @param role   角色
     */
    private void getRole(String roleId, Role role) {
        // On a blank or unknown id, getRoleObj records an error on role and returns null, so the
        // role keeps only that error.
        DynamicObject roleObj = getRoleObj(roleId, role);
        if (roleObj != null) {
            convertRoleObj(roleObj, role);
        }
    }
    
    /**
     * The app id is read from the bizdomain reference's id column, bizdomain_id, because roles
     * store the app as that reference. The manage and use types are rebuilt from their stored
     * string values.
     */
    private void convertRoleObj(DynamicObject roleObj, Role role) {
        role.setId(roleObj.getString("id"));
        role.setName(roleObj.getString("name"));
        
        // 角色的应用字段是：业务域ID
        role.setAppId(roleObj.getString("bizdomain_id"));
        role.setSystem(roleObj.getBoolean("issystem"));
        role.setDescription(roleObj.getString("remark"));
        role.setSortCode(roleObj.getInt("sortcode"));
        role.setAppManageType(AppManageTypeEnum.of(roleObj.getString("appmanagetype")));
        role.setAppUseType(AppUseTypeEnum.of(roleObj.getString("appusetype")));
        role.setEnable(roleObj.getBoolean("enable"));
    }
    
    /**
     * Saves a role together with its org and user scope, function permissions, data rules and
     * field permissions. The inner role save skips the cache clear. A single refresh, with a null
     * role list, runs after every part has been written.
     */
    @Override
    public void saveRolePerm(RolePerm rolePerm) {
        // 参数校验
        if (rolePerm == null) {
            log.error("更新角色的参数对象为空。");
            return;
        }
        
        // 耗时统计
        long startTime = System.currentTimeMillis();
        
        // rolePerm is passed to saveRole as a Role, so a new id generated there is already set on
        // rolePerm when scope and permissions are written.
        log.info("【无代码权限实现类】开始保存角色权限：{}", rolePerm);
        
        // 保存角色基本信息
        saveRole(rolePerm, false);
        
        // 保存权限范围
        if (rolePerm.isSuccess()) {
            // Scope and entity permissions are written only after the role itself saved without
            // error, because every row they create refers to the role id.
            saveRoleScope(rolePerm);
            
            // 保存实体权限信息
            saveEntityPerm(rolePerm);
            // 调用权限元数据更新接口
            NoCodePermImplUtils.afterOperation("perm_role", "save", true, null);
        }
        
        // 记录日志
        log.info("【无代码权限实现类】完成保存角色权限：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 获取角色数据对象
     *
     * @param roleId 角色ID
     * @param role   待存储权限结果信息的角色对象
     * @return 角色数据对象
     */
    private DynamicObject getRoleObj(String roleId, Role role) {
        // 构建可能的异常结果
        if (StringUtils.isBlank(roleId)) {
            // A blank id records an error instead of querying.
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("角色的主键不能为空。", "NoCodePermissionServiceImpl_1", "bos-mservice-permission"));
            return null;
        }
        // A non-blank id with no record gets its own error message, separate from the blank-id
        // case.
        DynamicObject roleObj = BusinessDataServiceHelper.loadSingleFromCache(roleId, "perm_role");
        if (roleObj == null) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("角色已不存在，请刷新后重试。", "NoCodePermissionServiceImpl_2", "bos-mservice-permission"));
            return null;
        }
        return roleObj;
    }
    
    /**
     * Copies a role by loading the source role's full permissions, clearing the id so that
     * saveRole generates a new one, and renaming it. The copy is never a system role. It is placed
     * after every existing role of the same app: if the highest sort code there is 7, the copy
     * gets 8. If the source cannot be loaded, the returned RolePerm holds that error and nothing
     * is saved.
     */
    @Override
    public RolePerm copyRolePerm(String roleId, String name) {
        // 耗时统计
        long startTime = System.currentTimeMillis();
        
        log.info("【无代码权限实现类】开始复制角色权限：【源角色ID】{}【新角色名称】{}", roleId, name);
        
        RolePerm rolePerm = getRolePerm(roleId);
        if (rolePerm.isSuccess()) {
            rolePerm.setId("");
            rolePerm.setName(name);
            rolePerm.setSystem(false);
            // The sort code is computed before saveRolePerm runs, so it is based on the roles that
            // exist before the copy is added.
            rolePerm.setSortCode(getMaxSortCodeByAppId(rolePerm.getAppId()) + 1);
            saveRolePerm(rolePerm);
        }
        
        // 记录日志
        log.info("【无代码权限实现类】完成复制角色权限：【耗时】{}ms", System.currentTimeMillis() - startTime);
        return rolePerm;
    }
    
    /**
     * 获取应用下排序码最大的值
     *
     * @param appId 应用 ID
     * @return 应用下排序码最大的值
     */
    private int getMaxSortCodeByAppId(String appId) {
        // Uses raw SQL on the base route. max() over no rows yields SQL NULL, which JDBC getInt
        // reads as 0. So an app with no roles gives 0, and the copy gets sort code 1.
        String querySql = "select max(fsortcode) sortcode from t_perm_role where fbizdomainid = ?";
        return DB.query(DBRoute.base, querySql, new Object[]{appId}, (ResultSet resultSet) -> {
            if (resultSet.next()) {
                return resultSet.getInt("sortcode");
            }
            return 0;
        });
    }
    
    /**
     * Loads in a fixed order: the base role first, stopping with its error if it is missing, then
     * the scope, then the entity permissions. Every step fills collections on the same RolePerm.
     */
    @Override
    public RolePerm getRolePerm(String roleId) {
        log.info("【无代码权限实现类】开始获取角色权限信息：【角色ID】{}", roleId);
        
        RolePerm rolePerm = new RolePerm();
        
        // 查询角色基本信息
        getRole(roleId, rolePerm);
        if (!rolePerm.isSuccess()) {
            return rolePerm;
        }
        
        // 获取角色授权范围分录
        log.info("【无代码权限实现类】获取角色授权范围：【角色ID】{}", roleId);
        // Scope can only be loaded after the role is known to exist, because its filter uses the
        // role id that getRole confirmed.
        loadRoleScope(rolePerm);
        
        //获取角色表单授权信息
        log.info("【无代码权限实现类】获取角色表单授权信息：【角色ID】{}", roleId);
        // Inside loadEntityPerm, data rules load first, then function permissions, then field
        // permissions. loadFieldPerm skips entities whose item map is empty and attaches fields
        // only to items that loadFunctionPerm has already placed in each EntityPerm, so swapping
        // the last two calls would drop every hidden field.
        loadEntityPerm(rolePerm);
        
        log.info("【无代码权限实现类】完成获取角色权限信息：【角色ID】{}", roleId);
        return rolePerm;
    }
    
    /**
     * 查询角色授权范围
     *
     * @param rolePerm 角色信息
     */
    private void loadRoleScope(RolePerm rolePerm) {
        // Each perm_userrole row is either an org assignment, where the user is 0, or a user
        // assignment. User rows are written with the root org by saveRoleScope, so their org
        // column is not reported back.
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.loadRoleScope",
                "perm_userrole", "org,user", NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)), "");
        try {
            for (Row row : dataSet) {
                Long userId = row.getLong("user");
                // Objects.equals is used because getLong returns a boxed Long. A user value of 0
                // marks an org-level row.
                if (Objects.equals(userId, 0L)) {
                    rolePerm.getAssignOrgIds().add(row.getLong("org"));
                } else {
                    rolePerm.getAssignUserIds().add(userId);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
    
    /**
     * 查询实体权限
     *
     * @param rolePerm 角色信息
     */
    private void loadEntityPerm(RolePerm rolePerm) {
        // 查询数据规则
        loadDataRule(rolePerm);
        // 查询功能权限
        loadFunctionPerm(rolePerm);
        // 查询字段权限
        loadFieldPerm(rolePerm);
    }
    
    /**
     * 查询数据规则
     *
     * @param rolePerm 角色信息
     */
    private void loadDataRule(RolePerm rolePerm) {
        // 1.查询角色数据规则
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_roledatarules", NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        // The chain is followed one link at a time: role link, rule set, then rules. A missing
        // link, a zero set id or a missing set each returns with no data rules loaded.
        if (roleDataRuleObj == null) {
            return;
        }
        // datarules_id is the id of the datarules reference. A value of 0 means the link points to
        // no rule set.
        long dataRulesId = roleDataRuleObj.getLong("datarules_id");
        if (dataRulesId == 0) {
            return;
        }
        
        // 2.查询数据规则集合
        DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(dataRulesId, "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }
        
        DynamicObjectCollection entryEntityCol = dataRulesObj.getDynamicObjectCollection("entryentity");
        // Maps each rule id to its entity number. getEntityPerm creates an EntityPerm for any
        // entity not seen yet, so every entity with a rule entry gets an entry in the map, even if
        // its rule record is missing later.
        Map<Long, String> dataRuleEntityMap = new HashMap<>(entryEntityCol.size());
        long dataRuleId;
        for (DynamicObject entryObj : entryEntityCol) {
            EntityPerm entityPerm = getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }
            // Entries with no entity reference are skipped before their rule id is read, so they
            // never reach the query below.
            dataRuleId = entryObj.getLong("datarule_id");
            dataRuleEntityMap.put(dataRuleId, entityPerm.getEntityNumber());
        }
        if (dataRuleEntityMap.isEmpty()) {
            return;
        }
        
        // 3.查询数据规则
        QFilter idFilter = new QFilter("id", "in", dataRuleEntityMap.keySet());
        QFilter[] filters = new QFilter[]{idFilter};
        // Only id, entity and nocoderule are read. Parsing the stored no-code rule into DataRule
        // happens in memory for each row.
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.loadDataRule",
                "perm_datarule", "id,entity,nocoderule", filters, "");
        try {
            for (Row row : dataSet) {
                String entityNumber = row.getString("entity");
                // Rules are matched back to their EntityPerm through perm_datarule's own entity
                // column, not through dataRuleEntityMap. A rule whose entity has no entry is
                // skipped. If two rules share an entity, the later row overwrites the id and
                // parsed rule on the same DataRule.
                EntityPerm entityPerm = rolePerm.getEntityNumberPermMap().get(entityNumber);
                if (entityPerm == null) {
                    continue;
                }
                DataRule dataRule = entityPerm.getDataRule();
                dataRule.setId(row.getLong("id"));
                dataRule.parseNoCodeRule(row.getString("nocoderule"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
    
    /**
     * 查询功能权限
     *
     * @param rolePerm 角色信息
     */
    private void loadFunctionPerm(RolePerm rolePerm) {
        // Uses loadSingle rather than the cache, and filters through getRoleIdFilter because
        // perm_roleperm links to roles through its roleid field.
        DynamicObject rolePermObj = BusinessDataServiceHelper.loadSingle("perm_roleperm", NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (rolePermObj == null) {
            return;
        }
        
        DynamicObjectCollection rolePermCol = rolePermObj.getDynamicObjectCollection("roleperm");
        String permItemId;
        EntityPerm entityPerm;
        Map<String, PermItem> permItemMap;
        for (DynamicObject entryObj : rolePermCol) {
            // Entries without an entity reference are ignored.
            entityPerm = getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }
            permItemMap = entityPerm.getPermItemMap();
            permItemId = entryObj.getString("permitem_id");
            // Each row becomes an empty PermItem keyed by its item id under the row's entity. A
            // duplicate row for the same item replaces the earlier PermItem with a new empty one.
            permItemMap.put(permItemId, new PermItem(permItemId));
        }
    }
    
    /**
     * 查询字段权限
     *
     * @param rolePerm 角色信息
     */
    private void loadFieldPerm(RolePerm rolePerm) {
        // Follows the role link to its perm_fieldperm record. A missing link, a blank id or a
        // missing record each returns with no hidden fields loaded.
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_rolefieldperm", NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleFieldPermObj == null) {
            return;
        }
        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        if (StringUtils.isBlank(fieldPermId)) {
            return;
        }
        
        DynamicObject fieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(fieldPermId, "perm_fieldperm");
        if (fieldPermObj == null) {
            return;
        }
        
        DynamicObjectCollection fieldRuleCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
        String property;
        EntityPerm entityPerm;
        Map<String, PermItem> permItemMap;
        PermItem permItem;
        for (DynamicObject entryObj : fieldRuleCol) {
            // Rows with no field name or no entity type are skipped.
            property = entryObj.getString("fieldname");
            if (StringUtils.isBlank(property)) {
                continue;
            }
            DynamicObject entityObj = entryObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                continue;
            }
            String entityNumber = entityObj.getString("number");
            // The entity comes from the entitytype reference rather than entity. An EntityPerm is
            // created if absent, so an entity that has only field rules still gets an entry, with
            // no items.
            entityPerm = rolePerm.getEntityNumberPermMap().computeIfAbsent(entityNumber, v -> new EntityPerm(entityObj.getString("id"), entityNumber));
            permItemMap = entityPerm.getPermItemMap();
            // An entity with no permission items is skipped, so field rules attach only to items
            // that loadFunctionPerm already loaded.
            if (CollectionUtils.isEmpty(permItemMap)) {
                continue;
            }
            // A rule whose item the role does not hold is dropped. A matching rule adds its field
            // name to that item's set of fields without permission.
            permItem = permItemMap.get(entryObj.getString("permitem_id"));
            if (permItem != null) {
                permItem.getNoPermProperties().add(property);
            }
        }
    }
    
    /**
     * 从实体权限集合中获取实体权限对象
     *
     * @param rolePerm 角色信息
     * @param entryObj 实体权限数据对象
     * @return 实体权限对象
     */
    private EntityPerm getEntityPerm(RolePerm rolePerm, DynamicObject entryObj) {
        // Entries are keyed by entity number in the role's map, so data-rule rows and function
        // rows for the same entity share one EntityPerm. A row with no entity reference returns
        // null, and callers skip it.
        DynamicObject entityObj = entryObj.getDynamicObject("entity");
        if (entityObj == null) {
            return null;
        }
        String entityNumber = entityObj.getString("number");
        return rolePerm.getEntityNumberPermMap().computeIfAbsent(entityNumber, v -> new EntityPerm(entityObj.getString("id"), entityNumber));
    }
    
    /**
     * 保存角色授权范围
     *
     * @param rolePerm 角色信息
     */
    private void saveRoleScope(RolePerm rolePerm) {
        // Returns early if an earlier step recorded an error on rolePerm.
        if (!rolePerm.isSuccess()) {
            return;
        }
        
        // 耗时统计
        long startTime = System.currentTimeMillis();
        
        log.info("【无代码权限实现类】开始保存角色权限范围：【组织】{}【用户】{}", rolePerm.getAssignOrgIds(), rolePerm.getAssignUserIds());
        
        // Inside one transHandle block, the old scope rows are deleted before the new rows are
        // built, so the saved scope fully replaces the old one. When the org and user sets are
        // both empty, the role is left with no scope rows at all.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 删除原有作用域
            deleteRoleScope(NoCodePermImplUtils.toRoleIds(rolePerm));
            
            // count is the total number of rows to create, so ids can be generated in a single
            // batch.
            int count = rolePerm.getAssignOrgIds().size() + rolePerm.getAssignUserIds().size();
            if (count == 0) {
                return null;
            }
            DynamicObjectType userRoleType = EntityMetadataCache.getDataEntityType("perm_userrole");
            // For example, 2 orgs and 3 users request 5 ids. setRoleScopeCommonProperty takes them
            // from the front of newIds.
            String[] ids = ORM.create().genStringIds("perm_userrole", count);
            List<String> newIds = Arrays.stream(ids).collect(Collectors.toList());
            List<DynamicObject> roleScopeObjList = new ArrayList<>(count);
            DynamicObject roleScopeObj;
            
            // 组织
            if (!CollectionUtils.isEmpty(rolePerm.getAssignOrgIds())) {
                for (Long orgId : rolePerm.getAssignOrgIds()) {
                    roleScopeObj = (DynamicObject) userRoleType.createInstance();
                    roleScopeObjList.add(roleScopeObj);
                    roleScopeObj.set("org", orgId);
                    setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
                }
            }
            
            // 用户
            if (!CollectionUtils.isEmpty(rolePerm.getAssignUserIds())) {
                // User rows are stored under the root org with the user id set. loadRoleScope and
                // getUserRoleIds tell them apart from org rows by a non-zero user.
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                for (Long userId : rolePerm.getAssignUserIds()) {
                    roleScopeObj = (DynamicObject) userRoleType.createInstance();
                    roleScopeObjList.add(roleScopeObj);
                    roleScopeObj.set("org", rootOrgId);
                    roleScopeObj.set("user", userId);
                    setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
                }
            }
            
            // The rows are saved only if nothing inside the block has recorded an error on
            // rolePerm.
            if (rolePerm.isSuccess() && !roleScopeObjList.isEmpty()) {
                SaveServiceHelper.save(roleScopeObjList.toArray(new DynamicObject[0]));
            }
            return null;
        });
        log.info("【无代码权限实现类】完成保存角色权限范围：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 设置角色授权范围通用的属性值
     *
     * @param rolePerm     角色信息
     * @param roleScopeObj 角色授权范围数据对象
     * @param newIds       预生成的主键，用完后再单独生成
     */
    private void setRoleScopeCommonProperty(RolePerm rolePerm, DynamicObject roleScopeObj, List<String> newIds) {
        // Takes the next pre-generated id from the front of the list. If the list is empty, a
        // single id is generated instead, so every row gets an id even when the list runs short.
        String id;
        if (newIds.isEmpty()) {
            id = ORM.create().genStringId("perm_userrole");
        } else {
            id = newIds.remove(0);
        }
        roleScopeObj.set("id", id);
        roleScopeObj.set("role", rolePerm.getId());
        roleScopeObj.set("includesuborg", "1");
        roleScopeObj.set("source", "2");
        roleScopeObj.set("dimtype", "bos_org");
    }
    
    /**
     * 保存实体权限
     *
     * @param rolePerm 角色信息的权限
     */
    private void saveEntityPerm(RolePerm rolePerm) {
        // 耗时统计
        long startTime = System.currentTimeMillis();
        // 验证实体权限
        if (!validateEntityPerm(rolePerm)) {
            return;
        }
        // Reaching this point means validation passed. When no entity permissions were given,
        // validation has already deleted the stored ones. The steps below then build no entries:
        // deleteRoleFunctionPerm and saveRoleFieldPerm take their delete paths, and saveDataRule
        // returns early.
        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();
        log.info("【无代码权限实现类】开始保存实体权限信息：{}", entityPermMap.keySet());
        // Both maps below are filled inside the transaction block and used after it. Entity number
        // to DataRule goes to saveDataRule, and EntityPerm to items with hidden fields goes to
        // saveRoleFieldPerm.
        int count = entityPermMap.size();
        // 实体编码：数据规则
        Map<String, DataRule> entityDataRuleMap = new HashMap<>(count);
        // 实体权限：字段权限
        Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap = new HashMap<>(count);
        // Loads the role's existing perm_roleperm record, or starts a new one tied to the role id,
        // so each role keeps a single function permission record.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 查询当前角色的功能权限实体，若不存在则新建
            DynamicObject rolePermObj = BusinessDataServiceHelper.loadSingle("perm_roleperm",
                    NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
            if (rolePermObj == null) {
                rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                rolePermObj.set("roleid", rolePerm.getId());
            }
            // Existing entries are cleared and rebuilt from the input, so any item missing from
            // the input is revoked.
            DynamicObjectCollection rolePermCol = rolePermObj.getDynamicObjectCollection("roleperm");
            // 清空分录
            NoCodePermImplUtils.clearEntryEntity(rolePermCol, null);
            DataRule dataRule;
            for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
                EntityPerm entityPerm = entry.getValue();
                dataRule = entityPerm.getDataRule();
                entityDataRuleMap.put(entry.getKey(), dataRule);
                genRolePermEntry(rolePerm, entityPerm, rolePermCol, entityPermFieldMap);
            }
            // If no entity carried any permission item, the stored perm_roleperm record is deleted
            // instead of being saved with no entries.
            if (rolePermCol.isEmpty()) {
                // 功能权限全部取消，则删除此前保存的功能权限
                deleteRoleFunctionPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            } else {
                // 设置通用属性
                NoCodePermUtils.setDynamicObjectCommonProperty(rolePermObj);
                // 保存
                SaveServiceHelper.save(new DynamicObject[]{rolePermObj});
            }
            return null;
        });
        // 保存角色字段权限
        saveRoleFieldPerm(rolePerm, entityPermFieldMap);
        // 保存数据规则
        saveDataRule(rolePerm, entityDataRuleMap);
        log.info("【无代码权限实现类】完成保存实体权限信息：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 验证实体权限
     *
     * @param rolePerm 角色信息
     * @return 是否操作成功，true：成功；false：失败。
     */
    private boolean validateEntityPerm(RolePerm rolePerm) {
        // 1.实体权限数量为0，则删除实体权限；否则下一步。
        // 2.应用使用权是“可以使用自己录入的表单记录”时，实体权限只能是公共基础资料。
        if (!rolePerm.isSuccess()) {
            // An error recorded earlier stops every entity permission write.
            return false;
        }
        // An empty map deletes all of the role's function permissions, data rules and field
        // permissions, and counts as success.
        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();
        if (CollectionUtils.isEmpty(entityPermMap)) {
            deleteEntityPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            return true;
        }
        // With the OWN use type, the only entity allowed is perm_nocode_publicentity. A map
        // holding just that key passes. A map with any other key, or with that key plus others,
        // records an error and stops the save.
        if (rolePerm.getAppUseType() == AppUseTypeEnum.OWN) {
            if (entityPermMap.size() != 1 || !entityPermMap.containsKey("perm_nocode_publicentity")) {
                NoCodePermImplUtils.addErrorPermResult(rolePerm, ResManager.loadKDString("应用使用权是“可以使用自己录入的表单记录”时，请设置公共基础资料的权限项。", "NoCodePermissionServiceImpl_5", "bos-mservice-permission"));
                return false;
            }
        }
        return true;
    }
    
    /**
     * 生成角色权限分录
     *
     * @param rolePerm     角色信息
     * @param entityPerm   实体权限
     * @param rolePermCol  角色权限分录
     * @param entityPermFieldMap 字段权限实体权限：权限项
     */
    private void genRolePermEntry(RolePerm rolePerm,
                                  EntityPerm entityPerm,
                                  DynamicObjectCollection rolePermCol,
                                  Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        // Writes one function entry for each permission item of the entity. An entity with an
        // empty item map adds no rows.
        Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
        DynamicObject permItemObj;
        PermItem permItem;
        for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
            // 生成角色权限功能分录
            permItem = permEntry.getValue();
            permItemObj = rolePermCol.addNew();
            permItemObj.set("entity", entityPerm.getEntityNumber());
            permItemObj.set("permitem", permEntry.getKey());
            permItemObj.set("bizapp", rolePerm.getAppId());
            permItemObj.set("droleid", rolePerm.getId());
            // Every entry carries the entity number, item id, the role's app and role id, and
            // control mode 10.
            permItemObj.set("controlmode", "10");
            // 若有无权字段，则收集到角色字段权限
            if (!CollectionUtils.isEmpty(permItem.getNoPermProperties())) {
                // Only items that list hidden fields are collected, grouped by EntityPerm and
                // keyed by item id. This map alone drives saveRoleFieldPerm.
                entityPermFieldMap.computeIfAbsent(entityPerm, v -> new HashMap<>()).put(permEntry.getKey(), permItem);
            }
        }
    }
    
    /**
     * 保存角色字段权限
     *
     * @param rolePerm           角色信息
     * @param entityPermFieldMap 字段权限实体权限：权限项
     */
    private void saveRoleFieldPerm(RolePerm rolePerm, Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        // 耗时统计
        long startTime = System.currentTimeMillis();
        // No hidden fields anywhere means the role's field permission records are deleted, not
        // saved empty.
        log.info("【无代码权限实现类】开始保存角色字段权限。");
        // 没有字段权限，则删除角色字段权限
        if (CollectionUtils.isEmpty(entityPermFieldMap)) {
            deleteRoleFieldPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            // 记录日志
            log.info("【无代码权限实现类】完成角色字段权限清除：【耗时】{}ms", System.currentTimeMillis() - startTime);
            return;
        }
        // Reuses the perm_fieldperm record the role already links to when that link resolves.
        // Otherwise a new link is started for the role.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            DynamicObject fieldPermObj = null;
            // 获取角色对应的角色字段权限数据对象，若不存在则新建
            DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_rolefieldperm", NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
            if (roleFieldPermObj == null) {
                roleFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
                roleFieldPermObj.set("role", rolePerm.getId());
            } else {
                String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
                if (StringUtils.isNotBlank(fieldPermId)) {
                    fieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(fieldPermId, "perm_fieldperm");
                }
            }
            // 字段权限不存在，则新建
            if (fieldPermObj == null) {
                // A new field permission record uses its generated id as its number, and the role
                // name as its name.
                fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
                String fieldPermId = ORM.create().genStringId("perm_fieldperm");
                fieldPermObj.set("id", fieldPermId);
                fieldPermObj.set("number", fieldPermId);
                fieldPermObj.set("name", rolePerm.getName());
            }
            // The field rules are cleared and rebuilt with one row for each hidden field of each
            // item. Every row has row condition 10, the value that getNoPermProperties filters on
            // when it reads them back.
            DynamicObjectCollection fieldRuleCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
            // 清空分录
            NoCodePermImplUtils.clearEntryEntity(fieldRuleCol, null);
            DynamicObject filedRuleObj;
            PermItem permItem;
            EntityPerm entityPerm;
            // 生成字段规则分录
            for (Map.Entry<EntityPerm, Map<String, PermItem>> entry : entityPermFieldMap.entrySet()) {
                entityPerm = entry.getKey();
                Map<String, PermItem> permItemMap = entry.getValue();
                for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
                    permItem = permEntry.getValue();
                    for (String property : permItem.getNoPermProperties()) {
                        filedRuleObj = fieldRuleCol.addNew();
                        filedRuleObj.set("bizapp", rolePerm.getAppId());
                        filedRuleObj.set("entitytype", entityPerm.getEntityNumber());
                        filedRuleObj.set("permitem", permEntry.getKey());
                        filedRuleObj.set("fieldname", property);
                        filedRuleObj.set("rowcondition","10");
                    }
                }
            }
            // 保存字段权限
            SaveServiceHelper.save(new DynamicObject[]{fieldPermObj});
            // 设置并保存角色字段权限
            roleFieldPermObj.set("fieldperm", fieldPermObj.getPkValue());
            // The link to the field permission's key is saved after the field permission record
            // itself has been saved.
            SaveServiceHelper.save(new DynamicObject[]{roleFieldPermObj});
            return null;
        });
        // 记录日志
        log.info("【无代码权限实现类】完成保存角色字段权限：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 保存数据规则
     *
     * @param rolePerm           角色信息
     * @param entityDataRuleMap 数据规则分录信息
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap) {
        // 耗时统计
        long startTime = System.currentTimeMillis();
        // The entity keys are logged before the empty check. An empty map returns without touching
        // any stored rules.
        log.info("【无代码权限实现类】开始保存数据规则：{}", entityDataRuleMap.keySet());
        if (CollectionUtils.isEmpty(entityDataRuleMap)) {
            return;
        }
        // In one transHandle block this step finds or creates the role's link record, then finds
        // or creates its rule set, then rewrites the set's entries. Only a newly created link has
        // the rule-set reference set and is saved.
        NoCodePermImplUtils.transHandle(rolePerm, object -> {
            // 获取角色数据规则
            DynamicObject roleDataRuleObj = getRoleDataRules(rolePerm);
            // 获取数据规则集合
            DynamicObject dataRulesObj = getDataRules(rolePerm, roleDataRuleObj);
            // 生成数据规则
            saveDataRule(rolePerm, entityDataRuleMap, dataRulesObj);
            // 若角色数据规则是新增的，则设置关系并保存
            if (!roleDataRuleObj.getDataEntityState().getFromDatabase()) {
                // getFromDatabase is false only for the object built by getRoleDataRules, so an
                // existing link is not saved again here.
                roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{roleDataRuleObj});
            }
            return null;
        });
        // 记录日志
        log.info("【无代码权限实现类】完成保存数据规则：【耗时】{}ms", System.currentTimeMillis() - startTime);
    }
    
    /**
     * 获取角色数据规则对象
     *
     * @param rolePerm 角色信息
     * @return 角色数据对象
     */
    private DynamicObject getRoleDataRules(RolePerm rolePerm) {
        // 若没有角色数据规则，则新建
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_roledatarules", NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        // A new link gets a long id generated up front, is tied to the role, and has its
        // maintenance fields set by setDynamicObjectMaintenance. saveDataRule later uses its
        // loaded-state flag to decide whether to save it.
        if (roleDataRuleObj == null) {
            roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
            long roleDataRuleId = ORM.create().genLongId("perm_roledatarules");
            roleDataRuleObj.set("id", roleDataRuleId);
            roleDataRuleObj.set("role", rolePerm.getId());
            NoCodePermUtils.setDynamicObjectMaintenance(roleDataRuleObj);
        }
        return roleDataRuleObj;
    }
    
    /**
     * 获取数据规则对象
     *
     * @param rolePerm       角色信息
     * @param roleDataRuleObj 角色数据规则对象
     * @return 数据规则对象
     */
    private DynamicObject getDataRules(RolePerm rolePerm, DynamicObject roleDataRuleObj) {
        // 若没有数据规则，则新建
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
        // A new rule set uses the role id as its number and the role name as its name. An existing
        // reference is reloaded from cache by its key, so the entries that saveDataRule clears and
        // rebuilds come from the complete record.
        if (dataRulesObj == null) {
            dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
            long dataRulesId = ORM.create().genLongId("perm_datarules");
            dataRulesObj.set("id", dataRulesId);
            dataRulesObj.set("number", rolePerm.getId());
            dataRulesObj.set("name", rolePerm.getName());
            NoCodePermUtils.setDynamicObjectCommonProperty(dataRulesObj);
        } else {
            // 重新加载完整的数据规则
            dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(dataRulesObj.getPkValue(), "perm_datarules");
        }
        return dataRulesObj;
    }
    
    /**
     * 保存数据规则
     *
     * @param rolePerm           角色信息
     * @param entityDataRuleMap 数据规则分录信息
     * @param dataRulesObj       数据规则实体数据对象
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap, DynamicObject dataRulesObj) {
        // 获取数据规则分录集合
        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection("entryentity");
        // 清除数据规则分录集合，同时收集原有的数据规则ID
        List<Long> roleDataRuleIds = new ArrayList<>(dataRulesEntity.size());
        // clearEntryEntity passes each removed row to the callback. The callback collects the old
        // rule ids so that getEntityCommonDataRuleObjMap can delete this role's previous custom
        // rules.
        NoCodePermImplUtils.clearEntryEntity(dataRulesEntity, params -> {
            DynamicObject entryObj = (DynamicObject) params[0];
            roleDataRuleIds.add(entryObj.getLong("datarule_id"));
            return roleDataRuleIds;
        });
        // count is one per entity that has a rule. The lookup that follows also deletes the role's
        // old custom rules before the new ones are built.
        int count = entityDataRuleMap.size();
        // 数据规则类型：实体：数据规则
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap = getEntityCommonDataRuleObjMap(rolePerm.getEntityNumberPermMap().keySet(), roleDataRuleIds);
        int index = 0;
        // count long ids are generated even when some entities reuse a shared rule. Only new rules
        // take ids, and index advances once per new rule, so it never exceeds count.
        long[] ids = ORM.create().genLongIds("perm_datarule", count);
        List<DynamicObject> dataRuleObjList = new ArrayList<>(count);
        // 数据规则对象
        DynamicObject dataRuleObj;
        // 实体编码
        String entityNumber;
        // 实体：数据规则
        Map<String, DynamicObject> entityDataRuleObjMap;
        // 数据规则
        DataRule dataRule;
        // 空规则
        String emptyRule = getEmptyRule();
        // 数据规则中的应用引用
        DynamicObject dataRuleAppObj = null;
        // 数据规则中的实体引用。实体编码：数据对象
        Map<Object, DynamicObject> dataRuleEntityObjMap = null;
        long dataRuleId;
        
        DynamicObject dataRulesAppObj = null;
        Map<Object, DynamicObject> dataRulesEntityObjMap = null;
        
        // 构建数据规则
        for (Map.Entry<String, DataRule> dataRuleEntry : entityDataRuleMap.entrySet()) {
            // 查找已有的通用数据规则
            entityNumber = dataRuleEntry.getKey();
            dataRule = dataRuleEntry.getValue();
            // An existing rule of the same type for this entity is reused, and its id is kept.
            // Otherwise a new perm_datarule is built. Either way, the input DataRule receives the
            // id that ends up in the set.
            dataRuleObj = null;
            entityDataRuleObjMap = typeEntityDataRuleObjMap.get(dataRule.getType());
            if (entityDataRuleObjMap != null) {
                dataRuleObj = entityDataRuleObjMap.get(entityNumber);
            }
            if (dataRuleObj == null) {
                // 若没有，则新建数据规则
                dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
                dataRuleObjList.add(dataRuleObj);
                dataRuleId = ids[index++];
                dataRuleObj.set("id", dataRuleId);
                // The app reference and the map of entity references are loaded once, on the first
                // new rule, and shared by every later new rule. All entities of the map are loaded
                // in one call.
                if (dataRuleAppObj == null) {
                    // 生成数据规则中的应用引用
                    dataRuleAppObj = getDataRuleRefAppObj(rolePerm, dataRuleObj);
                }
                if (dataRuleEntityObjMap == null) {
                    // 生成数据规则中的实体引用
                    dataRuleEntityObjMap = getDataRuleRefEntityObj(entityDataRuleMap.keySet(), dataRuleObj);
                }
                convertDataRuleObj(dataRuleAppObj, dataRuleObj, dataRuleEntityObjMap, dataRuleEntry, emptyRule);
            } else {
                dataRuleId = dataRuleObj.getLong("id");
            }
            dataRule.setId(dataRuleId);
            // 生成数据规则分录行
            DynamicObject dataRulesEntry = dataRulesEntity.addNew();
            
            // Entry rows get their own reference objects, loaded through the entry row's own
            // property types. They are loaded once, from the first entry row, and reused for every
            // later row.
            if (dataRulesAppObj == null) {
                // 生成数据规则分录中的应用引用
                dataRulesAppObj = getDataRuleRefAppObj(rolePerm, dataRulesEntry);
            }
            if (dataRulesEntityObjMap == null) {
                // 生成数据规则分录中的实体引用
                dataRulesEntityObjMap = getDataRuleRefEntityObj(entityDataRuleMap.keySet(), dataRulesEntry);
            }
            
            dataRulesEntry.set("bizapp", dataRulesAppObj);
            dataRulesEntry.set("entity", dataRulesEntityObjMap.get(entityNumber));
            dataRulesEntry.set("datarule", dataRuleObj);
        }
        // 保存新建的数据规则
        if (!dataRuleObjList.isEmpty()) {
            // New rules are saved before the rule set whose entries point to them. Reused rules
            // are not saved again.
            SaveServiceHelper.save(dataRuleObjList.toArray(new DynamicObject[0]));
        }
        // 保存数据规则实体数据
        SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
    }
    
    /**
     * 构建数据规则信息
     *
     * @param dataRuleAppObj    数据规则中的应用引用
     * @param dataRuleObj       待构建的数据规则对象
     * @param dataRuleEntityObjMap 数据规则中的实体引用
     * @param dataRuleEntry     接口存储的数据规则信息
     * @param emptyRule         空规则
     */
    private void convertDataRuleObj(DynamicObject dataRuleAppObj,DynamicObject dataRuleObj,
                                    Map<Object, DynamicObject> dataRuleEntityObjMap,
                                    Map.Entry<String, DataRule> dataRuleEntry,
                                    String emptyRule) {
        // 设置应用、表单实体
        long dataRuleId = dataRuleObj.getLong("id");
        // The entity reference is looked up by entity number in the map loaded by
        // getDataRuleRefEntityObj.
        dataRuleObj.set("bizapp", dataRuleAppObj);
        dataRuleObj.set("entity", dataRuleEntityObjMap.get(dataRuleEntry.getKey()));
        // 设置基本属性
        DataRule dataRule = dataRuleEntry.getValue();
        // Number and name share one value. For id 1001, it is NOCODE- followed by the type's value
        // and then 1001.
        String number = "NOCODE-" + dataRule.getType().getValue() + dataRuleId;
        dataRuleObj.set("number", number);
        dataRuleObj.set("name", number);
        // The no-code rule goes into nocoderule, and rule gets the empty serialized
        // FilterCondition. getDataRuleFilter, deleteCustomDataRule and
        // getEntityCommonDataRuleObjMap read only nocoderule.
        dataRuleObj.set("nocoderule", dataRule.toNoCodeRuleField());
        dataRuleObj.set("rule", emptyRule);
        dataRuleObj.set("isdetail", "1");
        // 设置通用的数据
        NoCodePermUtils.setDynamicObjectCommonProperty(dataRuleObj);
        // Each new rule gets one entry, for the view item, that points back to its own id.
        DynamicObjectCollection dataRuleEntryCol = dataRuleObj.getDynamicObjectCollection("entryentity");
        // 生成数据规则分录行
        DynamicObject dataRuleEntryObj = dataRuleEntryCol.addNew();
        dataRuleEntryObj.set("permitem", PermItemEnum.VIEW.getId());
        dataRuleEntryObj.set("datarule", dataRuleId);
    }
    
    /**
     * 返回数据规则中的实体引用信息
     *
     * @param entityIds    实体编码
     * @param dataRulesObj 数据规则实体
     * @return 实体编码：数据对象
     */
    private Map<Object, DynamicObject> getDataRuleRefEntityObj(Collection<String> entityIds, DynamicObject dataRulesObj) {
        // Loads every entity reference at once, using the entity numbers as primary keys. The
        // caller then picks one per entity number.
        DynamicObjectType refType = ((BasedataProp) dataRulesObj.getDynamicObjectType().getProperty("entity")).getComplexType();
        return BusinessDataServiceHelper.loadFromCache(entityIds.toArray(new String[0]), refType);
    }
    
    /**
     * 返回数据规则中的应用引用信息
     *
     * @param rolePerm        角色信息
     * @param dataRulesObj 数据规则实体
     * @return 应用数据对象
     */
    private DynamicObject getDataRuleRefAppObj(Role rolePerm, DynamicObject dataRulesObj) {
        // 数据规则中的应用引用类型
        DynamicObjectType refType = ((BasedataProp) dataRulesObj.getDynamicObjectType().getProperty("bizapp")).getComplexType();
        // Loads the role's app through the given object's bizapp property type, so the result
        // matches whichever entity the reference will be set on.
        return BusinessDataServiceHelper.loadSingleFromCache(rolePerm.getAppId(), refType);
    }
    
    /**
     * 获取空规则
     *
     * @return 空规则
     */
    private String getEmptyRule() {
        // A FilterCondition with nothing set, serialized to JSON. It is computed once per save and
        // used for every new rule.
        FilterCondition emptyFilterCondition = new FilterCondition();
        return SerializationUtils.toJsonString(emptyFilterCondition);
    }
    
    /**
     * 获取实体类型共用的数据规则数据对象，并删除角色原有的自定义规则
     *
     * @param entityIds      实体编码
     * @param roleDataRuleIds 角色数据规则ID
     * @return 数据规则类型：实体ID：数据规则数据对象
     */
    private Map<DataRuleTypeEnum, Map<String, DynamicObject>> getEntityCommonDataRuleObjMap(Collection entityIds, List<Long> roleDataRuleIds) {
        // 数据规则类型：实体ID：数据对象
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap = new HashMap<>(entityIds.size());
        String entityId;
        DataRuleTypeEnum dataRuleTypeEnum;
        // Loads every perm_datarule for the given entities, not only this role's rules. Rules with
        // no entity or a blank nocoderule are ignored. A custom rule is marked for deletion only
        // when its id was among this role's previous entries, so custom rules of other roles stay.
        // Every non-custom rule becomes a shareable candidate, keyed by type and then entity id.
        QFilter entityFilter = new QFilter("entity", "in", entityIds);
        QFilter[] filters = new QFilter[]{entityFilter};
        Map<Object, DynamicObject> dataRuleMap = BusinessDataServiceHelper.loadFromCache("perm_datarule", filters);
        List<Long> deleteDataRuleIds = new ArrayList<>(roleDataRuleIds.size());
        for (Map.Entry<Object, DynamicObject> entry : dataRuleMap.entrySet()) {
            DynamicObject dataRuleObj = entry.getValue();
            // 若实体为空，则跳过
            DynamicObject entityObj = dataRuleObj.getDynamicObject("entity");
            if (entityObj == null) {
                continue;
            }
            String noCodeRule = dataRuleObj.getString("nocoderule");
            if (StringUtils.isBlank(noCodeRule)) {
                continue;
            }
            // 若是自定义规则，则收集需要删除的自定义规则ID
            DataRule dataRule = DataRule.toDataRule(noCodeRule);
            if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                long id = dataRuleObj.getLong("id");
                if (roleDataRuleIds.contains(id)) {
                    deleteDataRuleIds.add(id);
                }
                continue;
            }
            // 存储通用的数据规则
            entityId = entityObj.getString("id");
            dataRuleTypeEnum = dataRule.getType();
            // When several shared rules exist for one type and entity, the last one iterated
            // replaces the others in the map.
            typeEntityDataRuleObjMap.computeIfAbsent(dataRuleTypeEnum, v -> new HashMap<>(4)).put(entityId, dataRuleObj);
        }
        // 删除角色原有的自定义规则
        if (!deleteDataRuleIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", deleteDataRuleIds);
            NoCodePermImplUtils.delete("perm_datarule", idFilter);
        }
        return typeEntityDataRuleObjMap;
    }
    
    /**
     * Deletes a single role by id. A null role returns silently, and a blank id records an error
     * without deleting anything.
     */
    @Override
    public void deleteRole(Role role) {
        // 参数校验
        if (role == null) {
            return;
        }
        
        log.info("【无代码权限实现类】删除角色权限：【角色】{}", role.getId());
        // 若角色为空，则返回错误信息
        if (StringUtils.isBlank(role.getId())) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("角色不能为空。", "NoCodePermissionServiceImpl_6", "bos-mservice-permission"));
            return;
        }
        
        deleteRole(role, NoCodePermImplUtils.toRoleIds(role));
    }
    
    /**
     * Selects every role of the app in the fixed group, disabled ones included because no enable
     * filter is added, and deletes them together. All results are recorded on the one role passed
     * in.
     */
    @Override
    public void deleteRoleByAppId(Role role) {
        // 参数校验
        if (role == null) {
            return;
        }
        
        log.info("【无代码权限实现类】根据应用删除角色权限：【应用】{}", role.getAppId());
        // 若应用为空，则返回错误信息
        if (StringUtils.isBlank(role.getAppId())) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("应用不能为空。", "NoCodePermissionServiceImpl_7", "bos-mservice-permission"));
            return;
        }
        
        // A blank app id was rejected above, so this filter always limits the query to one app.
        QFilter[] filters = new QFilter[]{getRoleByAppIdFilter(role.getAppId())};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.deleteRoleByAppId" + ".perm_role", "perm_role", "id", filters, "");
        try {
            List<String> roleIds = new ArrayList<>();
            for (Row row : dataSet) {
                roleIds.add(row.getString("id"));
            }
            deleteRole(role, roleIds);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
    
    /**
     * 删除角色权限
     *
     * @param role    角色信息（错误信息）
     * @param roleIds 角色ID
     */
    private void deleteRole(Role role, List<String> roleIds) {
        // An empty list does nothing and leaves role unchanged.
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Every role id maps to the same result object, so an operation error for any of them is
        // recorded on the passed role.
        Map<Object, IPermResult> roleMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleMap.put(roleId, role);
        }
        log.info("【无代码权限实现类】要执行删除的角色ID：{}", roleIds);
        // Scope and entity permissions are removed inside a transaction first. The role records
        // are deleted only if that step succeeded, and then the cache is refreshed for these role
        // ids.
        NoCodePermImplUtils.transHandle(role, result -> {
            // 删除角色授权范围
            deleteRoleScope(roleIds);
            // 删除角色实体权限数据
            deleteEntityPerm(roleIds);
            return null;
        });
        if (role.isSuccess()) {
            // 删除角色
            String[] roleIdArr = roleIds.toArray(new String[0]);
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "perm_role", roleIdArr, NoCodePermImplUtils.getOperateOption());
            // 返回操作结果
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);
            // 调用权限元数据更新接口
            NoCodePermImplUtils.afterOperation("perm_role", "delete", true, roleIds);
        }
    }
    
    /**
     * 删除角色授权范围
     *
     * @param roleIds 角色ID
     */
    private void deleteRoleScope(List<String> roleIds) {
        log.info("【无代码权限实现类】删除角色授权范围：{}", roleIds);
        // Removes every assignment row, org and user alike, for the given roles.
        NoCodePermImplUtils.delete("perm_userrole", NoCodePermImplUtils.getRoleFilter(roleIds));
    }
    
    /**
     * 删除角色实体权限数据
     *
     * @param roleIds 角色ID
     */
    private void deleteEntityPerm(List<String> roleIds) {
        // 删除功能权限
        deleteRoleFunctionPerm(roleIds);
        // Function permissions are deleted for all roles with one filter. Data rules and field
        // permissions are handled one role at a time, because each helper loads a single link
        // record with loadSingleFromCache.
        for (String roleId : roleIds) {
            // 删除数据规则
            deleteRoleDataRule(Collections.singletonList(roleId));
            // 删除字段权限
            deleteRoleFieldPerm(Collections.singletonList(roleId));
        }
    }
    
    /**
     * 删除角色功能权限
     *
     * @param roleIds 角色ID
     */
    private void deleteRoleFunctionPerm(List<String> roleIds) {
        log.info("【无代码权限实现类】删除角色功能权限：{}", roleIds);
        // perm_roleperm links to roles through roleid, so the filter comes from getRoleIdFilter.
        NoCodePermImplUtils.delete("perm_roleperm", NoCodePermImplUtils.getRoleIdFilter(roleIds));
    }
    
    /**
     * 删除角色数据规则
     *
     * @param roleIds 角色ID
     */
    private void deleteRoleDataRule(List<String> roleIds) {
        log.info("【无代码权限实现类】删除角色数据规则：{}", roleIds);
        // 删除角色数据规则
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_roledatarules", NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleDataRuleObj == null) {
            return;
        }
        // The link is deleted first. Its rule-set reference was loaded together with the link, so
        // it can still be followed after the delete.
        NoCodePermImplUtils.delete(roleDataRuleObj.getDynamicObjectType(), new Object[]{roleDataRuleObj.getPkValue()});
        // 若没有数据规则，则结束执行
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return;
        }
        // 重新加载数据规则
        Object dataRulesId = dataRulesObj.getPkValue();
        dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(dataRulesId, "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }
        // 获取数据规则ID集合
        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection("entryentity");
        List<Long> dataRuleIds = new ArrayList<>(dataRulesEntity.size());
        for (DynamicObject entryObj : dataRulesEntity) {
            dataRuleIds.add(entryObj.getLong("datarule_id"));
        }
        
        // Only custom rules are deleted. Non-custom rules referenced by the set are left in place,
        // and then the set record itself is deleted.
        deleteCustomDataRule(dataRuleIds);
        // 删除数据规则实体
        NoCodePermImplUtils.delete(dataRulesObj.getDynamicObjectType(), new Object[]{dataRulesId});
    }
    
    /**
     * 删除数据库中的自定义规则
     *
     * @param ids 数据规则ID集合
     */
    private void deleteCustomDataRule(List<Long> ids) {
        // An empty list returns without querying.
        if (ids.isEmpty()) {
            return;
        }
        List<Long> dataRuleIds = new ArrayList<>(ids.size());
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{idFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.deleteCustomDataRule" +
                ".perm_datarule", "perm_datarule", "id,nocoderule", filters, "");
        try {
            for (Row row : dataSet) {
                // Blank rules are skipped. A rule is collected for deletion only when its parsed
                // type is CUSTOM.
                String noCodeRule = row.getString("nocoderule");
                if (StringUtils.isBlank(noCodeRule)) {
                    continue;
                }
                DataRule dataRule = DataRule.toDataRule(noCodeRule);
                if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                    dataRuleIds.add(row.getLong("id"));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        idFilter = new QFilter("id", "in", dataRuleIds);
        NoCodePermImplUtils.delete("perm_datarule", idFilter);
    }
    
    /**
     * 删除角色字段权限
     *
     * @param roleIds 角色ID
     */
    private void deleteRoleFieldPerm(List<String> roleIds) {
        log.info("【无代码权限实现类】删除角色字段权限：{}", roleIds);
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_rolefieldperm", NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleFieldPermObj == null) {
            return;
        }
        // Deletes the referenced perm_fieldperm record by its id, then the role's link record by
        // its key.
        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        // 删除字段权限实体数据
        NoCodePermImplUtils.delete("perm_fieldperm", new QFilter("id", "=", fieldPermId));
        // 删除角色字段权限数据
        NoCodePermImplUtils.delete("perm_rolefieldperm", new QFilter("id", "=", roleFieldPermObj.getPkValue()));
    }
    
    /**
     * Returns the apps of the user's enabled roles whose management type is ALL. A user with no
     * roles gets an empty set from getAppIdsOfRole.
     */
    @Override
    public Set<String> getManageAppIds(long userId) {
        Set<String> userRoleIds = getUserRoleIds(userId);
        QFilter userManageFilter = new QFilter("appmanagetype", "=", AppManageTypeEnum.ALL.getValue());
        return getAppIdsOfRole(userRoleIds, userManageFilter);
    }
    
    @Override
    public Set<String> getUsableAppIds(long userId) {
        // Returns the union of two sources: the apps of roles with full management or full use,
        // and every app named on the function entries of any of the user's roles. getUserRoleIds
        // returns only enabled roles in the fixed group, so both sources start from the same
        // roles.
        Set<String> usableAppIds = new HashSet<>();
        Set<String> userRoleIds = getUserRoleIds(userId);
        if (userRoleIds.isEmpty()) {
            return usableAppIds;
        }
        
        // 查询应用管理权为所有、或应用使用权为所有的应用
        QFilter userManageFilter = new QFilter("appmanagetype", "=", AppManageTypeEnum.ALL.getValue());
        // The two type conditions are OR-ed, so a role with either ALL value counts.
        userManageFilter = userManageFilter.or(new QFilter("appusetype", "=", AppUseTypeEnum.ALL.getValue()));
        usableAppIds.addAll(getAppIdsOfRole(userRoleIds, userManageFilter));
        
        // 从功能权限中直接查询
        QFilter roleFilter = new QFilter("roleid", "in", userRoleIds);
        QFilter[] filters = new QFilter[]{roleFilter};
        // The app comes from each function entry's bizapp column, so a restricted role contributes
        // every app it has entries for.
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getUsableAppIds.perm_roleperm", "perm_roleperm", "roleperm.bizapp bizapp", filters, "");
        try {
            for (Row row : dataSet) {
                usableAppIds.add(row.getString("bizapp"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return usableAppIds;
    }
    
    /**
     * 查询用户有效的角色ID
     *
     * @param userId 用户主键
     * @return 角色ID
     */
    private Set<String> getUserRoleIds(long userId) {
        // An empty app id means roles from every app.
        return getUserRoleIds(userId, "");
    }
    
    /**
     * 查询用户在应用下的角色ID
     *
     * @param userId 用户主键
     * @param appId  应用id
     * @return 角色ID
     */
    private Set<String> getUserRoleIds(long userId, String appId) {
        // A userId of 0 has no roles.
        if (userId == 0L) {
            return new HashSet<>(0);
        } else {
            // A user holds a role either directly, through a row with their user id, or through an
            // org-level row with user 0 on any org that getDepartmentIncludeSuperior returns. If
            // that returns {20, 10}, user 5 matches rows with user 5, or rows with user 0 and org
            // 20 or 10.
            Set<Long> userOrgIds = UserServiceHelper.getDepartmentIncludeSuperior(userId);
            Set<String> roleIds = new HashSet<>();
            // Only enabled roles in the fixed group count, optionally limited to one app. The
            // result is a set, so a role reached through several rows appears once.
            QFilter groupFilter = new QFilter("role.group", "=", "3G8DIP1FPT8X");
            if (StringUtils.isNotBlank(appId)) {
                groupFilter = groupFilter.and(new QFilter("role.bizdomain", "=", appId));
            }
            groupFilter = groupFilter.and(new QFilter("role.enable", "=", Boolean.TRUE));
            QFilter userFilter = new QFilter("user", "=", userId);
            QFilter orgFilter = new QFilter("org", "in", userOrgIds);
            orgFilter = orgFilter.and(new QFilter("user", "=", 0L));
            userFilter = userFilter.or(orgFilter);
            QFilter[] filters = new QFilter[]{groupFilter, userFilter};
            DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getUserRoleIds.perm_userrole", "perm_userrole", "role", filters, "");
            
            try {
                for (Row row : dataSet) {
                    roleIds.add(row.getString("role"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            log.info("【无代码权限实现类】用户（{}）在应用（{}）下拥有的角色ID：{}", userId, appId, roleIds);
            return roleIds;
        }
    }
    
    /**
     * 查询角色对应的应用
     *
     * @param userRoleIds  拥有的角色的ID
     * @param otherFilter  其他条件
     * @return 角色ID可以管理的应用，或可以使用的应用
     */
    private Set<String> getAppIdsOfRole(Set<String> userRoleIds, QFilter otherFilter) {
        // Keeps the app ids of enabled roles among the given ids that also match otherFilter. An
        // empty role set returns before querying.
        if (userRoleIds.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> appIds = new HashSet<>();
        QFilter idFilter = new QFilter("id", "in", userRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{idFilter, enableFilter, otherFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getAppIdsOfRole" +
                ".perm_role", "perm_role", "bizdomain", filters, "");
        try {
            for (Row row : dataSet) {
                appIds.add(row.getString("bizdomain"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return appIds;
    }
    
    /**
     * Records which apps each entity is applied to in perm_bizobjapp. Existing pairs are looked up
     * first and skipped, so only new pairs are inserted. For example, {E: [A, B]} with E-A already
     * stored inserts only E-B. The returned PermResult is a new object that this method does not
     * change.
     */
    @Override
    public PermResult applyPerm(Map<String, Set<String>> entityAppMap) {
        PermResult permResult = new PermResult();
        log.info("【无代码权限实现类】申请实体权限：{}", entityAppMap);
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }
        // 查询已经申请的实体权限
        Map<String, Set<String>> appliedEntityPerm = getAppliedEntityPerm(new ArrayList<>(entityAppMap.keySet()));
        // 生成保存的数据
        List<DynamicObject> addNewObjList = new ArrayList<>(entityAppMap.size());
        // Rows are created from the entity's metadata type and carry only the entity and app
        // values.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_bizobjapp");
        DynamicObject instance;
        Set<String> appliedAppIds;
        for (Map.Entry<String, Set<String>> entry : entityAppMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> appIds = entry.getValue();
            appliedAppIds = appliedEntityPerm.get(entity);
            for (String appId : appIds) {
                // A null applied set means the entity has no stored pairs yet, so every app in its
                // set is inserted.
                if (appliedAppIds == null || !appliedAppIds.contains(appId)) {
                    instance = (DynamicObject) dataEntityType.createInstance();
                    addNewObjList.add(instance);
                    instance.set("bizobj", entity);
                    instance.set("bizapp", appId);
                }
            }
        }
        // When nothing is new, the method returns without saving and without a metadata refresh.
        if (addNewObjList.isEmpty()) {
            return permResult;
        }
        SaveServiceHelper.save(addNewObjList.toArray(new DynamicObject[0]));
        // 调用权限元数据更新接口
        NoCodePermImplUtils.afterOperation("perm_bizobjapp", "save",true,null);
        return permResult;
    }
    
    @Override
    public PermResult deleteAppliedPerm(Map<String, Set<String>> entityAppMap) {
        log.info("【无代码权限实现类】删除实体权限：{}", entityAppMap);
        PermResult permResult = new PermResult();
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }
        // 查询已经申请的实体权限
        QFilter entityFilter = new QFilter("bizobj", "in", entityAppMap.keySet());
        QFilter[] filters = new QFilter[]{entityFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.deleteAppliedPerm" + ".perm_bizobjapp",
                "perm_bizobjapp", "id,bizobj,bizapp", filters, "");
        try {
            List<Object> ids = new ArrayList<>(entityAppMap.size());
            Set<String> appIds;
            for (Row row : dataSet) {
                appIds = entityAppMap.get(row.getString("bizobj"));
                // An entity mapped to a null or empty app set removes all of its applications.
                // Otherwise only rows whose app is in that set are removed.
                if (CollectionUtils.isEmpty(appIds) || appIds.contains(row.getString("bizapp"))) {
                    ids.add(row.get("id"));
                }
            }
            if (!ids.isEmpty()) {
                // 批量删除申请的实体权限记录
                QFilter idFilter = new QFilter("id", "in", ids);
                NoCodePermImplUtils.delete("perm_bizobjapp", idFilter);
                // 调用权限元数据更新接口
                NoCodePermImplUtils.afterOperation("perm_bizobjapp", "delete",true,null);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return permResult;
    }
    
    /**
     * Maps each entity number to the set of apps it was applied to. Entities with no rows are
     * absent from the map rather than mapped to an empty set.
     */
    @Override
    public Map<String, Set<String>> getAppliedEntityPerm(List<String> entityNumberList) {
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return new HashMap<>();
        }
        Map<String, Set<String>> entityAppMap = new HashMap<>(entityNumberList.size());
        QFilter entityFilter = new QFilter("bizobj", "in", entityNumberList);
        QFilter[] filters = new QFilter[]{entityFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getAppliedEntityPerm" + ".perm_bizobjapp", "perm_bizobjapp", "bizobj,bizapp", filters, "");
        try {
            for (Row row : dataSet) {
                entityAppMap.computeIfAbsent(row.getString("bizobj"), k -> new HashSet<>()).add(row.getString("bizapp"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return entityAppMap;
    }
    
    /**
     * The reverse of getAppliedEntityPerm: maps each app id to its applied entity numbers, and
     * apps with no rows are absent from the map.
     */
    @Override
    public Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>();
        }
        Map<String, Set<String>> appEntityMap = new HashMap<>(appIds.size());
        QFilter entityFilter = new QFilter("bizapp", "in", appIds);
        QFilter[] filters = new QFilter[]{entityFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getAppliedAppPerm" + ".perm_bizobjapp",
                "perm_bizobjapp", "bizobj,bizapp", filters, "");
        try {
            for (Row row : dataSet) {
                appEntityMap.computeIfAbsent(row.getString("bizapp"), k -> new HashSet<>()).add(row.getString("bizobj"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return appEntityMap;
    }
    
    /**
     * Returns an empty set for user 0 or a blank app id or entity number.
     */
    @Override
    public Set<String> getPermItems(long userId, String appId, String entityNumber) {
        log.info("checkPermItem参数：【userId】{}【appId】{}【entityNumber】{}", userId, appId, entityNumber);
        
        if (userId == 0L || StringUtils.isBlank(appId) || StringUtils.isBlank(entityNumber)) {
            return new HashSet<>(0);
        }
        
        // 实体不属于该应用时，需确认该实体已申请到该应用，否则无权限。
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        // If the entity belongs to another app, it must have been applied to this app, or the user
        // gets no items for it.
        if (!Objects.equals(appId, originalAppId)) {
            // 根据当前实体编码，查询已经申请的实体权限
            Map<String, Set<String>> publishAppMap = getAppliedEntityPerm(Collections.singletonList(entityNumber));
            Set<String> publishAppIds = publishAppMap.get(entityNumber);
            if (CollectionUtils.isEmpty(publishAppIds) || !publishAppIds.contains(appId)) {
                return new HashSet<>(0);
            }
        }
        Map<String, Role> customRoleMap = new HashMap<>();
        List<String> entityNumberList = new ArrayList<>(2);
        // A role with full management or full use returns every item id defined by PermItemEnum.
        boolean all = rolePermFilter(userId, appId, customRoleMap, entityNumberList, false);
        if (all) {
            return PermItemEnum.getIds();
        }
        if (customRoleMap.isEmpty()) {
            return new HashSet<>(0);
        }
        // Otherwise the items come from the function entries of the user's remaining roles for
        // this app and entity. When some role has the OWN use type, entries for
        // perm_nocode_publicentity are included as well.
        Set<String> permItems = new HashSet<>(PermItemEnum.values().length);
        QFilter roleFilter = new QFilter("roleperm.droleid", "in", customRoleMap.keySet());
        QFilter appFilter = new QFilter("roleperm.bizapp", "=", appId);
        entityNumberList.add(entityNumber);
        QFilter entityFilter = new QFilter("roleperm.entity", "in", entityNumberList);
        QFilter[] filters = new QFilter[]{roleFilter, appFilter, entityFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getPermItems" + ".perm_roleperm", "perm_roleperm", "roleperm.permitem permitem", filters, "");
        try {
            for (Row row : dataSet) {
                permItems.add(row.getString("permitem"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return permItems;
    }
    
    /**
     * 查询角色权限项过滤
     *
     * @param userId              用户 ID
     * @param appId               应用 ID
     * @param customRoleMap       自定义控制的角色信息
     * @param entityNumberList    自定义控制的应用可以使用的实体（公共基础资料），可为空
     * @param ownUseTypeAsAll     是否把“可以使用自己录入的表单记录”视为拥有所有权限
     * @return boolean true：有角色的应用管理权是“所有应用”，或者应用使用权为所有系统表单；或者应用使用权为“可以使用自己录入的表单记录”且 ownUseTypeAsAll 为 true。
     *             false：自定义控制，角色收集在 customRoleMap 中；若为空，则没有角色
     */
    private boolean rolePermFilter(long userId, String appId,
                                   Map<String, Role> customRoleMap,
                                   List<String> entityNumberList,
                                   boolean ownUseTypeAsAll) {
        // Loads the user's enabled roles in the app through getRoles. No roles returns false with
        // customRoleMap left empty.
        List<Role> roleList = getRoles(userId, appId);
        if (CollectionUtils.isEmpty(roleList)) {
            return false;
        }
        boolean usedInAllEntity = false;
        for (Role role : roleList) {
            // 应用管理权
            if (role.getAppManageType() == AppManageTypeEnum.ALL) {
                return true;
            }
            // 应用使用权：所有系统表单
            if (role.getAppUseType() == AppUseTypeEnum.ALL) {
                return true;
            }
            // After the first OWN role is found, the check is not repeated, but every later role
            // is still added to customRoleMap. A role returning true stops the loop, and roles
            // added before it stay in the map.
            if (!usedInAllEntity) {
                // 应用使用权：可使用自己录入的表单记录
                usedInAllEntity = role.getAppUseType() == AppUseTypeEnum.OWN;
                if (usedInAllEntity && ownUseTypeAsAll) {
                    return true;
                }
            }
            // 权限角色
            customRoleMap.put(role.getId(), role);
        }
        // A null list, as passed by getNoPermProperties, skips adding the public entity.
        if (usedInAllEntity && entityNumberList != null) {
            entityNumberList.add("perm_nocode_publicentity");
        }
        return false;
    }
    
    /**
     * 获得数据规则的过滤条件
     *
     * @param userId       用户 ID
     * @param appId        应用 ID
     * @param entityNumber 实体编码
     * @return 数据规则的过滤条件
     */
    @Override
    public QFilter getDataRuleFilter(long userId, String appId, String entityNumber) {
        log.info("getDataRuleFilter参数：【userId】{}【appId】{}【entityNumber】{}", userId, appId, entityNumber);
        
        // Blank input returns null, the same value returned below for full access.
        if (userId == 0L || StringUtils.isBlank(appId) || StringUtils.isBlank(entityNumber)) {
            return null;
        }
        
        Map<String, Role> customRoleMap = new HashMap<>();
        List<String> entityNumberList = new ArrayList<>(2);
        boolean all = rolePermFilter(userId, appId, customRoleMap, entityNumberList, false);
        if (all) {
            return null;
        }
        if (customRoleMap.isEmpty()) {
            // A user with no role in the app gets the same fixed filter that is used below when a
            // rule fails to convert.
            return new QFilter("1", "=",17);
        }
        List<Long> dataRulesIds = getDataRulesIds(customRoleMap);
        // If none of the roles links to a rule set, null is returned, as in the full-access case.
        if (dataRulesIds.isEmpty()) {
            return null;
        }
        QFilter dataRuleFilter = null;
        // Reads the rules for the entity itself and, for OWN roles, for perm_nocode_publicentity.
        // Only entries for this app on the roles' rule sets are included.
        entityNumberList.add(entityNumber);
        QFilter idFilter = new QFilter("id", "in", dataRulesIds);
        QFilter appFilter = new QFilter("entryentity.bizapp", "=", appId);
        QFilter entityFilter = new QFilter("entryentity.entity", "in", entityNumberList);
        QFilter[] filters = new QFilter[]{idFilter, appFilter, entityFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getDataRuleFilter" + ".perm_datarules", "perm_datarules", "entryentity.datarule.nocoderule nocoderule", filters, "");
        try {
            NoCodeRuntimeService noCodeRuntimeService = ServiceFactory.getService(NoCodeRuntimeService.class);
            for (Row row : dataSet) {
                DataRule dataRule = DataRule.toDataRule(row.getString("nocoderule"));
                // A rule of type ALL grants full access at once and returns null, even if other
                // rules were already combined.
                if (dataRule.getType() == DataRuleTypeEnum.ALL) {
                    return null;
                }
                QFilter noCodeFilter = null;
                // Each rule is turned into a QFilter by the no-code runtime service for the
                // requested entity number, including rules stored under the public entity. A
                // conversion error is logged, and the fixed filter takes the rule's place.
                try {
                    noCodeFilter = noCodeRuntimeService.getQFilter(entityNumber, dataRule.getNoCodeRule());
                } catch (Exception ex) {
                    log.error(String.format("getDataRuleFilter：【实体编码：%s】【规则：%s】转换QFilter发生异常：%s", entityNumber, dataRule.getNoCodeRule(), ex.getMessage()), ex);
                    noCodeFilter = new QFilter("1", "=", 17);
                }
                if (noCodeFilter == null) {
                    continue;
                }
                // Rules from several roles are OR-ed, so a record matched by any one rule passes.
                // A null conversion adds nothing, and if every conversion returns null the result
                // is null.
                if (dataRuleFilter == null) {
                    dataRuleFilter = noCodeFilter;
                    continue;
                }
                dataRuleFilter = dataRuleFilter.or(noCodeFilter);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return dataRuleFilter;
    }
    
    /**
     * 获得角色数据规则ID
     *
     * @param customRoleMap 待过滤的角色信息
     * @return 数据规则ID
     */
    private List<Long> getDataRulesIds(Map<String, Role> customRoleMap) {
        // Collects the rule-set ids linked to the given roles. A role without a link adds nothing.
        List<Long> dataRulesIds = new ArrayList<>(customRoleMap.size());
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{roleFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getDataRuleFilter" + ".perm_roledatarules", "perm_roledatarules", "datarules", filters, "");
        try {
            for (Row row : dataSet) {
                dataRulesIds.add(row.getLong("datarules"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return dataRulesIds;
    }
    
    /**
     * Returns, for each permission item, the fields the user may not see on this entity in this
     * app. An empty map means no field is hidden.
     */
    @Override
    public Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber) {
        log.info("getNoPermProperties参数：【userId】{}【appId】{}【entityNumber】{}", userId, appId, entityNumber);
        
        // 算法逻辑：某个权限项只要有一个角色没有无权字段，则该权限项没有无权字段；否则取各角色无权字段的交集。
        
        if (userId == 0L || StringUtils.isBlank(appId) || StringUtils.isBlank(entityNumber)) {
            return new HashMap<>(0);
        }
        
        // 1.查询是否有全部权限
        Map<String, Role> customRoleMap = new HashMap<>();
        // OWN use counts as full access here, because ownUseTypeAsAll is true, so such roles hide
        // no fields.
        boolean all = rolePermFilter(userId, appId, customRoleMap, null, true);
        if (all) {
            return new HashMap<>(0);
        }
        if (customRoleMap.isEmpty()) {
            return new HashMap<>(0);
        }
        
        // 2.权限项：角色：无权字段
        Map<String, Map<String, Set<String>>> permItemRolePropertiesMap = new HashMap<>(customRoleMap.size());
        
        // 3.获取字段权限。若没有字段权限，或者有角色没有字段权限，则没有无权字段。
        Map<String, Set<String>> fieldPermRoleMap = getFieldPermIds(customRoleMap, permItemRolePropertiesMap);
        // getFieldPermIds removes every role that has a field permission link from customRoleMap.
        // Any role left over has no field restrictions, and by the rule above that means no hidden
        // fields at all.
        if (fieldPermRoleMap.isEmpty() || !customRoleMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // 4.查询字段权限数据，封装角色的无权字段。
        QFilter idFilter = new QFilter("id", "in", fieldPermRoleMap.keySet());
        QFilter appFilter = new QFilter("fieldrule.bizapp", "=", appId);
        QFilter entityFilter = new QFilter("fieldrule.entitytype", "=", entityNumber);
        QFilter rowConditionFilter = new QFilter("fieldrule.rowcondition", "=", "10");
        QFilter[] filters = new QFilter[]{idFilter, appFilter, entityFilter, rowConditionFilter};
        String selectFields = "id,fieldrule.permitem permitem,fieldrule.fieldname fieldname,"
                + "fieldrule.entitytype entity,fieldrule.rowcondition rowcondition";
        
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getNoPermProperties.perm_fieldperm", "perm_fieldperm", selectFields, filters, "");
        // 标记是否不存在字段权限记录
        Set<String> properties;
        Map<String, Set<String>> rolePropertiesMap;
        String permItemId;
        // If no matching row is found for any role, nothing is hidden. Otherwise each role's set
        // for an item is filled from its rows. A role with no rows for an item keeps the empty set
        // made by getFieldPermIds, which later empties the intersection.
        boolean notExistsFieldPermRecord = true;
        try {
            for (Row row : dataSet) {
                String id = row.getString("id");
                Set<String> roleIds = fieldPermRoleMap.get(id);
                if (roleIds == null) {
                    continue;
                }
                permItemId = row.getString("permitem");
                rolePropertiesMap = permItemRolePropertiesMap.get(permItemId);
                if (rolePropertiesMap == null) {
                    continue;
                }
                String property = row.getString("fieldname");
                for (String roleId : roleIds) {
                    properties = rolePropertiesMap.get(roleId);
                    if (properties != null) {
                        properties.add(property);
                        notExistsFieldPermRecord = false;
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        
        // 5.根据角色范围进行组合
        return notExistsFieldPermRecord ? new HashMap<>(0) : getNoPermProperties(permItemRolePropertiesMap);
    }
    
    /**
     * 根据角色范围进行组合，若某个权限项下，某个角色没有无权字段，则该权限项没有无权字段，否则取所有角色下无权字段的交集。
     *
     * @param permItemRolePropertiesMap 所有角色下的权限项对应的无权字段
     * @return 实际权限项对应的无权字段
     */
    private Map<String, Set<String>> getNoPermProperties(Map<String, Map<String, Set<String>>> permItemRolePropertiesMap) {
        // Per item, takes the intersection across roles. For example, role A hides {x, y} and role
        // B hides {y, z}, giving {y}. If role C hides nothing, its empty set empties the
        // intersection and the item is left out. retainAll changes the first role's set in place,
        // and that same set object becomes the result value.
        Map<String, Set<String>> noPermPropertyMap = new HashMap<>(PermItemEnum.values().length);
        Set<String> properties;
        Map<String, Set<String>> rolePropertiesMap;
        List<String> subPermItemIds;
        Map<String, List<String>> subPermItemMap = PermItemEnum.getSubPermItemMap();
        for (Map.Entry<String, Map<String, Set<String>>> permItemEntry : permItemRolePropertiesMap.entrySet()) {
            properties = null;
            // 拿到无权字段数据
            rolePropertiesMap = permItemEntry.getValue();
            // 取交集
            for (Map.Entry<String, Set<String>> ruleEntry : rolePropertiesMap.entrySet()) {
                // The first role's set starts the intersection. Each later set narrows it, and the
                // loop stops once the intersection is empty.
                if (properties == null) {
                    properties = ruleEntry.getValue();
                    continue;
                }
                properties.retainAll(ruleEntry.getValue());
                // 交集已为空，无需继续
                if (properties.isEmpty()) {
                    break;
                }
            }
            // 若没有无权字段，则跳过。
            if (CollectionUtils.isEmpty(properties)) {
                continue;
            }
            String permItemId = permItemEntry.getKey();
            noPermPropertyMap.put(permItemId, properties);
            // 子权限项使用相同的无权字段
            subPermItemIds = subPermItemMap.get(permItemId);
            // A kept item also passes the same set object to its sub-items from getSubPermItemMap,
            // replacing any value those sub-items already had.
            if (CollectionUtils.isEmpty(subPermItemIds)) {
                continue;
            }
            for (String subPermItemId : subPermItemIds) {
                noPermPropertyMap.put(subPermItemId, properties);
            }
        }
        return noPermPropertyMap;
    }
    
    /**
     * 获取角色对应的字段权限ID
     *
     * @param customRoleMap             控制的角色，执行后只剩没有字段权限的角色
     * @param rolePermItemPropertiesMap 初始化封装：权限项：角色：无权字段
     * @return 字段权限ID：角色ID
     */
    private Map<String, Set<String>> getFieldPermIds(Map<String, Role> customRoleMap,
                                                     Map<String, Map<String, Set<String>>> rolePermItemPropertiesMap) {
        String roleId;
        Map<String, Set<String>> fieldPermRoleMap = new HashMap<>();
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{roleFilter};
        // Reads one row per role link. Several roles can share one field permission id, so the ids
        // are grouped into sets of roles.
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getFieldPermIds" + ".perm_rolefieldperm", "perm_rolefieldperm", "role,fieldperm", filters, "");
        Map<String, Set<String>> rolePropertiesMap;
        try {
            for (Row row : dataSet) {
                roleId = row.getString("role");
                // For each row the role is removed from customRoleMap, and an empty hidden-field
                // set is put for that role under every PermItemEnum item. Every role with a link
                // is then present under every item.
                String fieldPermId = row.getString("fieldperm");
                // 存储存在字段权限的角色信息
                fieldPermRoleMap.computeIfAbsent(fieldPermId, v -> new HashSet<>()).add(roleId);
                // 过滤角色，剩余没有字段权限的角色。
                customRoleMap.remove(roleId);
                // 初始化角色字段权限中数据。
                for (PermItemEnum permItemEnum : PermItemEnum.values()) {
                    rolePropertiesMap = rolePermItemPropertiesMap.computeIfAbsent(permItemEnum.getId(), v -> new HashMap<>(customRoleMap.size()));
                    rolePropertiesMap.put(roleId, new HashSet<>());
                }
                
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return fieldPermRoleMap;
    }
    
    @Override
    public Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds) {
        // Uses every enabled role of the user across all apps. The result maps app id to entity
        // number to item ids, and an app mapped to an empty map means all of its entities are
        // allowed.
        List<Role> roleList = getRoleByUserId(userId);
        if (CollectionUtils.isEmpty(roleList)) {
            return new HashMap<>(0);
        }
        
        // 封装应用实体权限结构：应用：实体：权限项
        int roleCount = roleList.size();
        Map<String, Map<String, Set<String>>> appEntityPermItemMap = new HashMap<>(roleCount);
        // 需要查询实体权限的应用：角色
        Map<String, List<String>> appRoleMap = new HashMap<>(roleCount);
        for (Role role : roleList) {
            // A full role marks its app with an empty map, and that marker wins. A restricted role
            // seen after it is skipped and removes its app from appRoleMap. A restricted role seen
            // before it stays in appRoleMap, but rows for that app are skipped below by
            // hasAllEntityPerm.
            if (AppManageTypeEnum.ALL != role.getAppManageType() && AppUseTypeEnum.ALL != role.getAppUseType()) {
                // 应用已拥有所有表单权限，则无需收集角色
                if (hasAllEntityPerm(role.getAppId(), appEntityPermItemMap)) {
                    appRoleMap.remove(role.getAppId());
                    continue;
                }
                // 收集应用和角色，角色是为了获取详细的实体权限项信息
                appRoleMap.computeIfAbsent(role.getAppId(), v -> new ArrayList<>(roleCount)).add(role.getId());
            } else {
                // 应用管理权为所有应用或应用使用权为所有系统表单：空的实体权限表示所有权限
                appEntityPermItemMap.put(role.getAppId(), new HashMap<>(0));
            }
        }
        if (appRoleMap.isEmpty()) {
            return appEntityPermItemMap;
        }
        // 查询角色的功能权限，获取应用的授权实体权限项数据。
        List<String> authorizedRoleIds = new ArrayList<>(roleCount);
        for (Map.Entry<String, List<String>> entry : appRoleMap.entrySet()) {
            authorizedRoleIds.addAll(entry.getValue());
        }
        if (authorizedRoleIds.isEmpty()) {
            return appEntityPermItemMap;
        }
        // Queries the function entries of all collected restricted roles in one filter.
        QFilter roleFilter = new QFilter("roleperm.droleid", "in", authorizedRoleIds);
        
        // 若入参有权限项，则进行过滤
        if (!CollectionUtils.isEmpty(permItemIds)) {
            // An optional item filter keeps only entries for the requested items. Apps with full
            // access still appear with their empty map.
            roleFilter = roleFilter.and(new QFilter("roleperm.permitem", "in", permItemIds));
        }
        
        QFilter[] filters = new QFilter[]{roleFilter};
        String selectFields = "roleperm.bizapp bizapp,roleperm.entity entity,roleperm.permitem permitem";
        DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.getAuthorizedAppEntityNumbers", "perm_roleperm", selectFields, filters, "");
        Map<String, Set<String>> entityPermItemMap;
        String appId;
        try {
            for (Row row : dataSet) {
                // 应用下有所有表单权限，则无需处理
                appId = row.getString("bizapp");
                if (hasAllEntityPerm(appId, appEntityPermItemMap)) {
                    continue;
                }
                String entityNumber = row.getString("entity");
                String permItemId = row.getString("permitem");
                entityPermItemMap = appEntityPermItemMap.computeIfAbsent(appId, v -> new HashMap<>());
                entityPermItemMap.computeIfAbsent(entityNumber, v -> new HashSet<>()).add(permItemId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return appEntityPermItemMap;
    }
    
    /**
     * 应用是否拥有所有系统表单的权限
     *
     * @param appId              应用 ID
     * @param appEntityNumberMap 之前构建的应用实体权限
     * @return boolean true：拥有所有系统表单的权限。
     *             false：没有所有系统表单的权限。
     */
    private boolean hasAllEntityPerm(String appId, Map<String, Map<String, Set<String>>> appEntityNumberMap) {
        // True only for an app present with an empty map, which is the marker set for full roles.
        // An app that is absent returns false.
        Map<String, Set<String>> entityPermItemMap = appEntityNumberMap.get(appId);
        if (entityPermItemMap != null && entityPermItemMap.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks the entity's own app plus every app the entity was applied to. Per item, a true from
     * any app is kept; otherwise the latest app's value is used.
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> pPermItems) {
        log.info("checkMultiPermItemInfos参数：【userId】{}【entityNumber】{}【permItems】{}", userId, entityNumber, pPermItems);
        
        if (userId == 0L || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }
        
        // 该实体所在的应用，和所有申请了该实体的其他应用均应判断
        Set<String> allCheckPermAppIds = new HashSet<>(8);
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        allCheckPermAppIds.add(originalAppId);
        List<String> entityNumbers = new ArrayList<>(1);
        entityNumbers.add(entityNumber);
        Map<String, Set<String>> appliedEntityPerm = getAppliedEntityPerm(entityNumbers);
        // 与该实体编码关联的应用ID
        for (Map.Entry<String, Set<String>> entry : appliedEntityPerm.entrySet()) {
            allCheckPermAppIds.addAll(entry.getValue());
        }
        // For example, with items {view, edit}, view granted in app A and edit in app B: after A,
        // view is true and edit is false; after B, both are true and the loop stops.
        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        Map<String, Boolean> appPermItemMap;
        for (String appId : allCheckPermAppIds) {
            appPermItemMap = checkMultiPermItemInfos(userId, appId, entityNumber, pPermItems);
            // isAllPermItemAuthorized looks only at items not already granted, so it stays true
            // once this app grants every remaining item, and the loop ends early.
            boolean isAllPermItemAuthorized = true;
            // 已有权限的权限项不再覆盖，其余以本应用的校验结果为准
            for (Map.Entry<String, Boolean> entry : appPermItemMap.entrySet()) {
                Boolean hasPermission = permItemMap.get(entry.getKey());
                if (hasPermission != null && hasPermission) {
                    continue;
                }
                hasPermission = entry.getValue();
                permItemMap.put(entry.getKey(), hasPermission);
                if (!hasPermission) {
                    isAllPermItemAuthorized = false;
                }
            }
            // 若都有权限，则无需继续校验其他应用。
            if (isAllPermItemAuthorized) {
                break;
            }
        }
        return permItemMap;
    }
    
    /**
     * Items not defined in PermItemEnum are reported as granted. No-code items start as false and
     * become true only when getPermItems returns them. A blank app id leaves every no-code item
     * false.
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber,
                                                        Set<String> pPermItems) {
        log.info("checkMultiPermItemInfos参数：【userId】{}【appId】{}【entityNumber】{}【permItems】{}", userId, appId, entityNumber, pPermItems);
        if (userId == 0L || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }
        // 结果集
        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        // The set of no-code item ids decides which requested items need the role check.
        Set<String> ids = PermItemEnum.getIds();
        boolean hasNoCodePermItem = false;
        for (String permItem : pPermItems) {
            // 无代码的权限项需要进一步校验
            if (ids.contains(permItem)) {
                hasNoCodePermItem = true;
                permItemMap.put(permItem, Boolean.FALSE);
            } else {
                // 非无代码的权限项视为有权
                permItemMap.put(permItem, Boolean.TRUE);
            }
        }
        // getPermItems is called only when at least one no-code item was requested and an app id
        // is present.
        if (hasNoCodePermItem && !StringUtils.isBlank(appId)) {
            // 权限过滤
            Set<String> permItemSet = getPermItems(userId, appId, entityNumber);
            if (CollectionUtils.isEmpty(permItemSet)) {
                return permItemMap;
            }
            
            for (Map.Entry<String, Boolean> entry : permItemMap.entrySet()) {
                String permItem = entry.getKey();
                // Set.remove returns true when the item was present, and autoboxing carries that
                // result. Each granted item is removed from the set as it is matched.
                Boolean hasPermission = permItemSet.remove(permItem);
                if (hasPermission) {
                    permItemMap.put(permItem, Boolean.TRUE);
                }
            }
            return permItemMap;
        }
        return permItemMap;
    }
    
    /**
     * Maps each given primary key to TRUE, so every record passes. An empty list gives an empty
     * map.
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return new HashMap<>(0);
        }
        // The map is sized to the key count, and a repeated key keeps a single entry.
        Map<Object, Boolean> pkPermissionMap = new HashMap<>(pkIds.size());
        for (Object pk : pkIds) {
            pkPermissionMap.put(pk, Boolean.TRUE);
        }
        return pkPermissionMap;
    }
}
