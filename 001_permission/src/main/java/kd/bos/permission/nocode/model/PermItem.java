/*
 * One permission item id with the fields hidden under it; the set is created once, filled in place
 * through its getter, keeps insertion order and ignores duplicates.
 */
package kd.bos.permission.nocode.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 权限项及其无权字段
 */
public class PermItem {
    
    private final String id;
    
    private final Set<String> noPermProperties = new LinkedHashSet<>();
    
    public PermItem(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
    
    public Set<String> getNoPermProperties() {
        return noPermProperties;
    }
}
