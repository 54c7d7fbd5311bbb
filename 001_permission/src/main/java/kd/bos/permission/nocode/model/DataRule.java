/*
 * Holds one data rule of a form permission: its stored id, whether it covers all data or a custom
 * rule, and the custom rule text. parseNoCodeRule and toNoCodeRuleField convert between this
 * object and its stored JSON text under the keys type and rule, and toDataRule builds a fresh
 * instance from that text.
 */
package kd.bos.permission.nocode.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 无代码数据规则；存储为 {"type": 类型值, "rule": 无代码规则}
 */
public class DataRule {
    
    /**
     * Stays 0 until the rule is stored; the service save writes the new id back into the caller's
     * model.
     */
    private long id;
    
    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    
    /**
     * 自定义规则，由无代码运行时转换为过滤条件
     */
    private String noCodeRule;
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public DataRuleTypeEnum getType() {
        return type;
    }
    
    public void setType(DataRuleTypeEnum type) {
        this.type = type;
    }
    
    public String getNoCodeRule() {
        return noCodeRule;
    }
    
    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }
    
    /**
     * 解析数据规则中存储的无代码规则字段
     *
     * @param noCodeRuleField 无代码规则字段
     */
    public void parseNoCodeRule(String noCodeRuleField) {
        JSONObject json = JSONObject.parseObject(noCodeRuleField);
        // An unrecognised type code leaves type null here rather than failing.
        type = DataRuleTypeEnum.of(json.getString("type"));
        noCodeRule = json.getString("rule");
    }
    
    /**
     * 转换为数据规则中存储的无代码规则字段
     *
     * @return 无代码规则字段
     */
    public String toNoCodeRuleField() {
        JSONObject json = new JSONObject(2);
        // A null type throws NullPointerException at this point, so the type must be set before
        // conversion.
        json.put("type", type.getValue());
        json.put("rule", noCodeRule);
        return json.toJSONString();
    }
    
    public static DataRule toDataRule(String noCodeRuleField) {
        DataRule dataRule = new DataRule();
        dataRule.parseNoCodeRule(noCodeRuleField);
        return dataRule;
    }
}
