/*
 * Lists the fixed no-code permission items and derives two lookups from them: the full id set and
 * the map from each parent item to its child items. The service tests show the hidden fields of
 * view reappearing under export and print, its children.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 无代码权限项
 */
public enum PermItemEnum {
    
    VIEW("nocode_view", null),
    ADD("nocode_add", null),
    EDIT("nocode_edit", null),
    DELETE("nocode_delete", null),
    IMPORT("nocode_import", "nocode_add"),
    EXPORT("nocode_export", "nocode_view"),
    PRINT("nocode_print", "nocode_view");
    
    private final String id;
    
    /**
     * 父权限项ID，子权限项与父权限项使用相同的无权字段
     */
    private final String parentId;
    
    PermItemEnum(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * 所有权限项ID，每次返回新的集合
     *
     * @return 权限项ID
     */
    public static Set<String> getIds() {
        // Builds a new set on each call, so callers may change it without affecting later calls.
        Set<String> ids = new HashSet<>(values().length);
        for (PermItemEnum item : values()) {
            ids.add(item.id);
        }
        return ids;
    }
    
    /**
     * 父权限项ID：子权限项ID
     *
     * @return 子权限项
     */
    public static Map<String, List<String>> getSubPermItemMap() {
        // Walks the constants in declaration order, giving nocode_add mapped to [nocode_import]
        // and nocode_view mapped to [nocode_export, nocode_print]; items without a parent are
        // never keys, so view, add, edit and delete have no entry as children.
        Map<String, List<String>> subPermItemMap = new HashMap<>(4);
        for (PermItemEnum item : values()) {
            if (item.parentId != null) {
                subPermItemMap.computeIfAbsent(item.parentId, v -> new ArrayList<>(2)).add(item.id);
            }
        }
        return subPermItemMap;
    }
}
