/*
 * Maps the data rule type to the code stored for it and back.
 */
package kd.bos.permission.nocode.model;

/**
 * 数据规则类型
 */
public enum DataRuleTypeEnum {
    
    /**
     * 全部数据
     */
    ALL("1"),
    /**
     * 自定义规则
     */
    CUSTOM("2");
    
    private final String value;
    
    DataRuleTypeEnum(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * A linear scan over the constants; an unknown or null code returns null rather than throwing.
     */
    public static DataRuleTypeEnum of(String value) {
        for (DataRuleTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
