/*
 * Shows the registered test projects as a Swing tree under a single root, where each project node
 * is kept with exactly two folder children, testcases at index 0 and batches at index 1, each
 * holding its items in name order. Public operations create, copy, rename and remove projects,
 * testcases and batches by changing the tree model, the project registry in dataStore and the
 * project's files on disk, then selecting a new or neighbouring node. Selecting any node at or
 * below a project opens that project's session on the owning MainPanel and sends a LabelEvent to
 * the registered PageListeners. The inline editor and the renderer pick icons and status text by
 * node type, and a committed edit goes through applyRename. dataStore is only created inside
 * loadProject, so loadProject has to run before any method that reads the registry.
 */
package norbero.ui;

import norbero.Main;
import norbero.casedit.TestCaseEditor;
import norbero.client.Config;
import norbero.client.DescribedValue;
import norbero.client.Profile;
import norbero.client.SimpleDescribedValue;
import norbero.event.BaseEvent;
import norbero.event.LabelEvent;
import norbero.event.PageListener;
import norbero.event.TextPairEvent;
import norbero.grid.FontUtil;
import norbero.grid.IdGenerator;
import norbero.util.uuid.UuidFactory;
import norbero.project2.Project;
import norbero.project2.ProjectRegistry;
import norbero.project2.batch.TestBatch;
import norbero.testcase.TestCase2;
import norbero.protocol.PacketHandler;
import norbero.project.MessageBox;
import norbero.project.ProjectNode;
import norbero.project.TreeExpandGuard;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves as the tree's own selection listener, and as a PacketHandler whose handle method only
 * passes events on to the PageListeners.
 */
public class ProjectTreePanel extends JPanel implements TreeSelectionListener, PacketHandler {
  /**
   * Receives updateTabTitle, clearOutputs and openSession calls as projects are loaded, removed or
   * selected.
   */
  private MainPanel owner;
  private JScrollPane scrollPane;
  private JTree tree;

  private ProjectNode rootNode;
  private DefaultTreeModel treeModel;

  /**
   * Registry of project profiles keyed by project name; null until loadProject runs past the
   * autoConnect check.
   */
  private ProjectRegistry dataStore;

  /**
   * Set from loadIcons; when false, the renderer and editor leave the default Swing icons in
   * place.
   */
  private boolean iconsLoaded = false;
  /**
   * In each icon pair, index 0 is used for an enabled node and index 1 for a disabled one, picked
   * with isEnabled().
   */
  private ImageIcon[] projectIcons = new ImageIcon[2];
  private ImageIcon[] selectedProjectIcons = new ImageIcon[2];
  private ImageIcon[] folderIcons = new ImageIcon[2];
  private ImageIcon[] testcaseIcons = new ImageIcon[2];
  private ImageIcon[] referTestcaseIcons = new ImageIcon[2];
  private ImageIcon[] batchIcons = new ImageIcon[2];
  private ImageIcon errorIcon;

  /**
   * Holds the most recently constructed panel, which getInstance returns.
   */
  private static ProjectTreePanel instance = null;

  /**
   * PageListener set; addListener and notifyListeners both lock on the set itself.
   */
  protected Set listeners = new HashSet();

  /**
   * Testcase last opened by a double-click in the inline editor; a second double-click on the same
   * node is ignored, and a cancelled save prompt restores it.
   */
  private ProjectNode lastEditedNode = null;

  public ProjectTreePanel(MainPanel owner, PageListener listener) {
    super(new GridLayout(1, 0));

    this.owner = owner;
    instance = this;

    // Icons are loaded before the tree and its renderer are built, so the first paint already
    // knows whether custom icons exist.
    iconsLoaded = loadIcons();

    rootNode = new ProjectNode("所有项目");
    treeModel = new DefaultTreeModel(rootNode);

    // The anonymous JTree only overrides createToolTip so that tooltips use the shared default
    // font.
    tree = new JTree(treeModel) {
      public JToolTip createToolTip() {
        JToolTip tip = new JToolTip();
        tip.setFont(FontUtil.DEFAULT_FONT);
        return tip;
      }
    };
    // JTree does not show per-cell tooltips unless it is registered with the ToolTipManager; the
    // renderer's setToolTipText relies on this.
    ToolTipManager.sharedInstance().registerComponent(tree);

    TreeNodeRenderer renderer = new TreeNodeRenderer();
    tree.setCellRenderer(renderer);
    // The editor is given the same renderer so the editing cell keeps the icon and offset the
    // rendered cell had.
    tree.setCellEditor(new TreeNodeEditor(this, tree, renderer));
    tree.setEditable(true);
    // Single selection keeps every getSelected method working from one TreePath.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    TreeMouseAdapter mouseListener = new TreeMouseAdapter();
    tree.addMouseListener(mouseListener);
    tree.setFont(FontUtil.DEFAULT_FONT);

    tree.addTreeWillExpandListener(new TreeExpandGuard(this));

    tree.addTreeSelectionListener(this);

    scrollPane = new JScrollPane(tree);
    add(scrollPane);

    this.addListener(listener);
  }

  /**
   * Returns the panel built last, or null before any panel exists.
   */
  public synchronized static ProjectTreePanel getInstance() {
    return instance;
  }

  /**
   * Loads the profile configuration first. In autoConnect mode it returns at once, leaving
   * dataStore unset and the tree empty. Otherwise it fills the tree from the registry and selects
   * the root. Every path returns true.
   */
  public boolean loadProject() {
    Config.loadProfile();

    if (Main.autoConnect) {
      return true;
    }

    dataStore = new ProjectRegistry();

    // A failed first load is taken to mean no registry file yet: an empty one is written and
    // loaded once more, and the second result is not checked.
    if (!dataStore.load()) {
      ProjectRegistry.createEmptyFile();
      dataStore.load();
    }

    // The registry is given this panel so it can add each stored project to the tree.
    dataStore.exportProjects(this);

    // Selecting the root yields a one-element path, so valueChanged opens no session here.
    selectNode(rootNode);
    owner.updateTabTitle();

    return true;
  }

  public void expandRoot() {
    expandNode(rootNode);
  }

  /**
   * Rebuilds both folders of a named project from its project file. Returns false if no such node
   * exists or the file fails to load.
   */
  public boolean openProject(String pname) {
    ProjectNode node = findProject(pname);

    if (node == null) {
      return false;
    }

    Project proj = new Project(node.getDescription(), node.getName());

    if (!proj.load()) {
      return false;
    }

    // Guarantees the two folder children before the code below reads index 0 and index 1.
    ensureTestcaseFolder(node);

    ProjectNode child = (ProjectNode) node.getChildAt(0);
    if (child == null) {
      return false;
    }

    // Existing testcase nodes are cleared first so reopening a project does not add them twice;
    // the batch folder is cleared the same way below.
    removeChildren(child);

    for (int i = 0; i < proj.getTestcaseCount(); i++) {
      insertTestcaseSorted(node, new ProjectNode(proj.getTestcase(i)));
    }

    removeChildren((ProjectNode) node.getChildAt(1));

    for (int i = 0; i < proj.getTestbatchCount(); i++) {
      insertBatchSorted(node, new ProjectNode(proj.getTestbatch(i)));
    }

    return true;
  }

