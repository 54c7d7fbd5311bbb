/*
 * Extends Role with the org and user ids the role is granted to and the form permissions keyed by
 * form number. All three collections are created once, keep insertion order, and are filled in
 * place through their getters.
 */
package kd.bos.permission.nocode.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 无代码角色权限：角色、授权范围和表单权限
 */
public class RolePerm extends Role {
    
    private final Set<Long> assignOrgIds = new LinkedHashSet<>();
    
    private final Set<Long> assignUserIds = new LinkedHashSet<>();
    
    /**
     * 表单编码：表单权限
     */
    private final Map<String, EntityPerm> entityNumberPermMap = new LinkedHashMap<>();
    
    public Set<Long> getAssignOrgIds() {
        return assignOrgIds;
    }
    
    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }
    
    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }
}
