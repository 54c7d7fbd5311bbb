/*
 * Maps the app use right to the code stored for it and back.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用使用权
 */
public enum AppUseTypeEnum {
    
    /**
     * 可以使用所有系统表单
     */
    ALL("1"),
    /**
     * 可以使用自己录入的表单记录
     */
    OWN("2"),
    /**
     * 按表单授权
     */
    CUSTOM("3");
    
    private final String value;
    
    AppUseTypeEnum(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * A linear scan over the constants; an unknown or null code returns null instead of throwing,
     * so callers must handle null.
     */
    public static AppUseTypeEnum of(String value) {
        for (AppUseTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
