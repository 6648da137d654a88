/*
 * Builds a Swing tree view of an RNA secondary structure and relays selections between that tree
 * and the secondary canvas reached through the mediator. updateNavigator builds an ExplorerModel
 * of ExplorerNode wrappers from the canvas's 2D model and shows it in an Explorer tree. The node,
 * selection and clear methods act on that explorer, so they need updateNavigator to have run
 * first. Clicks on tree nodes clear the canvas selections and send each selected item to the
 * registered SelectionListeners, while the SelectionListener methods here change the tree
 * selection when they are called. User selections sit under a "User Selections" node, can be
 * renamed or deleted from a popup menu, and every change reaches the tree as a TreeModelEvent.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.rnalign.utils.RessourcesUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXPanel;

/**
 * Shows the secondary structure as a tree of molecules, helices, single
 * strands, interactions and user selections, and keeps the tree selection in
 * sync with the selections of the secondary canvas.
 */
public class SecondaryStructureNavigator extends JXPanel implements SelectionListener {

    /**
     * Shared hub; the constructor registers this navigator on it, and every click reads the
     * secondary canvas from it.
     */
    private Mediator mediator;
    /**
     * Tree built by the latest updateNavigator call; it stays null until then, and clear only
     * detaches it from the panel.
     */
    private Explorer explorer;
    /**
     * One menu reused for every press: mousePressed empties and refills it, and maybeShowPopup
     * shows it only when it holds items.
     */
    private JPopupMenu popupMenu;
    /**
     * Created on the first addSelectionListener call; mouseClicked sends each clicked node's item
     * to every listener here.
     */
    private List<SelectionListener> selectionListeners;

    public SecondaryStructureNavigator(Mediator mediator) {
        setBackground(Color.WHITE);
        this.mediator = mediator;
        // Registers before any tree exists, so the panel stays empty until updateNavigator runs.
        this.mediator.setSecondaryStructureNavigator(this);
        this.popupMenu = new JPopupMenu();
    }

