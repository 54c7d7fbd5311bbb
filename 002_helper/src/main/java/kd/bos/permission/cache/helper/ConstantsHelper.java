/*
 * Supplies the display texts used by the permission screens. Each static getter looks up one
 * resource entry by its own key under the shared SYSTEM_TYPE, passing the Chinese literal as the
 * first argument, and returns the result. A few getters insert a caller-given name into the
 * looked-up text. getControlModelDesc maps a control-mode code onto one of two of these texts, and
 * getTreeRootNode builds a tree root node. The class holds no state besides the constant, so its
 * methods can be called in any order.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

/**
 * 字符串因子帮助类
 */
public class ConstantsHelper {
    /**
     * Third argument of every lookup in this class; together with each key, such as
     * ConstantsHelper_0, it identifies the resource entry, so changing it moves every string at
     * once.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Each getter runs the lookup on every call and keeps nothing, so the text returned is
     * whatever the resource layer gives at that moment.
     */
    public static String getYesDesc() {
        return ResManager.loadKDString("是", "ConstantsHelper_0", SYSTEM_TYPE);
    }

    public static String getNoDesc() {
        return ResManager.loadKDString("否", "ConstantsHelper_1", SYSTEM_TYPE);
    }

    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_2", SYSTEM_TYPE);
    }

    public static String getHasRightDesc() {
        return ResManager.loadKDString("有权", "ConstantsHelper_3", SYSTEM_TYPE);
    }

    public static String getNoRightDesc() {
        return ResManager.loadKDString("无权", "ConstantsHelper_4", SYSTEM_TYPE);
    }

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_5", SYSTEM_TYPE);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_6", SYSTEM_TYPE);
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_7", SYSTEM_TYPE);
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_8", SYSTEM_TYPE);
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_9", SYSTEM_TYPE);
    }

    public static String getInclude() {
        return ResManager.loadKDString("包含", "ConstantsHelper_10", SYSTEM_TYPE);
    }

    public static String getNotInclude() {
        return ResManager.loadKDString("不包含", "ConstantsHelper_11", SYSTEM_TYPE);
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_12", SYSTEM_TYPE);
    }

    /**
     * Keys are not in method order: ConstantsHelper_59 sits between _12 and _13, and _0 to _59 are
     * all taken. A new string must take an unused key, since two getters sharing a key would share
     * one entry.
     */
    public static String getAssignObj() {
        return ResManager.loadKDString("授权对象", "ConstantsHelper_59", SYSTEM_TYPE);
    }

    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "ConstantsHelper_13", SYSTEM_TYPE);
    }

    public static String getFps() {
        return ResManager.loadKDString("字段方案", "ConstantsHelper_14", SYSTEM_TYPE);
    }

    public static String getFpsSensitive() {
        return ResManager.loadKDString("敏感字段方案", "ConstantsHelper_15", SYSTEM_TYPE);
    }

    public static String getDataRule() {
        return ResManager.loadKDString("方案", "ConstantsHelper_16", SYSTEM_TYPE);
    }

    public static String getUseScopeRange() {
        return ResManager.loadKDString("公开范围", "ConstantsHelper_17", SYSTEM_TYPE);
    }

    public static String getCommonRole() {
        return ResManager.loadKDString("通用角色", "ConstantsHelper_18", SYSTEM_TYPE);
    }

    public static String getBusiRole() {
        return ResManager.loadKDString("业务角色", "ConstantsHelper_19", SYSTEM_TYPE);
    }

    public static String getBcPerm() {
        return ResManager.loadKDString("补充权限", "ConstantsHelper_20", SYSTEM_TYPE);
    }

    public static String getForbidPerm() {
        return ResManager.loadKDString("禁用权限", "ConstantsHelper_21", SYSTEM_TYPE);
    }

    public static String getOrgRange() {
        return ResManager.loadKDString("组织范围", "ConstantsHelper_22", SYSTEM_TYPE);
    }

    /**
     * The pattern is formatted after loading, so the dimension name lands where %s sits. For
     * dimTypeName "组织" the default text becomes "组织用户", and a null name becomes the word null
     * followed by the suffix.
     */
    public static String getOrgUser(String dimTypeName) {
        return String.format(ResManager.loadKDString("%s用户", "ConstantsHelper_23", SYSTEM_TYPE), dimTypeName);
    }

    /**
     * Built the same way as getOrgUser but with the user-group suffix, so "组织" gives "组织用户组".
     */
    public static String getDimUsrGrp(String dimTypeName) {
        return String.format(ResManager.loadKDString("%s用户组", "ConstantsHelper_24", SYSTEM_TYPE), dimTypeName);
    }

    public static String getUser() {
        return ResManager.loadKDString("用户", "ConstantsHelper_25", SYSTEM_TYPE);
    }

    public static String getOrg() {
        return ResManager.loadKDString("组织", "ConstantsHelper_26", SYSTEM_TYPE);
    }

    public static String getCopyCommonRole() {
        return ResManager.loadKDString("复制已分配通用角色", "ConstantsHelper_27", SYSTEM_TYPE);
    }

    public static String getCopyBusiRole() {
        return ResManager.loadKDString("复制已分配业务角色", "ConstantsHelper_28", SYSTEM_TYPE);
    }

    public static String getCopyForbidPerm() {
        return ResManager.loadKDString("复制禁用权限", "ConstantsHelper_29", SYSTEM_TYPE);
    }

    public static String getCopyDirectPerm() {
        return ResManager.loadKDString("复制直接授权权限", "ConstantsHelper_30", SYSTEM_TYPE);
    }

    public static String getBusiUnitRange() {
        return ResManager.loadKDString("业务单元管辖范围", "ConstantsHelper_31", SYSTEM_TYPE);
    }

    public static String getGoverOrgRange() {
        return ResManager.loadKDString("行政组织管辖范围", "ConstantsHelper_32", SYSTEM_TYPE);
    }

    public static String getGoverOrgRangeAddUser() {
        return ResManager.loadKDString("行政组织管辖范围外用户", "ConstantsHelper_33", SYSTEM_TYPE);
    }

    public static String getAppRange() {
        return ResManager.loadKDString("应用管辖范围", "ConstantsHelper_34", SYSTEM_TYPE);
    }

    public static String getForbidView() {
        return ResManager.loadKDString("禁止查看", "ConstantsHelper_35", SYSTEM_TYPE);
    }

    public static String getForbidEdit() {
        return ResManager.loadKDString("禁止编辑", "ConstantsHelper_36", SYSTEM_TYPE);
    }

    public static String getDirector() {
        return ResManager.loadKDString("指定主管", "ConstantsHelper_37", SYSTEM_TYPE);
    }

    public static String getExUsr() {
        return ResManager.loadKDString("例外用户", "ConstantsHelper_38", SYSTEM_TYPE);
    }

    public static String getExUsrGrp() {
        return ResManager.loadKDString("例外用户组", "ConstantsHelper_39", SYSTEM_TYPE);
    }

    public static String getExRole() {
        return ResManager.loadKDString("例外通用角色", "ConstantsHelper_40", SYSTEM_TYPE);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_41", SYSTEM_TYPE);
    }

    public static String getSaveAndAdd() {
        return ResManager.loadKDString("保存并新增", "ConstantsHelper_42", SYSTEM_TYPE);
    }

    public static String getClearPerm() {
        return ResManager.loadKDString("清除权限", "ConstantsHelper_43", SYSTEM_TYPE);
    }

    public static String getFz() {
        return ResManager.loadKDString("分组", "ConstantsHelper_44", SYSTEM_TYPE);
    }

    public static String getPartOk() {
        return ResManager.loadKDString("本次操作部分失败，为了确保操作期望结果，可再次执行本操作或联系管理员。", "ConstantsHelper_45", SYSTEM_TYPE);
    }

    public static String getSyncByGroup() {
        return ResManager.loadKDString("手动同步", "ConstantsHelper_46", SYSTEM_TYPE);
    }

    public static String getUserGroupUserRelate() {
        return ResManager.loadKDString("用户组-用户关系", "ConstantsHelper_47", SYSTEM_TYPE);
    }

    public static String getUserGroupBusiRoleRelate() {
        return ResManager.loadKDString("用户组-业务角色关系", "ConstantsHelper_48", SYSTEM_TYPE);
    }

    public static String getNameIsEmpty() {
        return ResManager.loadKDString("（名称为空）", "ConstantsHelper_49", SYSTEM_TYPE);
    }


    /**
     * @desc 取得控制力描述
     */
    public static String getControlModelDesc(String controlMode) {
        // The empty check must come first because a switch on a null String throws
        // NullPointerException; null and "" both return an empty string here.
        if (StringUtils.isEmpty(controlMode)) {
            return "";
        }
        // Codes are compared as exact strings: "10" gives the forbid-view text and "20" the
        // forbid-edit text. Any other value, such as "30" or " 10", falls to the default and
        // yields an empty string, so callers cannot tell an unknown code from an empty one.
        switch (controlMode) {
            case "10":
                return getForbidView();
            case "20":
                return getForbidEdit();
            default:
                return "";
        }
    }

    public static String getSaveBeforeSwitchTab(String ctrlTypeName) {
        // Unlike getOrgUser, this method does not pass the tab name through String.format; it
        // hands the name to loadKDString as a trailing argument.
        return ResManager.loadKDString("请先保存“%s”页签下的数据再切换页签。", "ConstantsHelper_50", SYSTEM_TYPE, ctrlTypeName);
    }

    public static String getConfigureAuthDataRange() {
        return ResManager.loadKDString("请配置“授权数据范围”。", "ConstantsHelper_51", SYSTEM_TYPE);
    }
    
    public static String getPermFormDesc() {
        return ResManager.loadKDString("权限表单", "ConstantsHelper_52", SYSTEM_TYPE);
    }

    public static String getWeiDesc() {
        return ResManager.loadKDString("为", "ConstantsHelper_53", SYSTEM_TYPE);
    }

    public static String getPleaseConfigDim(String ctrlTypeName) {
        // Both positional slots %1$s and %2$s receive the same ctrlTypeName, so a translation may
        // use either slot or both in any order. For a name X, the default message shows X twice.
        return String.format(ResManager.loadKDString("没有配置“%1$s”信息，会造成分配了该业务角色的用户没有“%2$s”维度权限，确认保存吗？", "ConstantsHelper_54", SYSTEM_TYPE), ctrlTypeName, ctrlTypeName);
    }

    public static String getKeepSave() {
        return ResManager.loadKDString("仍然保存", "ConstantsHelper_55", SYSTEM_TYPE);
    }

    public static String getResetPsswConfirmMsg() {
        return ResManager.loadKDString("用户重置密码是恢复为出厂密码。确认执行？", "ConstantsHelper_56", SYSTEM_TYPE);
    }
    
    public static String getAllDesc() {
        return ResManager.loadKDString("全部", "ConstantsHelper_57", SYSTEM_TYPE);
    }
    
    public static String getAllreadyAssignDesc() {
        return ResManager.loadKDString("已分配", "ConstantsHelper_58", SYSTEM_TYPE);
    }
    
    /**
     * 获取树根节点
     */
    public static TreeNode getTreeRootNode(boolean isParent, String text) {
    	// Each call builds a new node whose first two constructor arguments are fixed to "" and
    	// "-1". Only the display text and the isParent flag come from the caller, so all roots
    	// made here share those two values.
    	return new TreeNode("", "-1", text, isParent);
    }

}