  /**
   * Adds a project directory that already exists. The project file is loaded without checking the
   * result, and the profile uses the name read from it. The node goes into the tree first, and the
   * registry is updated and saved only if insertNode accepted it, so an already-open name is
   * neither registered nor saved.
   */
  public void addFolder(String dir, String name) {
    Project proj = new Project(dir, name);

    proj.load();

    Profile prof = new Profile(proj.getName(), proj.getProjectDir());

    ProjectNode node = new ProjectNode(prof);
    // The node's comment field carries the server host, which the renderer shows in the project
    // tooltip.
    node.setComment(proj.getHost());
    node.setPort(proj.getPort());

    if (insertNode(node)) {
      dataStore.addProject(prof);
      dataStore.save();
      selectNode(node);
    }
  }

  /**
   * Removes the project that contains the current selection, from both the tree and the registry;
   * the project's files are left on disk. Does nothing if nothing at project depth or below is
   * selected.
   */
  public void removeSelected() {
    ProjectNode node = getSelectedProject();
    if (node == null) {
      return;
    }

    Profile prof = dataStore.findProject(node.getName());
    // The owner clears the project's outputs before its node leaves the tree.
    owner.clearOutputs(prof.getName());

    treeModel.removeNodeFromParent(node);

    dataStore.removeProject(node.getName());
    dataStore.save();
  }

  /**
   * Both checks always allow the move or copy, whatever names are passed.
   */
  public boolean canMove(String srcName, String desName) {
    return true;
  }

  public boolean canCopy(String srcName, String desName) {
    return true;
  }

  /**
   * Empties the view only; the registry and project files keep their contents.
   */
  public void clearTree() {
    rootNode.removeAllChildren();
    treeModel.reload();
  }

  /**
   * Creates the project subfolders, saves the new project file, registers and saves its profile,
   * then adds and selects its node. Returns false only when the subfolders cannot be created.
   */
  public boolean createProject(String name, String directory, String host, int port) {
    Project proj = new Project(name, UuidFactory.newUuid(1), directory, host, port);

    if (!proj.createSubfolders()) {
      return false;
    }

    proj.save();
    Profile prof = new Profile(proj.getName(), proj.getProjectDir());

    dataStore.addProject(prof);
    dataStore.save();

    ProjectNode node = new ProjectNode(prof);
    node.setComment(host);
    node.setPort(port);

    insertNode(node);
    selectNode(node);

    return true;
  }

  /**
   * Finds the sorted position with a linear scan over the root's children and inserts there. For
   * children "alpha" and "delta" and a new node "beta", "alpha" sorts before it so pos becomes 1,
   * and "delta" sorts after it, which stops the scan, giving index 1. An exact, case-sensitive
   * name match shows a message and returns false without inserting.
   */
  public boolean insertNode(ProjectNode node) {
    // A new project node gets both folders before it becomes visible.
    ensureTestcaseFolder(node);

    int pos = 0;

    for (int i = 0; i < rootNode.getChildCount(); i++) {
      ProjectNode child = (ProjectNode) rootNode.getChildAt(i);

      if (child.getName().compareTo(node.getName()) == 0) {
        MessageBox.showMessage(AppContext.getMainFrame(), "此项目已经打开！");
        return false;
      }

      if (child.getName().compareTo(node.getName()) > 0) {
        break;
      } else {
        pos++;
      }
    }

    treeModel.insertNodeInto(node, rootNode, pos);

    return true;
  }

