/*
 * Checks two things in ConstantsHelper. It maps control-mode codes to their texts, and it fills
 * arguments into its formatted messages and into a tree root node.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;

class ConstantsHelperTest {

    @Test
    void controlModeGivesItsText() {
        // Code "10" is expected to give the forbid-view text and "20" the forbid-edit text. Any
        // other code, null included, gives an empty string rather than throwing.
        assertEquals(ConstantsHelper.getForbidView(), ConstantsHelper.getControlModelDesc("10"));
        assertEquals(ConstantsHelper.getForbidEdit(), ConstantsHelper.getControlModelDesc("20"));
        assertEquals("", ConstantsHelper.getControlModelDesc("30"));
        assertEquals("", ConstantsHelper.getControlModelDesc(null));
    }

    @Test
    void formattedTextsCarryTheirArguments() {
        assertEquals("部门用户", ConstantsHelper.getOrgUser("部门"));
        assertEquals("请先保存“字段”页签下的数据再切换页签。", ConstantsHelper.getSaveBeforeSwitchTab("字段"));
        assertEquals("没有配置“组织”信息，会造成分配了该业务角色的用户没有“组织”维度权限，确认保存吗？", ConstantsHelper.getPleaseConfigDim("组织"));
        // The root node is expected to take the fixed id "-1" and take its text from the argument.
        TreeNode root = ConstantsHelper.getTreeRootNode(true, "全部");
        assertEquals("-1", root.getId());
        assertEquals("全部", root.getText());
    }
}
