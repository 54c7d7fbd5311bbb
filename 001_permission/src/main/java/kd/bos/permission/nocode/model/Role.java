/*
 * Describes a no-code role and, by extending PermResult, also carries the outcome of the service
 * call that saved, loaded or deleted it, so callers check isSuccess and getMessages on the role
 * itself. The tests show getRole returning an unsuccessful role, not null, for an id that does not
 * exist.
 */
package kd.bos.permission.nocode.model;

/**
 * 无代码角色
 */
public class Role extends PermResult {
    
    /**
     * Null until saveRole assigns it; the caller's object holds the id after the save.
     */
    private String id;
    
    private String name;
    
    /**
     * 应用ID（角色的业务域）
     */
    private String appId;
    
    private boolean system;
    
    /**
     * Position among an app's roles; updateRoleSort rewrites it as 1, 2, 3 in the order of the
     * given ids.
     */
    private int sortCode;
    
    private String description;
    
    /**
     * A new role gets no app management right unless one is set.
     */
    private AppManageTypeEnum appManageType = AppManageTypeEnum.NONE;
    
    /**
     * A new role defaults to per-form use, so it grants nothing beyond the forms it lists.
     */
    private AppUseTypeEnum appUseType = AppUseTypeEnum.CUSTOM;
    
    /**
     * False by default here; a role read back after its first save is enabled.
     */
    private boolean enable;
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getAppId() {
        return appId;
    }
    
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
    public boolean isSystem() {
        return system;
    }
    
    public void setSystem(boolean system) {
        this.system = system;
    }
    
    public int getSortCode() {
        return sortCode;
    }
    
    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public AppManageTypeEnum getAppManageType() {
        return appManageType;
    }
    
    public void setAppManageType(AppManageTypeEnum appManageType) {
        this.appManageType = appManageType;
    }
    
    public AppUseTypeEnum getAppUseType() {
        return appUseType;
    }
    
    public void setAppUseType(AppUseTypeEnum appUseType) {
        this.appUseType = appUseType;
    }
    
    public boolean isEnable() {
        return enable;
    }
    
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
