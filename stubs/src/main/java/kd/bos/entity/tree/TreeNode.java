/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.tree;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isParent;

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isParent() {
        return isParent;
    }
}
