/*
 * A group node in a media overlay tree that keeps its children in insertion order.
 * flattenParallels walks the tree depth first and returns each non-group node, cast to Parallel,
 * in order.
 */
package com.syrevan.epub;

import java.util.ArrayList;

class MediaOverlayData extends TreeNode {

    ArrayList children = new ArrayList();
    String label = new String();
    String tag = new String();
    String ref = new String();

    @Override
    public boolean isGroup() {
        return true;
    }

    public void addChild( TreeNode node) {
        children.add(node);
    }

    public int childCount() {
        return children.size();
    }

    public TreeNode getChild(int i) {
        return (TreeNode) children.get(i);
    }

    /**
     * Recurses into each group child, so children A, a group holding B and C, then D yield A, B,
     * C, D. A non-group node that is not a Parallel would throw ClassCastException.
     */
    public ArrayList flattenParallels() {
        ArrayList parallels = new ArrayList();
        for (int i = 0; i < this.childCount(); i++) {
            TreeNode node = getChild(i);
            if (!node.isGroup()) {
                parallels.add((Parallel)(node));
            } else {
                ArrayList children = ((MediaOverlayData)this.getChild(i)).flattenParallels();
                for (int j = 0; j < children.size(); j++) {
                    parallels.add((Parallel)children.get(j));
                }
            }
        }
        return parallels;
    }
}