    private void maybeShowPopup(MouseEvent e) {
        // isPopupTrigger is true on the press on some platforms and on the release on others,
        // which is why both mousePressed and mouseReleased call this; the item count check skips
        // the empty menu left for any node other than a single user selection.
        if (e.isPopupTrigger() && this.popupMenu.getComponentCount() > 0) {
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void updateNavigator() {
        // Drops the previous tree, so each call starts over: tree selections and user selection
        // nodes shown before are not carried into the new model.
        removeAll();
        // Without a 2D model the panel stays empty and explorer keeps its earlier value.
        if (mediator.getSecondaryCanvas().getModel2D() != null) {
            this.explorer = new Explorer(new ExplorerModel(mediator.getSecondaryCanvas().getModel2D().getSecondaryStructure()));
            add(this.explorer);
            // The listener is attached to the new explorer only, so it goes away with the tree
            // when the next call replaces it.
            this.explorer.addMouseListener(new MouseListener() {

                @Override
                public void mouseClicked(MouseEvent event) {
                    // Canvas selections are cleared before dispatch, so the listeners rebuild the
                    // canvas state from the tree selection alone.
                    mediator.getSecondaryCanvas().clearAllSelections();
                    // selectedNodes is null when nothing is selected, because getSelectionPaths
                    // returns null in that case.
                    if (SecondaryStructureNavigator.this.explorer.selectedNodes != null) {
                        for (TreePath path : SecondaryStructureNavigator.this.explorer.selectedNodes) {
                            ExplorerNode nodeSelected = (ExplorerNode) path.getLastPathComponent();
                            // The structure node fans out into every helix and single strand it
                            // holds, one listener call per domain: the first with the click's
                            // flag, the others adding to it, so each listener selects them all.
                            if (nodeSelected.wrappedObject instanceof SecondaryStructure) {
                                boolean extend = event.isShiftDown() || event.isControlDown();
                                // Helices are sent before single strands, each group in the order
                                // the structure returns it.
                                for (Helix h : ((SecondaryStructure) nodeSelected.wrappedObject).getHelices()) {
                                    for (SelectionListener l : selectionListeners) {
                                        l.structuralDomainSelected(h, extend);
                                    }
                                    extend = true;
                                }
                                for (SingleStrand ss : ((SecondaryStructure) nodeSelected.wrappedObject).getSingleStrands()) {
                                    for (SelectionListener l : selectionListeners) {
                                        l.structuralDomainSelected(ss, extend);
                                    }
                                    extend = true;
                                }
                            } else if (nodeSelected.wrappedObject instanceof StructuralDomain) {
                                // Helix and single strand nodes land here, with one call per
                                // listener and the click's own extend flag.
                                for (SelectionListener l : selectionListeners) {
                                    l.structuralDomainSelected((StructuralDomain) nodeSelected.wrappedObject,
                                            event.isShiftDown() || event.isControlDown());
                                }
                            } else if (nodeSelected.wrappedObject instanceof BaseBaseInteraction) {
                                // Interaction nodes come both from helix children and from the
                                // structure's tertiary interactions.
                                for (SelectionListener l : selectionListeners) {
                                    l.interactionSelected((BaseBaseInteraction) nodeSelected.wrappedObject,
                                            event.isShiftDown() || event.isControlDown());
                                }
                            } else if (nodeSelected.wrappedObject instanceof UserSelection) {
                                // A user selection is sent as its residues, since listeners have
                                // no callback for the selection object itself.
                                for (SelectionListener l : selectionListeners) {
                                    l.residuesSelected(((UserSelection) nodeSelected.wrappedObject).getResidues(),
                                            event.isShiftDown() || event.isControlDown());
                                }
                            }
                        }
                    }
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    // The menu is offered only when exactly one node is selected and it wraps a
                    // UserSelection; selectedNodes[0] is the node that Rename and Delete then act
                    // on when chosen.
                    if (SecondaryStructureNavigator.this.explorer.selectedNodes != null
                            && SecondaryStructureNavigator.this.explorer.selectedNodes.length == 1
                            && UserSelection.class.isInstance(((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0]
                                    .getLastPathComponent()).wrappedObject)) {
                        SecondaryStructureNavigator.this.popupMenu.removeAll();
                        JMenuItem item = new JMenuItem("Rename");
                        SecondaryStructureNavigator.this.popupMenu.add(item);
                        item.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                // A null result (dialog cancelled) and an empty name both leave
                                // the selection unchanged.
                                String name = JOptionPane.showInputDialog(null, "New name");
                                if (name != null && name.length() != 0) {
                                    ((UserSelection) ((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0]
                                            .getLastPathComponent()).wrappedObject).setName(name);
                                    // Fires treeNodesChanged for this node under its parent, so
                                    // the tree redraws its label, which ExplorerNode.toString
                                    // reads from the new name.
                                    updateNode(((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0].getParentPath()
                                            .getLastPathComponent()).wrappedObject,
                                            ((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0].getLastPathComponent()).wrappedObject);
                                }
                            }
                        });
                        item = new JMenuItem("Delete");
                        item.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                // Only "Yes" deletes, so "No", "Cancel" and closing
                                // the dialog all keep the selection.
                                if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "Are you sure to delete this selection?")) {
                                    // Removes the node from its parent's children and tells the
                                    // tree which index went.
                                    removeNode(((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0].getParentPath()
                                            .getLastPathComponent()).wrappedObject,
                                            ((ExplorerNode) SecondaryStructureNavigator.this.explorer.selectedNodes[0].getLastPathComponent()).wrappedObject);
                                }
                            }
                        });
                        SecondaryStructureNavigator.this.popupMenu.add(item);
                        // Shows the menu right away on platforms whose popup trigger is the press.
                        maybeShowPopup(event);
                    } else {
                        // Any other node has no menu, so the release shows none either.
                        SecondaryStructureNavigator.this.popupMenu.removeAll();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    // Shows the menu on platforms whose popup trigger is the release; its items
                    // were set on the press.
                    maybeShowPopup(event);
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                }

                @Override
                public void mouseExited(MouseEvent event) {
                }
            });
        }
    }

    /**
     * This literal is the same interned String as the one wrapped by ExplorerModel's User
     * Selections node, so the identity search in Explorer finds that node.
     */
    public void addUserSelection(UserSelection selection) {
        insertNode("User Selections", selection);
    }

    /**
     * Finds the parent node by the identity of its wrapped object, adds a node for newContent and
     * selects it; nothing happens when no node wraps parentContent.
     */
    public void insertNode(Object parentContent, Object newContent) {
        this.explorer.insertNode(parentContent, newContent);
    }

    /**
     * Both objects are matched by identity; the removal reaches the tree as treeNodesRemoved.
     */
    public void removeNode(Object parentContent, Object content) {
        this.explorer.removeNode(parentContent, content);
    }

    /**
     * Reports the node as changed without touching it, so callers change the wrapped object first,
     * as Rename does.
     */
    public void updateNode(Object parentContent, Object content) {
        this.explorer.updateNode(parentContent, content);
    }

    /**
     * Replaces the tree selection with the first node, depth-first from the root, that wraps this
     * exact object; the explorer expands its ancestors to show it. An object with no node leaves
     * the selection as it was.
     */
    public void selectNode(Object content) {
        ExplorerNode hit = this.explorer.search(content, (ExplorerNode) this.explorer.getModel().getRoot());
        if (hit != null) {
            this.explorer.setSelectionPath(hit.getTreePath());
        }
    }

    /**
     * Same search as selectNode, but the path is added to the selection, which the discontiguous
     * selection mode allows.
     */
    public void addNodeToSelection(Object content) {
        ExplorerNode hit = this.explorer.search(content, (ExplorerNode) this.explorer.getModel().getRoot());
        if (hit != null) {
            this.explorer.addSelectionPath(hit.getTreePath());
        }
    }

    public void clearSelections() {
        this.explorer.clearSelection();
    }

    /**
     * Listeners are called in the order added; adding the same one twice makes it receive each
     * event twice.
     */
    public void addSelectionListener(SelectionListener l) {
        if (selectionListeners == null) {
            selectionListeners = new ArrayList<SelectionListener>();
        }
        selectionListeners.add(l);
    }

    /**
     * No node stands for a set of residues, so only the clearing happens; with the extend flag the
     * tree selection is left untouched.
     */
    public void residuesSelected(Collection<Residue> residues, boolean isShiftDown) {
        if (!isShiftDown) {
            clearSelections();
        }
    }

    /**
     * Without the extend flag the tree selection becomes just this interaction's node; with it the
     * node joins the current selection. An interaction that has no node only clears the selection.
     */
    public void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown) {
        if (!isShiftDown) {
            clearSelections();
            selectNode(interaction);
        } else {
            addNodeToSelection(interaction);
        }
    }

    /**
     * Same pattern as interactionSelected, applied to helix and single strand nodes.
     */
    public void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown) {
        if (!isShiftDown) {
            clearSelections();
            selectNode(structuralDomain);
        } else {
            addNodeToSelection(structuralDomain);
        }
    }

    /**
     * Detaches the tree from the panel without resetting explorer, so the node methods still reach
     * the detached tree.
     */
    public void clear() {
        removeAll();
    }

    /**
     * JTree over an ExplorerModel that listens to its own selection, keeping selectedNodes current
     * for the mouse handlers.
     */
    private class Explorer extends JTree implements TreeSelectionListener {

        /**
         * Snapshot of the selected paths taken at each selection change; null when the selection
         * is empty.
         */
        private TreePath[] selectedNodes;

        Explorer(ExplorerModel treeModel) {
            super(treeModel);
            // Angled connecting lines are a client property read by the Metal look and feel; other
            // looks may ignore it.
            putClientProperty("JTree.lineStyle", "Angled");
            setEditable(false);
            // Lets several unrelated nodes be selected at once, which addNodeToSelection and Shift
            // or Control clicks rely on.
            getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            addTreeSelectionListener(this);
            setCellRenderer(new ExplorerRenderer());
            // Selecting a node expands its ancestors, so nodes picked from the canvas become
            // visible.
            setExpandsSelectedPaths(true);
        }

        public void valueChanged(TreeSelectionEvent e) {
            this.selectedNodes = this.getSelectionPaths();
        }

        private void insertNode(Object parentContent, Object newContent) {
            ExplorerNode parentNode = search(parentContent, ((ExplorerModel) this.treeModel).root);
            if (parentNode != null) {
                ExplorerNode newNode = new ExplorerNode(newContent);
                ((ExplorerModel) this.treeModel).addNode(parentNode, newNode);
                // The new node's path comes from the parent link set by addChild, so it is valid
                // right after insertion.
                setSelectionPath(newNode.getTreePath());
            }
        }

        private void removeNode(Object parentContent, Object content) {
            ExplorerNode parentNode = search(parentContent, ((ExplorerModel) this.treeModel).root);
            // The child is searched from the root, not from the parent, so the first match in
            // depth-first order is used.
            ExplorerNode childNode = search(content, ((ExplorerModel) this.treeModel).root);
            if (parentNode != null && childNode != null) {
                ((ExplorerModel) this.treeModel).removeNode(parentNode, childNode);
            }
        }

        private void updateNode(Object parentContent, Object content) {
            ExplorerNode parentNode = search(parentContent, ((ExplorerModel) this.treeModel).root);
            ExplorerNode childNode = search(content, ((ExplorerModel) this.treeModel).root);
            if (parentNode != null && childNode != null) {
                ((ExplorerModel) this.treeModel).updateNode(parentNode, childNode);
            }
        }

        /**
         * Depth-first, parent before children, comparing with ==, so equal but distinct objects do
         * not match; the loop stops at the first hit, and null means no node wraps content.
         */
        private ExplorerNode search(Object content, ExplorerNode node) {
            ExplorerNode hit = null;
            if (node.wrappedObject == content) {
                hit = node;
            } else {
                for (int i = 0; i < node.children.size() && hit == null; i++) {
                    hit = search(content, node.getChild(i));
                }
            }
            return hit;
        }
    }

    /**
     * Nodes are built once from the structure in the constructor; afterwards only addNode,
     * removeNode and updateNode change the tree, each notifying the registered listeners.
     */
    private class ExplorerModel implements TreeModel {

        private ExplorerNode root;
        private ExplorerNode userSelections;
        private ExplorerNode secondaryStructure;
        private List<TreeModelListener> listeners;

        private ExplorerModel(SecondaryStructure secondaryStructure) {
            // The root's children are the User Selections node and the structure node; both are
            // non-features, compare as 0, and the stable sort keeps them in this order.
            this.root = new ExplorerNode("RNA Alignment");
            this.userSelections = new ExplorerNode("User Selections");
            this.root.addChild(this.userSelections);
            this.secondaryStructure = new ExplorerNode(secondaryStructure);
            this.root.addChild(this.secondaryStructure);
            this.listeners = new ArrayList<TreeModelListener>();
            // Each molecule gets a node holding the helices and tertiary interactions that touch
            // only it, plus every single strand that annotates it.
            for (Molecule m : secondaryStructure.getMolecules()) {
                ExplorerNode moleculeNode = new ExplorerNode(m);
                this.secondaryStructure.addChild(moleculeNode);
                for (Helix h : secondaryStructure.getHelices()) {
                    // Helices on two molecules are skipped here and placed directly under the
                    // structure node below.
                    if (h.getMolecules().size() == 1 && h.annotates(m)) {
                        ExplorerNode helixNode = new ExplorerNode(h);
                        moleculeNode.addChild(helixNode);
                        for (BaseBaseInteraction interaction : h.getBaseBaseInteractions()) {
                            helixNode.addChild(new ExplorerNode(interaction));
                        }
                    }
                }
                for (SingleStrand ss : secondaryStructure.getSingleStrands()) {
                    // There is no molecule count check here, so a strand annotating two molecules
                    // appears under both molecule nodes.
                    if (ss.annotates(m)) {
                        moleculeNode.addChild(new ExplorerNode(ss));
                    }
                }
                for (BaseBaseInteraction interaction : secondaryStructure.getTertiaryInteractions()) {
                    if (interaction.getMolecules().size() == 1 && interaction.annotates(m)) {
                        moleculeNode.addChild(new ExplorerNode(interaction));
                    }
                }
            }
            // Inter-molecular helices and interactions sit beside the molecule nodes, and
            // compareTo sorts these features after the molecules.
            for (Helix h : secondaryStructure.getHelices()) {
                if (h.getMolecules().size() == 2) {
                    ExplorerNode n = new ExplorerNode(h);
                    this.secondaryStructure.addChild(n);
                    for (BaseBaseInteraction interaction : h.getBaseBaseInteractions()) {
                        n.addChild(new ExplorerNode(interaction));
                    }
                }
            }
            for (BaseBaseInteraction interaction : secondaryStructure.getTertiaryInteractions()) {
                if (interaction.getMolecules().size() == 2) {
                    this.secondaryStructure.addChild(new ExplorerNode(interaction));
                }
            }
        }

        public Object getRoot() {
            return root;
        }

        public Object getChild(Object parent, int index) {
            return ((ExplorerNode) parent).getChild(index);
        }

        public int getChildCount(Object parent) {
            return ((ExplorerNode) parent).getChildrenCount();
        }

        public boolean isLeaf(Object node) {
            return ((ExplorerNode) node).isLeaf();
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
            // the tree is not editable
        }

        /**
         * ExplorerNode keeps the default equals, so indexOf matches the very node instance.
         */
        public int getIndexOfChild(Object parent, Object child) {
            return ((ExplorerNode) parent).getIndexOfChild(child);
        }

        /**
         * JTree registers itself here when the model is set, which is how addNode, removeNode and
         * updateNode reach the view.
         */
        public void addTreeModelListener(TreeModelListener treeModelListener) {
            listeners.add(treeModelListener);
        }

        public void removeTreeModelListener(TreeModelListener treeModelListener) {
            listeners.remove(treeModelListener);
        }

        /**
         * The index is read after addChild because the sort there can move the child; a new user
         * selection, comparing as 0 with its siblings, lands last.
         */
        private void addNode(ExplorerNode parent, ExplorerNode child) {
            parent.addChild(child);
            for (TreeModelListener l : listeners) {
                l.treeNodesInserted(new TreeModelEvent(this, parent.getTreePath(), new int[] { parent.children.indexOf(child) },
                        new Object[] { child }));
            }
        }

        private void removeNode(ExplorerNode parent, ExplorerNode child) {
            // The index is taken before removal, since indexOf returns -1 once the child is gone.
            int index = parent.children.indexOf(child);
            parent.removeChild(child);
            for (TreeModelListener l : listeners) {
                l.treeNodesRemoved(new TreeModelEvent(this, parent.getTreePath(), new int[] { index }, new Object[] { child }));
            }
        }

        /**
         * Nothing changes in the node; listeners are only told to re-read its label and size.
         */
        private void updateNode(ExplorerNode parent, ExplorerNode child) {
            for (TreeModelListener l : listeners) {
                l.treeNodesChanged(new TreeModelEvent(this, parent.getTreePath(), new int[] { parent.children.indexOf(child) },
                        new Object[] { child }));
            }
        }
    }

    /**
     * Draws each node with its toString text and an icon chosen by the wrapped object's type, on
     * an orange background when selected.
     */
    private class ExplorerRenderer extends DefaultTreeCellRenderer {
        private ExplorerRenderer() {
            setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
            setForeground(Color.black);
            setVisible(true);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // One renderer component is reused for every row, so opacity must be reset for
            // unselected rows or the orange would carry over.
            if (selected) {
                setOpaque(true);
                setBackground(Color.ORANGE);
            } else {
                setOpaque(false);
            }
            setText(value.toString());
            // The first matching type wins; the User Selections node is told apart from the root
            // by its text.
            if (((ExplorerNode) value).wrappedObject instanceof SingleStrand) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("sstrand-node.png")));
            } else if (((ExplorerNode) value).wrappedObject instanceof Helix) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("helix-node.png")));
            } else if (((ExplorerNode) value).wrappedObject instanceof BaseBaseInteraction) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("interaction-node.png")));
            } else if (((ExplorerNode) value).wrappedObject instanceof Molecule) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("molecule-node.png")));
            } else if (((ExplorerNode) value).wrappedObject instanceof SecondaryStructure) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("secondary-structure-node.png")));
            } else if (((ExplorerNode) value).wrappedObject instanceof String
                    && ((ExplorerNode) value).wrappedObject.equals("User Selections")) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("workspace.gif")));
            } else if (((ExplorerNode) value).wrappedObject instanceof UserSelection) {
                setIcon(new ImageIcon(RessourcesUtils.getImage("user.gif")));
            } else {
                // The root and any other unmatched node get the generic icon.
                setIcon(new ImageIcon(RessourcesUtils.getImage("node.png")));
            }
            return this;
        }
    }

    /**
     * Tree node wrapping one object, with a parent link for building TreePaths and a child list
     * kept sorted by compareTo.
     */
    private class ExplorerNode implements Comparable {
        private ExplorerNode parent;
        private List<ExplorerNode> children;
        private Object wrappedObject;

        private ExplorerNode(Object o) {
            this.children = new ArrayList<ExplorerNode>();
            this.wrappedObject = o;
        }

        private int getIndexOfChild(Object child) {
            return this.children.indexOf(child);
        }

        private boolean isLeaf() {
            return this.children.size() == 0;
        }

        private int getChildrenCount() {
            return this.children.size();
        }

        private ExplorerNode getChild(int index) {
            return this.children.get(index);
        }

        private void addChild(ExplorerNode explorerNode) {
            this.children.add(explorerNode);
            explorerNode.parent = this;
            // Re-sorting after each insertion keeps children ordered; the sort is stable, so nodes
            // comparing as 0 keep their insertion order.
            Collections.sort(this.children);
        }

        private void removeChild(ExplorerNode explorerNode) {
            this.children.remove(explorerNode);
            explorerNode.parent = null;
            Collections.sort(this.children);
        }

        public String toString() {
            StringBuffer location = new StringBuffer();
            // Location text per molecule: one molecule gives just its full location, while several
            // give "name:location " for each.
            if (ParadiseFeature.class.isInstance(this.wrappedObject)) {
                Collection<Molecule> molecules = ((ParadiseFeature) this.wrappedObject).getMolecules();
                for (Molecule m : molecules) {
                    if (molecules.size() != 1) {
                        location.append(m.getName()).append(":").append(((ParadiseFeature) this.wrappedObject).getFullLocation(m)).append(" ");
                    } else {
                        location.append(((ParadiseFeature) this.wrappedObject).getFullLocation(m));
                    }
                }
                if (StructuralDomain.class.isInstance(this.wrappedObject)) {
                    // Domain labels read as the runtime class's simple name, the domain name and
                    // the location, so a Helix named H1 shows "Helix H1 " followed by its
                    // location.
                    return this.wrappedObject.getClass().getSimpleName() + " " + ((StructuralDomain) this.wrappedObject).getName() + " "
                            + location.toString();
                } else {
                    return this.wrappedObject.getClass().getSimpleName() + " " + location.toString();
                }
            } else if (Molecule.class.isInstance(this.wrappedObject)) {
                return "Molecule " + ((Molecule) this.wrappedObject).getName();
            } else if (SecondaryStructure.class.isInstance(this.wrappedObject)) {
                return "SecondaryStructure";
            } else if (UserSelection.class.isInstance(this.wrappedObject)) {
                return ((UserSelection) this.wrappedObject).getName();
            } else if (String.class.isInstance(this.wrappedObject)) {
                return (String) this.wrappedObject;
            } else {
                // Any other wrapped type shows an empty label.
                return "";
            }
        }

        /**
         * Features on one molecule are ordered by start. For example, a helix starting at 12 comes
         * before one starting at 40, whose difference is -28. Equal starts give 0, features on one
         * molecule come before those on several, which compare as 0 among themselves, and other
         * kinds come first, so ties keep their insertion order.
         */
        public int compareTo(Object o) {
            // Across kinds, helices come first, then single strands, then interactions.
            if (Helix.class.isInstance(this.wrappedObject) && SingleStrand.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return -1;
            } else if (SingleStrand.class.isInstance(this.wrappedObject) && Helix.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return 1;
            } else if (Helix.class.isInstance(this.wrappedObject) && BaseBaseInteraction.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return -1;
            } else if (BaseBaseInteraction.class.isInstance(this.wrappedObject) && Helix.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return 1;
            } else if (BaseBaseInteraction.class.isInstance(this.wrappedObject)
                    && SingleStrand.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return 1;
            } else if (SingleStrand.class.isInstance(this.wrappedObject)
                    && BaseBaseInteraction.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                return -1;
            } else if (Helix.class.isInstance(this.wrappedObject) && Helix.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                Helix h1 = (Helix) this.wrappedObject;
                Helix h2 = (Helix) ((ExplorerNode) o).wrappedObject;
                if (h1.getMolecules().size() == 1 && h2.getMolecules().size() == 1) {
                    return h1.getFullLocation(h1.getMolecules().iterator().next()).getStart()
                            - h2.getFullLocation(h2.getMolecules().iterator().next()).getStart();
                } else {
                    return h1.getMolecules().size() - h2.getMolecules().size();
                }
            } else if (BaseBaseInteraction.class.isInstance(this.wrappedObject)
                    && BaseBaseInteraction.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                BaseBaseInteraction bb1 = (BaseBaseInteraction) this.wrappedObject;
                BaseBaseInteraction bb2 = (BaseBaseInteraction) ((ExplorerNode) o).wrappedObject;
                if (bb1.getMolecules().size() == 1 && bb2.getMolecules().size() == 1) {
                    // Interactions on one molecule are ordered by their residue's absolute
                    // position: positions 30 and 7 give 23, so the one at 7 goes first.
                    return bb1.getResidue().getAbsolutePosition() - bb2.getResidue().getAbsolutePosition();
                } else {
                    return bb1.getMolecules().size() - bb2.getMolecules().size();
                }
            } else if (SingleStrand.class.isInstance(this.wrappedObject) && SingleStrand.class.isInstance(((ExplorerNode) o).wrappedObject)) {
                SingleStrand ss1 = (SingleStrand) this.wrappedObject;
                SingleStrand ss2 = (SingleStrand) ((ExplorerNode) o).wrappedObject;
                if (ss1.getMolecules().size() == 1 && ss2.getMolecules().size() == 1) {
                    return ss1.getFullLocation(ss1.getMolecules().iterator().next()).getStart()
                            - ss2.getFullLocation(ss2.getMolecules().iterator().next()).getStart();
                } else {
                    return ss1.getMolecules().size() - ss2.getMolecules().size();
                }
            } else {
                // Other kinds (molecules, strings, selections) come before helices, strands and
                // interactions.
                boolean thisFeature = this.wrappedObject instanceof StructuralDomain || this.wrappedObject instanceof BaseBaseInteraction;
                boolean otherFeature = ((ExplorerNode) o).wrappedObject instanceof StructuralDomain
                        || ((ExplorerNode) o).wrappedObject instanceof BaseBaseInteraction;
                // A molecule against a helix gives 0 - 1 = -1, and two molecules give 0, which
                // keeps the order of getMolecules.
                return (thisFeature ? 1 : 0) - (otherFeature ? 1 : 0);
            }
        }

        /**
         * Walks the parent links up to the root, prepending each one, so the path runs from the
         * root to this node; a node with no parent gives a one-element path.
         */
        private TreePath getTreePath() {
            List<ExplorerNode> parents = new ArrayList<ExplorerNode>();
            parents.add(this);
            ExplorerNode ancestor = this.parent;
            while (ancestor != null) {
                parents.add(0, ancestor);
                ancestor = ancestor.parent;
            }
            return new TreePath(parents.toArray(new ExplorerNode[0]));
        }
    }
}
