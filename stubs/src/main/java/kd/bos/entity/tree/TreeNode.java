/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.tree;

public class TreeNode {

    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
