/*
 * Tree node for the project tree, carrying a display name, a type code and a few per-node
 * settings. The type constants separate the root (0), projects (10), folders (20, 21) and leaf
 * entries (30, 31). The profile, described-value and batch constructors set the matching type, and
 * for leaves they forbid children. toString returns the name, so a JTree shows it as the label,
 * and the sibling helpers step to neighbouring nodes of the same class.
 */
package norbero.project;

import norbero.client.DescribedValue;
import norbero.client.Profile;
import norbero.client.SimpleDescribedValue;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * 测试菜单中的树节点，可以是测试目录、项目、测试分组、测试组
 */
public class ProjectNode extends DefaultMutableTreeNode {
    
    public static final int TYPE_ROOT = 0;  //根节点
    
    public static final int TYPE_PROJECT = 10;  //项目/测试目录
    
    public static final int TYPE_TESTCASE_FOLDER = 20;    //测试案例文件夹
    
    public static final int TYPE_BATCH_FOLDER = 21;     //测试案例批文件夹
    
    public static final int TYPE_TESTCASE = 30;  //测试案例
    
    public static final int TYPE_BATCH = 31;  //测试案例批
    
    //测试选项的显示名称
    private String name = "";
    
    //测试分组的描述信息　|　测试目录的解释（名称）
    private String description = "";
    
    private String comment = "";
    
    //服务器端口号
    private int port = 23;
    
    /**
     * True only for test-case nodes built from a value whose label is non-empty.
     */
    private boolean hasSource = false;
    
    //node类型
    private int type = TYPE_ROOT;
    
    private boolean enabled = true;
    
    public ProjectNode(String name) {
        this.name = name;
        this.type = TYPE_ROOT;
    }
    
    public ProjectNode(String name, int type) {
        this.name = name;
        this.type = type;
    }
    
    /**
     * Project nodes keep the profile's directory in description.
     */
    public ProjectNode(Profile profile) {
        this.name = profile.getName();
        this.description = profile.getDirectory();
        this.type = TYPE_PROJECT;
    }
    
    public ProjectNode(DescribedValue describedValue) {
        this.name = describedValue.getValue();
        this.type = TYPE_TESTCASE;
        // A non-empty label marks the test case as having a source.
        if (describedValue.getLabel() != null && describedValue.getLabel().length() != 0)
            hasSource = true;
        // Test cases and batches are leaves and never accept children.
        this.setAllowsChildren(false);
    }
    
    public ProjectNode(SimpleDescribedValue batch) {
        this.name = batch.getValue();
        this.type = TYPE_BATCH;
        this.setAllowsChildren(false);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public int getType() {
        return type;
    }
    
    public String getDescription() {
        return description;
    }
    
    public boolean hasSource() {
        return hasSource;
    }
    
    public ProjectNode getPreviousProjectNode() {
        TreeNode parent = this.getParent();
        // Returns null at the root, under a parent of another class, at the first child, or when
        // the neighbour is of another class.
        if (parent == null || !(parent instanceof ProjectNode))
            return null;
        
        TreeNode sibling = ((ProjectNode)this.getParent()).getChildBefore(this);
        if (sibling == null || !(sibling instanceof ProjectNode))
            return null;
        else
            return (ProjectNode)sibling;
    }
    
    public ProjectNode getNextProjectNode() {
        TreeNode parent = this.getParent();
        if (parent == null || !(parent instanceof ProjectNode))
            return null;
        
        // Mirrors getPreviousProjectNode, returning null at the last child.
        TreeNode sibling = ((ProjectNode)this.getParent()).getChildAfter(this);
        if (sibling == null || !(sibling instanceof ProjectNode))
            return null;
        else
            return (ProjectNode)sibling;
    }
    
    public String getComment() {
        return comment;
    }
    
    public boolean setComment(String comment) {
        // A null, empty or all-blank comment is refused with false and the old comment is kept;
        // any other comment is stored trimmed.
        if (comment == null || comment.length() == 0 || comment.trim().length() == 0)
            return false;
        this.comment = comment.trim();
        return true;
    }
    
    public int getPort() {
        return port;
    }
    
    public boolean setPort(int port) {
        // Any value is accepted, and true is always returned.
        this.port = port;
        return true;
    }
    
    /**
     * A JTree's default renderer uses toString, so the name is what the node displays.
     */
    public String toString() {
        return name;
    }
}
