package com.dalvelia.utils.tree;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a tree of paths: each node has a key, a value and its children by key.
 * A node is a leaf when a path ends at it (or when it has no children).
 */
public class SimpleTreeNode<K, V> {
	private final K key;
	private final V value;
	private final Map<K, SimpleTreeNode<K, V>> children = new LinkedHashMap<>();
	private boolean pathEnd;

	public SimpleTreeNode(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public Map<K, SimpleTreeNode<K, V>> getChildren() {
		return children;
	}

	public SimpleTreeNode<K, V> getChild(K childKey) {
		return children.get(childKey);
	}

	/**
	 * Returns the child with the given key, adding it when it is not there yet.
	 */
	public SimpleTreeNode<K, V> assureChild(K childKey, V childValue) {
		return children.computeIfAbsent(childKey, k -> new SimpleTreeNode<>(childKey, childValue));
	}

	public void setPathEnd(boolean pathEnd) {
		this.pathEnd = pathEnd;
	}

	public boolean isLeaf() {
		return pathEnd || children.isEmpty();
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, 0);
		return sb.toString();
	}

	private void append(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(depth == 0 ? "ROOT" : String.valueOf(key));
		if (depth > 0 && isLeaf()) {
			sb.append(" (leaf)");
		}
		sb.append('\n');
		for (SimpleTreeNode<K, V> child : children.values()) {
			child.append(sb, depth + 1);
		}
	}
}