  /**
   * Moves the selection to a sibling or the root before removing the node, so the selection never
   * points at a detached node. The registry entry is then removed and saved, and initWorkspace is
   * called on a Project rebuilt from the old directory.
   */
  public void removeProject(String name) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return;
    }

    ProjectNode neighbor = findNeighbor(node);

    if (neighbor != null) {
      selectNode(neighbor);
    }

    // The directory is read before the node is detached, because it is needed after removal.
    String dir = node.getDescription();

    treeModel.removeNodeFromParent(node);
    dataStore.removeProject(name);
    dataStore.save();

    Project prj = new Project(dir, node.getName());

    prj.initWorkspace();
  }

  /**
   * The project node's description holds its directory; an unknown name gives an empty string.
   */
  public String getProjectPath(String name) {
    ProjectNode node = findProject(name);

    if (node != null) {
      return node.getDescription();
    }

    return "";
  }

  /**
   * Selects a neighbour, removes the testcase node, drops the entry from the project file and
   * deletes the testcase's files. The project file and files are handled even when the tree had no
   * matching node.
   */
  public void removeTestcase(String name, String testcaseName) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return;
    }

    String oldPath = node.getDescription();
    ProjectNode tcn = findTestcase(node, testcaseName);
    ProjectNode neighbor = findNeighbor(tcn);

    if (neighbor != null) {
      selectNode(neighbor);
    }

    if (tcn != null) {
      treeModel.removeNodeFromParent(tcn);
    }

    Project proj = new Project(oldPath, node.getName());
    proj.load();
    proj.removeTestcase(testcaseName);
    proj.save();

    TestCase2 testcase = new TestCase2(oldPath, testcaseName);
    testcase.deleteFiles();
  }

  /**
   * Saves the testcase file, adds it to the project file, then inserts and selects its node. A
   * non-empty comment becomes both the testcase's refer value and the list entry's label. A
   * failure at any step returns false and keeps what earlier steps already wrote.
   */
  public boolean createTestcase(String name, String newName, String comment) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    UuidFactory.newUuid(1);

    TestCase2 testcase = new TestCase2(node.getDescription(), newName);

    if ((comment != null) && (comment.length() != 0)) {
      testcase.setRefer(comment);
    }

    if (!testcase.save()) {
      return false;
    }

    DescribedValue nameValue = new DescribedValue(newName);

    if ((comment != null) && (comment.length() != 0)) {
      nameValue.setLabel(comment);
    }

    Project proj = new Project(node.getDescription(), node.getName());

    if (!proj.load()) {
      return false;
    }

    proj.addTestcase(nameValue);
    if (!proj.save()) {
      return false;
    }

    ProjectNode newNode = new ProjectNode(nameValue);

    insertTestcaseSorted(node, newNode);
    selectNode(newNode);

    return true;
  }

  /**
   * Puts the testcase after every sibling whose name is equal or smaller. With children "a" and
   * "c", inserting "b" gives index 1, and inserting another "a" also gives index 1, after the
   * existing "a".
   */
  private void insertTestcaseSorted(ProjectNode node, ProjectNode testcaseNode) {
    ensureTestcaseFolder(node);

    ProjectNode tcf = (ProjectNode) node.getChildAt(0);
    int pos = 0;

    while (pos < tcf.getChildCount()) {
      ProjectNode tc = (ProjectNode) tcf.getChildAt(pos);

      if (tc.getName().compareTo(testcaseNode.getName()) > 0) {
        break;
      }

      pos++;
    }

    treeModel.insertNodeInto(testcaseNode, tcf, pos);
  }

  /**
   * Copies a testcase from project name to project newName; testcaseNode is the destination
   * project node. With desTestcase null, the target name is derived from the source testcase's
   * name and made unique within the destination.
   */
  public boolean copyTestcase(String name, String testcase, String newName, String desTestcase) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    ProjectNode testcaseNode = findProject(newName);

    if (testcaseNode == null) {
      return false;
    }

    TestCase2 source = new TestCase2(node.getDescription(), testcase);

    if (!source.load()) {
      return false;
    }

    UuidFactory.newUuid(1);

    if (desTestcase == null) {
      desTestcase = uniqueTestcaseName(newName, source.getName());
    }
 
    // The copy lives in the destination project's directory; it is saved before the destination
    // project file lists it.
    TestCase2 copy = new TestCase2(testcaseNode.getDescription(), desTestcase);

    if (!copy.copyFrom(source)) {
      return false;
    }

    if (!copy.save()) {
      return false;
    }

    DescribedValue desValue = new DescribedValue(copy.getName());

    Project proj = new Project(testcaseNode.getDescription(), testcaseNode.getName());

    if (!proj.load()) {
      return false;
    }

    proj.addTestcase(desValue);
    if (!proj.save()) {
      return false;
    }

    ProjectNode newNode = new ProjectNode(desValue);

    insertTestcaseSorted(testcaseNode, newNode);
    selectNode(newNode);

    return true;
  }

  /**
   * Copies a batch between projects in the same order as copyTestcase: load the source, choose a
   * free name, save the copy under a new uuid, list it in the destination project file, then
   * insert and select its node.
   */
  public boolean copyBatch(String name, String testcase, String newName, String desTestcase) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    ProjectNode testcaseNode = findProject(newName);

    if (testcaseNode == null) {
      return false;
    }

    TestBatch batch = new TestBatch(node.getDescription(), testcase);

    if (!batch.load()) {
      return false;
    }

    String uuid = UuidFactory.newUuid(1);

    if (desTestcase == null) {
      desTestcase = uniqueBatchName(newName, batch.getBatchName());
    }

    TestBatch newBatch = new TestBatch(testcaseNode.getDescription(), desTestcase, uuid);

    if (!newBatch.copyFrom(batch)) {
      return false;
    }

    if (!newBatch.save()) {
      return false;
    }

    SimpleDescribedValue desValue = new SimpleDescribedValue(newBatch.getBatchName());

    Project proj = new Project(testcaseNode.getDescription(), testcaseNode.getName());

    if (!proj.load()) {
      return false;
    }

    proj.addTestbatch(desValue);
    if (!proj.save()) {
      return false;
    }

    ProjectNode newNode = new ProjectNode(desValue);

    insertBatchSorted(testcaseNode, newNode);
    selectNode(newNode);

    return true;
  }

  /**
   * Saves an empty batch file under the given name, lists it in the project file, then inserts and
   * selects its node; returns false at the first failing step.
   */
  public boolean createBatch(String name, String batchName) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    TestBatch batch = new TestBatch(node.getDescription(), batchName);

    if (!batch.save()) {
      return false;
    }

    SimpleDescribedValue batchValue = new SimpleDescribedValue(batchName);

    Project proj = new Project(node.getDescription(), node.getName());

    if (!proj.load()) {
      return false;
    }

    proj.addTestbatch(batchValue);
    if (!proj.save()) {
      return false;
    }

    ProjectNode newNode = new ProjectNode(batchValue);

    insertBatchSorted(node, newNode);
    selectNode(newNode);

    return true;
  }

  /**
   * Inserts into the batch folder in sorted order like insertBatchSorted, but does not rebuild the
   * folders, so the project node must already have its two children. Always returns true.
   */
  public boolean insertChildNode(ProjectNode node, ProjectNode testcaseNode) {
    ProjectNode tcf = (ProjectNode) node.getChildAt(1);
    int pos = 0;

    while (pos < tcf.getChildCount()) {
      ProjectNode tc = (ProjectNode) tcf.getChildAt(pos);

      if (tc.getName().compareTo(testcaseNode.getName()) > 0) {
        break;
      }

      pos++;
    }

    treeModel.insertNodeInto(testcaseNode, tcf, pos);

    return true;
  }

  /**
   * Same ordering rule as insertTestcaseSorted, applied to the batch folder at index 1.
   */
  private void insertBatchSorted(ProjectNode node, ProjectNode testcaseNode) {
    ensureTestcaseFolder(node);

    ProjectNode tcf = (ProjectNode) node.getChildAt(1);
    int pos = 0;

    while (pos < tcf.getChildCount()) {
      ProjectNode tc = (ProjectNode) tcf.getChildAt(pos);

      if (tc.getName().compareTo(testcaseNode.getName()) > 0) {
        break;
      }

      pos++;
    }

    treeModel.insertNodeInto(testcaseNode, tcf, pos);
  }

  /**
   * Mirrors removeTestcase for batches: select a neighbour, remove the node, update the project
   * file, delete the batch file.
   */
  public void removeBatch(String name, String batchName) {
    ProjectNode node = findProject(name);

    if (node == null) {
      return;
    }

    String oldPath = node.getDescription();
    ProjectNode tcn = findBatch(node, batchName);
    ProjectNode neighbor = findNeighbor(tcn);

    if (neighbor != null) {
      selectNode(neighbor);
    }

    if (tcn != null) {
      treeModel.removeNodeFromParent(tcn);
    }

    Project proj = new Project(oldPath, node.getName());
    proj.load();
    proj.removeTestbatch(batchName);
    proj.save();

    TestBatch batch = new TestBatch(oldPath, batchName);
    batch.deleteFile();
  }

  /**
   * A testcase name is free only if IdGenerator accepts it, the project exists with exactly two
   * folders, and no testcase in folder 0 has the same text ignoring case. An unknown project
   * therefore reports the name as taken.
   */
  public boolean isNameAvailable(String name, String value) {

    if (!IdGenerator.isValidName(value)) {
      return false;
    }

    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    if (node.getChildCount() != 2) {
      return false;
    }

    ProjectNode tcf = (ProjectNode) node.getChildAt(0);

    if (tcf == null) {
      return false;
    }

    int count = tcf.getChildCount();

    for (int i = 0; i < count; i++) {
      if (value.equalsIgnoreCase(tcf.getChildAt(i).toString())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the value itself when free; otherwise it asks an IdGenerator seeded with the value for
   * candidates until isNameAvailable accepts one.
   */
  private String uniqueTestcaseName(String name, String value) {
    if (isNameAvailable(name, value)) {
      return value;
    }

    IdGenerator gen = new IdGenerator(value, 1);
    String rv;

    do {
      rv = gen.next();
    } while (!isNameAvailable(name, rv));

    return rv;
  }
  
  /**
   * Batch version of uniqueTestcaseName, checked against the batch folder.
   */
  private String uniqueBatchName(String name, String value) {
    if (isBatchNameAvailable(name, value)) {
      return value;
    }

    IdGenerator gen = new IdGenerator(value, 1);
    String rv;

    do {
      rv =gen.next();
    } while (!isBatchNameAvailable(name, rv));

    return rv;
  }

  /**
   * Same rules as isNameAvailable, applied to the batch folder at index 1.
   */
  public boolean isBatchNameAvailable(String name, String value) {
    if (!IdGenerator.isValidName(value)) {
      return false;
    }

    ProjectNode node = findProject(name);

    if (node == null) {
      return false;
    }

    if (2 != node.getChildCount()) {
      return false;
    }

    ProjectNode bf = (ProjectNode) node.getChildAt(1);

    if (bf == null) {
      return false;
    }

    int count = bf.getChildCount();

    for (int i = 0; i < count; i++) {
      if (value.equalsIgnoreCase(bf.getChildAt(i).toString())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks validity, then looks for a project with the same name ignoring case. insertNode and
   * findProject compare case-sensitively, so this is the stricter check.
   */
  public boolean isProjectNameAvailable(String name) {
    if (!IdGenerator.isValidName(name)) {
      return false;
    }

    int count = rootNode.getChildCount();

    for (int i = 0; i < count; i++) {
      if (name.equalsIgnoreCase(rootNode.getChildAt(i).toString())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the last node on the selection path, or null when nothing is selected.
   */
  public ProjectNode getSelectedNode() {
    TreePath path = tree.getSelectionPath();
    if (path == null) {
      return null;
    }

    return (ProjectNode) path.getPathComponent(path.getPathCount() - 1);
  }

  /**
   * Returns the selected node's type constant, or -1 when nothing is selected.
   */
  public int getSelectedLevel() {
    TreePath path = tree.getSelectionPath();
    if (path == null) {
      return -1;
    }

    ProjectNode node = (ProjectNode) path.getPathComponent(path.getPathCount() - 1);
    return node.getType();
  }

  /**
   * Index 0 of any path is the root, so index 1 is the project that owns whatever is selected at
   * depth 2 or deeper.
   */
  public ProjectNode getSelectedProject() {
    TreePath path = tree.getSelectionPath();

    if ((path == null) || (2 > path.getPathCount())) {
      return null;
    }

    return (ProjectNode) path.getPathComponent(1);
  }

  public String getSelectedProjectName() {
    TreePath path = tree.getSelectionPath();

    if ((path == null) || (2 > path.getPathCount())) {
      return null;
    }

    return ((ProjectNode) path.getPathComponent(1)).getName();
  }

  /**
   * Null unless a testcase node, at depth 4, is selected.
   */
  public String getSelectedTestcaseName() {
    ProjectNode node = getSelectedTestcaseNode();
    if (node == null) {
      return null;
    }

    return node.getName();
  }

  public String getSelectedTestcaseNameAlias() {
    return getSelectedTestcaseName();
  }

  public String getSelectedBatchName() {
    ProjectNode node = getSelectedBatchNode();
    if (node == null) {
      return null;
    }

    return node.getName();
  }

  /**
   * Any child count other than two clears the node and rebuilds both folders, so a node with one
   * stray child loses it. A new project node with no children ends up with the testcase folder at
   * 0 and the batch folder at 1.
   */
  private void ensureTestcaseFolder(DefaultMutableTreeNode node) {
    if (2 != node.getChildCount()) {
      removeChildren(node);
      ProjectNode folder = new ProjectNode("测试案例", ProjectNode.TYPE_TESTCASE_FOLDER);
      treeModel.insertNodeInto(folder, node, 0);
      treeModel.insertNodeInto(new ProjectNode("测试案例批", ProjectNode.TYPE_BATCH_FOLDER), node, 1);
    }
  }

  /**
   * Children are always removed from index 0 through the model, so views are notified of each
   * removal; a null node is ignored.
   */
  private void removeChildren(DefaultMutableTreeNode node) {
    if (node == null) {
      return;
    }

    while (node.getChildCount() > 0) {
      treeModel.removeNodeFromParent((MutableTreeNode) node.getChildAt(0));
    }
  }

  public int getProjectCount() {
    return rootNode.getChildCount();
  }

  /**
   * The old name is read before updateSelectedNode renames the node, because the registry entry
   * and project file are still stored under it. The records are updated only if the node update
   * succeeded.
   */
  public boolean updateProject(String name, String host, int port) {
    String from = getSelectedProjectName(); // 改名前的项目名，登记表和项目文件仍用它
    if (updateSelectedNode(name, host, port)) {
      return updateProjectRecord(from, name, host, port);
    }

    return false;
  }

  /**
   * Exact, case-sensitive match on the root's children; returns null when none matches.
   */
  public ProjectNode findProject(String name) {
    int count = rootNode.getChildCount();
    ProjectNode result = null;

    for (int i = 0; i < count; i++) {
      if (name.compareTo(((ProjectNode) rootNode.getChildAt(i)).getName()) == 0) {
        result = (ProjectNode) rootNode.getChildAt(i);
        break;
      }
    }

    return result;
  }

  /**
   * Returns null unless the project has its two folders and child 0 really is the testcase folder.
   * Names match ignoring case here, while findBatch compares them exactly.
   */
  public ProjectNode findTestcase(ProjectNode node, String testcase) {
    if (node.getChildCount() != 2) {
      return null;
    }

    ProjectNode tcf = (ProjectNode) node.getChildAt(0);

    if (tcf.getType() != ProjectNode.TYPE_TESTCASE_FOLDER) {
      return null;
    }

    int count = tcf.getChildCount();
    ProjectNode result = null;

    for (int i = 0; i < count; i++) {
      if (testcase.equalsIgnoreCase(((ProjectNode) tcf.getChildAt(i)).getName())) {
        result = (ProjectNode) tcf.getChildAt(i);
        break;
      }
    }

    return result;
  }

  public ProjectNode findBatch(ProjectNode node, String batchName) {
    if (node.getChildCount() != 2) {
      return null;
    }

    ProjectNode tcf = (ProjectNode) node.getChildAt(1);

    if (tcf.getType() != ProjectNode.TYPE_BATCH_FOLDER) {
      return null;
    }

    int count = tcf.getChildCount();
    ProjectNode result = null;

    for (int i = 0; i < count; i++) {
      if (batchName.compareTo(((ProjectNode) tcf.getChildAt(i)).getName()) == 0) {
        result = (ProjectNode) tcf.getChildAt(i);
        break;
      }
    }

    return result;
  }

  /**
   * Any selection at depth 2 or deeper opens the owning project's session and sends a LabelEvent
   * with the project name; selecting the root or clearing the selection does nothing.
   */
  public void valueChanged(TreeSelectionEvent evt) {
    TreePath path = tree.getSelectionPath();

    if ((path == null) || (path.getPathCount() < 2)) {
      return;
    }
    ProjectNode projectNode = (ProjectNode) path.getPathComponent(1);
    owner.openSession(projectNode.getName());
    handle(new LabelEvent(this, projectNode.getName()));

    ((ProjectNode) path.getLastPathComponent()).getType();
  }

  private void expandNode(DefaultMutableTreeNode node) {
    tree.expandPath(new TreePath(node.getPath()));
  }

  /**
   * For a project, testcase or batch, tries the next node, then the previous one, then the parent
   * unless the node is the root. Any other type gives null, and callers then leave the selection
   * alone.
   */
  private ProjectNode findNeighbor(ProjectNode node) {
    ProjectNode result = null;

    if (node == null) {
      return null;
    }

    if ((node.getType() == ProjectNode.TYPE_PROJECT) || (node.getType() == ProjectNode.TYPE_TESTCASE) || (node.getType() == ProjectNode.TYPE_BATCH)) {
      result = node.getNextProjectNode();
      if (result != null) {
        return result;
      }

      result = node.getPreviousProjectNode();
      if (result != null) {
        return result;
      }

      result = getParentIfNotRoot(node);
      if (result != null) {
        return result;
      }
    }

    return result;
  }

  private ProjectNode getParentIfNotRoot(ProjectNode node) {
    ProjectNode result = null;

    if (node.getType() != ProjectNode.TYPE_ROOT) {
      result = (ProjectNode) node.getParent();
    }

    return result;
  }

  /**
   * A testcase sits at depth 4: root, project, folder, testcase. The type check tells it apart
   * from a batch at the same depth.
   */
  private ProjectNode getSelectedTestcaseNode() {
    TreePath path = tree.getSelectionPath();


    if ((path == null) || (4 > path.getPathCount())) {
      return null;
    }

    ProjectNode result = (ProjectNode) path.getPathComponent(3);

    if (ProjectNode.TYPE_TESTCASE != result.getType()) {
      return null;
    }

    return result;
  }

  private ProjectNode getSelectedBatchNode() {
    TreePath path = tree.getSelectionPath();


    if ((path == null) || (4 > path.getPathCount())) {
      return null;
    }

    ProjectNode result = (ProjectNode) path.getPathComponent(3);

    if (ProjectNode.TYPE_BATCH != result.getType()) {
      return null;
    }

    return result;
  }

  /**
   * Does nothing for an empty name or one equal to the selected node's name. Otherwise it selects
   * the first node found depth-first from the root, which can be a project or an item sharing that
   * name; a miss gives null, which selectNode ignores.
   */
  public void selectNodeByName(String name) {
    if ((name == null) || (name.length() == 0)) {
      return;
    }

    ProjectNode selected = getSelectedNode();
    ProjectNode node;

    if ((selected != null) && (name.compareTo(selected.getName()) == 0)) {
      return;
    } else {
      node = findNodeByName(rootNode, name);
    }

    selectNode(node);
  }

  /**
   * Selects and scrolls to the node. Selecting fires valueChanged, so a node under a project also
   * opens that project's session.
   */
  private void selectNode(DefaultMutableTreeNode node) {
    if ((tree == null) || (node == null)) {
      return;
    }

    TreePath path = new TreePath(node.getPath());

    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  /**
   * Pre-order search with exact name comparison; a parent is matched before any of its children.
   */
  private ProjectNode findNodeByName(ProjectNode node, String name) {
    if (node == null) {
      return null;
    }

    if (name.compareTo(node.getName()) == 0) {
      return node;
    } else {
      for (int i = 0; i < node.getChildCount(); i++) {
        ProjectNode target = findNodeByName((ProjectNode) node.getChildAt(i), name);

        if (target != null) {
          return target;
        }
      }
    }

    return null;
  }

  /**
   * A double-click selects the clicked node. A right-click on a testcase selects it and opens the
   * spreadsheet menu at the pointer.
   */
  class TreeMouseAdapter extends MouseAdapter {
    private ExcelMenu excelMenu = new ExcelMenu(ProjectTreePanel.this);

    public void mousePressed(MouseEvent evt) {
      int row = tree.getRowForLocation(evt.getX(), evt.getY());

      TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());

      // Row -1 means the click missed every row; returning here also means path is never used
      // while it is null.
      if (row == -1) {
        return;
      }

      if (evt.getClickCount() == 2) {
        handleDoubleClick(row, path);
      }

      if (evt.getButton() == MouseEvent.BUTTON3 && ((ProjectNode) path.getLastPathComponent()).getType() == ProjectNode.TYPE_TESTCASE) {
        selectNode((DefaultMutableTreeNode) path.getLastPathComponent());
        excelMenu.show(tree, evt.getX(), evt.getY());
      }
    }

    private void handleDoubleClick(int row, TreePath path) {
      selectNode((DefaultMutableTreeNode) path.getPathComponent(path.getPathCount() - 1));
    }
  }

  /**
   * Inline editor that reports node types on the status bar, runs the unsaved-changes prompt when
   * a testcase is double-clicked, and starts a rename when an edit stops.
   */
  class TreeNodeEditor extends DefaultTreeCellEditor implements CellEditorListener {
    ProjectTreePanel panel;

    public TreeNodeEditor(ProjectTreePanel panel, JTree tree, DefaultTreeCellRenderer renderer) {
      super(tree, renderer);

      addCellEditorListener(this);

      this.panel = panel;
    }


    /**
     * Besides deciding editability, a mouse event shows status text for the clicked node's type
     * and, for a double-clicked testcase, may save or discard editor changes and reload the view.
     * An edit is allowed only when the default editor allows it and the clicked path is a project
     * (depth 2) or an item (depth 4).
     */
    public boolean isCellEditable(EventObject anEvent) {
      boolean isEditable = super.isCellEditable(anEvent);

      if (anEvent instanceof MouseEvent) {
        MouseEvent mouseEvt = (MouseEvent) anEvent;

        TreePath tp = tree.getPathForLocation(mouseEvt.getX(), mouseEvt.getY());
        ProjectNode treeNode = (ProjectNode) tp.getLastPathComponent();

        switch (treeNode.getType()) {
          case ProjectNode.TYPE_PROJECT:
            StatusBar.getInstance().setStatusText("项目" + treeNode.getName());
            break;
          case ProjectNode.TYPE_ROOT:
            StatusBar.getInstance().setStatusText("请选择具体项目");
            break;
          case ProjectNode.TYPE_TESTCASE_FOLDER:
            StatusBar.getInstance().setStatusText("测试案例文件夹，请选择具体的案例");
            break;
          case ProjectNode.TYPE_BATCH_FOLDER:
            StatusBar.getInstance().setStatusText("批测试案例文件夹，请选择具体的案例");
            break;
          case ProjectNode.TYPE_TESTCASE:    // testcase
            if (mouseEvt.getClickCount() == 2) {
              // A repeated double-click on the testcase already open does not start an edit.
              if (treeNode.equals(lastEditedNode)) {
                System.out.println("same");
                return false;
              }

              // The previous node is kept so the cancel branch can restore it.
              ProjectNode edited = lastEditedNode;
              lastEditedNode = treeNode;

              if (TestCaseEditor.getInstance().isModified()) {
                // 1: save, -1: cancel, 0: discard changes
                int ret = AppContext.askSaveChanges("案例已修改，是否保存?");

                System.out.println("ret:" + ret);
                // Every answer to the prompt returns false, so a double-click that triggered the
                // prompt never opens the inline editor.
                if (ret == 1) {
                  TestCaseEditor.getInstance().exportCsv();
                  ScriptArea.getInstance().saveScript();
                  System.out.println("save");
                  AppContext.getMainPanel().reloadView();
                  return false;
                } else if (ret == -1) {
                  System.out.println("cancel select");
                  lastEditedNode = edited;
                  selectNode(lastEditedNode);

                  return false;
                } else if (ret == 0) {
                  lastEditedNode = treeNode;

                  System.out.println("no save");
                  TestCaseEditor.getInstance().clearModified();
                  ScriptArea.getInstance().setModified(false);

                  AppContext.getMainPanel().reloadView();

                  return false;
                }
              } else {
                // With nothing modified, the view reloads and the case tree refreshes, and the
                // event then goes on to the editability checks.
                AppContext.getMainPanel().reloadView();
              }

              CaseTreePanel.getInstance().refreshView();
            }

            StatusBar.getInstance().setStatusText("测试案例" + treeNode.getName());
            break;
            
          case ProjectNode.TYPE_BATCH:    // batch
            StatusBar.getInstance().setStatusText("批测试案例" + treeNode.getName());
            break;

          default:
            StatusBar.getInstance().setStatusText("请选择具体的测试案例");
        }

        int button1Down = InputEvent.BUTTON1_DOWN_MASK;

        if ((mouseEvt.getModifiersEx() & button1Down) != button1Down) {
          String s = getCellEditorValue().toString();
          JTree tree = this.tree;
          ProjectNode selectNode = (ProjectNode) tree.getSelectionPath().getLastPathComponent();
          String procdure = tree.getSelectionPath().toString();
          TreePath dpath = tree.getSelectionPath();
        }
      }

      if (isEditable == false) {
        return false;
      }

      if (anEvent instanceof MouseEvent) {
        MouseEvent m = (MouseEvent) anEvent;

        TreePath path = tree.getPathForLocation(m.getX(), m.getY());

        if (path == null) {
          return false;
        }

        // Root (1) and folder (3) paths are rejected, so folders and the root can never be renamed
        // inline.
        if ((path.getPathCount() != 2) && (path.getPathCount() != 4)) {
          return false;
        }

        return true;
      }

      return false;
    }

    /**
     * Sets editingIcon with the same type and enabled rules as TreeNodeRenderer, so the icon stays
     * the same while a cell is edited.
     */
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
      Component editor = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);

      if (iconsLoaded && (value instanceof ProjectNode)) {
        ProjectNode node = (ProjectNode) value;

        switch (node.getType()) {
          case ProjectNode.TYPE_ROOT:
            editingIcon = projectIcons[(node.isEnabled()) ? 0 : 1];
            StatusBar.getInstance().setStatusText("所有项目");
            break;

          case ProjectNode.TYPE_PROJECT:
            editingIcon = selectedProjectIcons[(node.isEnabled()) ? 0 : 1];
            StatusBar.getInstance().setStatusText("选中项目");
            break;

          case ProjectNode.TYPE_TESTCASE_FOLDER:
            StatusBar.getInstance().setStatusText("测试案例文件夹");
            editingIcon = folderIcons[(node.isEnabled()) ? 0 : 1];
            break;

          case ProjectNode.TYPE_BATCH_FOLDER:
            StatusBar.getInstance().setStatusText("批测试案例文件夹");
            editingIcon = folderIcons[(node.isEnabled()) ? 0 : 1];
            break;

          case ProjectNode.TYPE_TESTCASE:
            if (node.hasSource()) {
              editingIcon = referTestcaseIcons[(node.isEnabled()) ? 0 : 1];
            } else {
              editingIcon = testcaseIcons[(node.isEnabled()) ? 0 : 1];
            }
            StatusBar.getInstance().setStatusText("测试案例");
            break;

          case ProjectNode.TYPE_BATCH:
            editingIcon = batchIcons[(node.isEnabled()) ? 0 : 1];
            StatusBar.getInstance().setStatusText("批测试案例");
            break;

          default:
            editingIcon = errorIcon;
            StatusBar.getInstance().setStatusText("选择错误！");
            break;
        }
      }

      return editor;
    }

    /**
     * lastPath is the path being edited, kept by DefaultTreeCellEditor; only String values are
     * trimmed and passed to applyRename.
     */
    public void editingStopped(ChangeEvent evt) {
      Object obj = getCellEditorValue();
      if (obj instanceof String) {
        System.out.println("editing stoped and string!!");
        applyRename(lastPath, ((String) obj).trim());
      }
      System.out.println("editing stoped!!!!");
    }

    public void editingCanceled(ChangeEvent evt) {
    }
  }

  /**
   * Chooses each node's icon by type and enabled state. Tooltips show counts for the root and
   * folders, and directory, server and port for projects.
   */
  class TreeNodeRenderer extends DefaultTreeCellRenderer {
    public TreeNodeRenderer() {
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

      if (iconsLoaded && (value instanceof ProjectNode)) {
        ProjectNode node = (ProjectNode) value;

        switch (node.getType()) {
          case ProjectNode.TYPE_ROOT:
            setIcon(projectIcons[(node.isEnabled()) ? 0 : 1]);
            setToolTipText("项目数: " + node.getChildCount());
            break;

          case ProjectNode.TYPE_PROJECT:
            setIcon(selectedProjectIcons[(node.isEnabled()) ? 0 : 1]);
            setToolTipText("路径: " + node.getDescription() + " 服务器: " + node.getComment() + " 端口: " + node.getPort());
            break;

          case ProjectNode.TYPE_TESTCASE_FOLDER:
            setIcon(folderIcons[(node.isEnabled()) ? 0 : 1]);
            setToolTipText("测试案例数: " + node.getChildCount());
            break;

          case ProjectNode.TYPE_BATCH_FOLDER:
            setIcon(folderIcons[(node.isEnabled()) ? 0 : 1]);
            setToolTipText("案例批数: " + node.getChildCount());
            break;

          case ProjectNode.TYPE_TESTCASE:
            if (node.hasSource()) {
              setIcon(referTestcaseIcons[(node.isEnabled()) ? 0 : 1]);
            } else {
              setIcon(testcaseIcons[(node.isEnabled()) ? 0 : 1]);
            }
            setToolTipText("");
            break;

          case ProjectNode.TYPE_BATCH:
            setIcon(batchIcons[(node.isEnabled()) ? 0 : 1]);
            setToolTipText("");
            break;

          default:
            setIcon(errorIcon);
            break;
        }
      }

      return this;
    }
  }

  /**
   * Renames the node at the path and its stored records. A project needs isProjectNameAvailable,
   * then renameNode, then updateProjectName. A testcase or batch is checked against its owning
   * project's folder before the node and the files are renamed. Returns false for an unavailable
   * name, a failed rename or any other node type.
   */
  private boolean applyRename(TreePath path, String value) {
    ProjectNode node;
    node = getNodeAtPath(path);

    if (node == null) {
      return false;
    }

    if (node.getType() == ProjectNode.TYPE_PROJECT) { // Project level
      String from = node.getName();

      if (isProjectNameAvailable(value)) {
        if (renameNode(node, value)) {
          updateProjectName(from, value);
          return true;
        } else {
          return false;
        }
      }
    } else if ((node.getType() == ProjectNode.TYPE_TESTCASE) || (node.getType() == ProjectNode.TYPE_BATCH)) { // Testcase or batch level
      TreeNode parent = node;
      int linkUp = 0;

      // Two steps up from a testcase or batch reach its project: item, then folder, then project.
      while (linkUp < 2) {
        parent = parent.getParent();
        if (parent == null) {
          break;
        }
        linkUp++;
      }

      if ((parent == null) || !(parent instanceof ProjectNode)) {
        return false;
      }

      ProjectNode root = (ProjectNode) parent;

      if (node.getType() == ProjectNode.TYPE_TESTCASE) {
        String from = node.getName();

        if (isNameAvailable(root.getName(), value)) {
          if (renameNode(node, value) && renameTestcaseInProject(root.getName(), from, value)) {
            // Listeners receive the old and new testcase names once both the node and the project
            // file are renamed.
            handle(new TextPairEvent(this, from, value));
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else if (node.getType() == ProjectNode.TYPE_BATCH) {
        String from = node.getName();

        if (isBatchNameAvailable(root.getName(), value)) {
          if (renameNode(node, value)) {
            updateTestbatch(root.getName(), from, value);
            return true;
          } else {
            return false;
          }
        }
      }

      return false;
    }

    return false;
  }

  /**
   * Renames the registry profile and saves it, then loads the project file under the old name,
   * sets the new name and saves. The file named after the old name in the project directory is
   * then deleted.
   */
  private boolean updateProjectName(String from, String value) {
    Profile prof = dataStore.findProject(from);
    if (prof == null) {
      return false;
    }

    prof.setName(value);
    dataStore.updateProject(prof);
    dataStore.save();

    Project proj = new Project(prof.getDirectory(), from);

    if (!proj.load()) {
      return false;
    }

    proj.setName(value);
    if (!proj.save()) {
      return false;
    }

    new File(prof.getDirectory() + File.separator + from + ".xml").delete();

    return true;
  }

  /**
   * A null name or host leaves that field unchanged, while the port is always written; the
   * registry is saved only when the name changes.
   */
  private boolean updateProjectRecord(String from, String name, String host, int port) {
    Profile prof = dataStore.findProject(from);
    if (prof == null) {
      return false;
    }

    if (name != null) {
      prof.setName(name);
      dataStore.updateProject(prof);
      dataStore.save();
    }

    Project proj = new Project(prof.getDirectory(), from);

    if (!proj.load()) {
      return false;
    }

    if (name != null) {
      proj.setName(name);
    }

    if (host != null) {
      proj.setHost(host);
    }

    proj.setPort(port);

    if (!proj.save()) {
      return false;
    }

    return true;
  }

  /**
   * Returns the stored testcase value that exactly equals name, or null when none does.
   */
  public String findTestcaseName(Project proj, String name) {
    for (int i = 0; i < proj.getTestcaseCount(); i++) {
      if (proj.getTestcase(i).getValue().compareTo(name) == 0) {
        return proj.getTestcase(i).getValue();
      }
    }

    return null;
  }

  /**
   * Renames the entry in the project file, then the testcase's own files. If the case editor has
   * this testcase open, from the same directory, the editor's copy is renamed and saved together
   * with its CSV and script. Otherwise the testcase is loaded, renamed and saved, and its .bsh and
   * .csv files are renamed. For "login" renamed to "signin", testcases/login.bsh becomes
   * testcases/signin.bsh.
   */
  private boolean renameTestcaseInProject(String projectName, String from, String to) {
    Profile prof = dataStore.findProject(projectName);
    if (prof == null) {
      return false;
    }

    Project proj = new Project(prof.getDirectory(), prof.getName());

    if (!proj.load()) {
      return false;
    }

    DescribedValue value = proj.findTestcase(from);

    if (value == null) {
      return false;
    }

    value.setValue(to);

    if (!proj.save()) {
      return false;
    }

    TestCase2 testcase = TestCaseEditor.getInstance().getTestCase();
    // tcd is the project's testcases directory with a trailing separator, so appending a name and
    // an extension gives a full file path.
    String tcd = prof.getDirectory() + File.separator + "testcases" + File.separator;

    if ((testcase != null) && from.equals(testcase.getName()) && prof.getDirectory().equals(testcase.getDirectory())) {
      testcase.setName(to);

      testcase.save();
      TestCaseEditor.getInstance().exportCsv();
      ScriptArea.getInstance().saveScript();
    } else {
      // 案例未在编辑器中打开：按新名称重写案例，脚本和字段文件改名
      testcase = new TestCase2(prof.getDirectory(), from);
      testcase.load();
      testcase.setName(to);
      testcase.save();
      new File(tcd + from + ".bsh").renameTo(new File(tcd + to + ".bsh"));
      new File(tcd + from + ".csv").renameTo(new File(tcd + to + ".csv"));
    }

    // The .xls file is renamed whichever branch ran above.
    new File(tcd + from + ".xls").renameTo(new File(tcd + to + ".xls"));

    // delete old files

    File td;

    // Any .xml, .bsh or .csv file still under the old name is deleted, so only the new-name files
    // are left.
    td = new File(prof.getDirectory() + File.separator + "testcases" + File.separator + from + ".xml");

    if (td.exists()) {
      td.delete();
    }

    td = new File(prof.getDirectory() + File.separator + "testcases" + File.separator + from + ".bsh");

    if (td.exists()) {
      td.delete();
    }

    td = new File(prof.getDirectory() + File.separator + "testcases" + File.separator + from + ".csv");

    if (td.exists()) {
      td.delete();
    }

    return true;
  }

  /**
   * Sets the description on the project file's testcase entry; an unknown project, a failed load
   * or an unknown testcase ends it without saving.
   */
  public void setTestcaseDescription(String projectName , String testcaseName, String desc) {
    Profile prof = dataStore.findProject(projectName);
    if (prof == null) {
      return;
    }

    Project proj = new Project(prof.getDirectory(), prof.getName());

    if (!proj.load()) {
      return ;
    }

    DescribedValue value = proj.findTestcase(testcaseName);

    if (value == null) {
      return;
    }

    value.setDescription(desc);

    if (!proj.save()) {
      return;
    }
  }

  /**
   * Reads the description straight from the project file; each failure gives an empty string, not
   * null.
   */
  public String getTestcaseDescription(String projectName, String testcaseName) {
    Profile prof = dataStore.findProject(projectName);
    if (prof == null) {
      return "";
    }

    Project proj = new Project(prof.getDirectory(), prof.getName());

    if (!proj.load()) {
      return "";
    }

    DescribedValue value = proj.findTestcase(testcaseName);

    if (value == null) {
      return "";
    }

    return value.getDescription();
  }

  /**
   * Renames the batch entry in the project file, then loads the batch under the old name, renames
   * and saves it, and deletes the file under the old name. Returns false at the first failing
   * step.
   */
  private boolean updateTestbatch(String projectName, String from, String to) {
    Profile prof = dataStore.findProject(projectName);
    if (prof == null) {
      return false;
    }

    Project proj = new Project(prof.getDirectory(), prof.getName());

    if (!proj.load()) {
      return false;
    }

    SimpleDescribedValue value = proj.findTestbatch(from);

    if (value == null) {
      return false;
    }

    value.setValue(to);

    if (!proj.save()) {
      return false;
    }

    TestBatch batch = new TestBatch(prof.getDirectory(), from);

    if (!batch.load()) {
      return false;
    }

    batch.setBatchName(to);
    batch.save();

    new TestBatch(prof.getDirectory(), from).deleteFile();

    return true;
  }

  /**
   * Renames the selected project node only when name is non-null; host and port are always written
   * to the node.
   */
  private boolean updateSelectedNode(String name, String host, int port) {
    ProjectNode node = getSelectedProject();

    if (node == null) {
      return false;
    }

    // Project level
    if (name != null) {
      if (!renameNode(node, name)) {
        return false;
      }
    }

    node.setComment(host);
    node.setPort(port);

    return true;
  }

  /**
   * Renames a node and moves it so its siblings stay sorted. For siblings a, c, e, g with g
   * renamed to b, the backward walk stops at c because a sorts before b, and the node goes in at
   * c's index, 1, giving a, b, c, e. If the new name fits where the node already is, it is renamed
   * in place and reloaded.
   */
  private boolean renameNode(ProjectNode node, String value) {
    ProjectNode parentNode = (ProjectNode) node.getParent();
    ProjectNode previous = node.getPreviousProjectNode();

    if ((previous != null) && (value.compareTo(previous.getName()) < 0)) {
      ProjectNode farthest = previous;

      while (previous != null) {
        farthest = previous;
        previous = previous.getPreviousProjectNode();
        if ((previous != null) && (previous.getName().compareTo(value) < 0)) {
          break;
        }
      }

      treeModel.removeNodeFromParent(node);
      node.setName(value);

      // Removing the node does not shift farthest, which sits before it, so farthest's index is
      // still the right insertion point.
      treeModel.insertNodeInto(node, parentNode, treeModel.getIndexOfChild(parentNode, farthest));
      selectNode(node);

      return true;
    }

    ProjectNode next = node.getNextProjectNode();

    // For a, c, e, g with a renamed to f, the forward walk ends at e because f sorts before g.
    // After a is removed, e's index is 1, so the node goes in at 2, giving c, e, f, g.
    if ((next != null) && (next.getName().compareTo(value) < 0)) {
      ProjectNode farthest1 = next;

      while (next != null) {
        farthest1 = next;
        next = next.getNextProjectNode();
        if ((next == null) || (value.compareTo(next.getName()) < 0)) {
          break;
        }
      }

      treeModel.removeNodeFromParent(node);
      node.setName(value);
      treeModel.insertNodeInto(node, parentNode, treeModel.getIndexOfChild(parentNode, farthest1) + 1);
      selectNode(node);

      return true;
    }

    node.setName(value);
    treeModel.reload(node);

    return true;
  }

  /**
   * Returns the last path element when it is a ProjectNode; null for a null or empty path or any
   * other node class.
   */
  private ProjectNode getNodeAtPath(TreePath path) {
    if ((path == null) || (path.getPathCount() == 0)) {
      return null;
    } else {
      Object lastOne = path.getPathComponent(path.getPathCount() - 1);

      if (lastOne instanceof ProjectNode) {
        return (ProjectNode) lastOne;
      }
    }

    return null;
  }

  /**
   * Stops at the first missing resource and returns false, and iconsLoaded then stays false; the
   * arrays may be partly filled by then.
   */
  private boolean loadIcons() {
    if (!loadIconPair(projectIcons, "projects")) {
      return false;
    }

    if (!loadIconPair(selectedProjectIcons, "project")) {
      return false;
    }

    if (!loadIconPair(folderIcons, "folder")) {
      return false;
    }

    if (!loadIconPair(testcaseIcons, "testcase")) {
      return false;
    }

    if (!loadIconPair(referTestcaseIcons, "refertestcase")) {
      return false;
    }

    if (!loadIconPair(batchIcons, "testbatch")) {
      return false;
    }

    errorIcon = loadIcon("error");

    if (errorIcon == null) {
      return false;
    }

    return true;
  }

  /**
   * Each pair needs both name.gif and the variant with "error" appended to the name; either one
   * missing fails the whole pair.
   */
  private boolean loadIconPair(ImageIcon[] icons, String name) {
    icons[0] = loadIcon(name);
    icons[1] = loadIcon(name + "error");

    if ((icons[0] == null) || (icons[1] == null)) {
      return false;
    }

    return true;
  }

  /**
   * Looks up the GIF on the classpath under /icons/info/ and returns null when the resource is
   * absent.
   */
  private ImageIcon loadIcon(String name) {
    String path = "/icons/info/" + name + ".gif";
    URL url = ProjectTreePanel.class.getResource(path);

    if (url == null) {
      return null;
    }

    return new ImageIcon(url);
  }

  protected void addListener(PageListener lis) {
    synchronized (this.listeners) {
      this.listeners.add(lis);
    }
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may register another
   * listener during dispatch without breaking the iteration.
   */
  private void notifyListeners(BaseEvent evt) {
    HashSet copyOfListeners = null;

    synchronized (this.listeners) {
      copyOfListeners = new HashSet(this.listeners);
    }

    Iterator it = copyOfListeners.iterator();

    while (it.hasNext()) {
      PageListener pageLis = (PageListener) it.next();
      pageLis.onPage(evt);
    }
  }

  /**
   * The only use of the PacketHandler entry point is forwarding the event to every registered
   * PageListener.
   */
  public void handle(BaseEvent evt) {
    notifyListeners(evt);
  }
}
