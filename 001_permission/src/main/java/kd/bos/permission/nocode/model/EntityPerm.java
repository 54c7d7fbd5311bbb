/*
 * Groups one form's grants inside a role: permission items keyed by item id, each with its own
 * hidden fields, and one data rule. Both are fixed instances filled in place through their
 * getters.
 */
package kd.bos.permission.nocode.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单权限：权限项和数据规则
 */
public class EntityPerm {
    
    private final String entityId;
    
    private final String entityNumber;
    
    /**
     * 权限项ID：权限项
     */
    private final Map<String, PermItem> permItemMap = new LinkedHashMap<>();
    
    /**
     * 数据规则，默认为全部数据
     */
    private final DataRule dataRule = new DataRule();
    
    public EntityPerm(String entityId, String entityNumber) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
    }
    
    public String getEntityId() {
        return entityId;
    }
    
    public String getEntityNumber() {
        return entityNumber;
    }
    
    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }
    
    public DataRule getDataRule() {
        return dataRule;
    }
}
