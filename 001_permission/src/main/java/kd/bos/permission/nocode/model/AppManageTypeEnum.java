/*
 * Maps the app management right to the code stored for it and back.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用管理权
 */
public enum AppManageTypeEnum {
    
    /**
     * 可以管理应用
     */
    ALL("1"),
    /**
     * 没有应用管理权
     */
    NONE("0");
    
    private final String value;
    
    AppManageTypeEnum(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * A linear scan over the constants; an unknown or null code returns null instead of throwing.
     */
    public static AppManageTypeEnum of(String value) {
        for (AppManageTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
