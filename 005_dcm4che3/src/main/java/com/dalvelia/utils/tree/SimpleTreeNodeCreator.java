package com.dalvelia.utils.tree;

/**
 * Builds trees of DICOM tag paths: a root without key, one chain of nodes per path; paths that share
 * a start share its nodes, and the node where a path ends is a leaf.
 */
public class SimpleTreeNodeCreator {

	public static SimpleTreeNode<Integer, Integer> createFromPath(int[] path) {
		return createFromPath(path == null ? null : new int[][] { path });
	}

	public static SimpleTreeNode<Integer, Integer> createFromPath(int[][] paths) {
		SimpleTreeNode<Integer, Integer> root = new SimpleTreeNode<>(null, null);
		if (paths != null) {
			for (int[] path : paths) {
				if (path == null || path.length == 0) {
					continue;
				}
				SimpleTreeNode<Integer, Integer> node = root;
				for (int tag : path) {
					node = node.assureChild(tag, tag);
				}
				node.setPathEnd(true);
			}
		}
		return root;
	}
}
