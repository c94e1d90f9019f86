/*
 * Stand-in for the third-party R-tree com.newbrightidea.util.RTree, which no registry here serves:
 * a small R-tree of its own with the members that this app calls. The README names it.
 */
package com.newbrightidea.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Boxes given by their lower corner and their size in each dimension; a search returns the
 * entries whose boxes overlap the query box, edges included.
 */
public class RTree<T> {

	private final int mMaxEntries;
	private final int mMinEntries;
	private final int mNumDims;
	private Node mRoot;

	private class Node {
		final double[] mCoords;
		final double[] mDimensions;
		final boolean mLeaf;
		final T mEntry;
		Node mParent;
		List<Node> mChildren = new LinkedList<Node>();

		Node(double[] coords, double[] dimensions, boolean leaf, T entry) {
			mCoords = coords.clone();
			mDimensions = dimensions.clone();
			mLeaf = leaf;
			mEntry = entry;
		}

		double area() {
			double area = 1;
			for (double dimension : mDimensions) {
				area *= dimension;
			}
			return area;
		}

		/**
		 * The growth of this box's area if it took in the other box.
		 */
		double enlargement(Node other) {
			double area = 1;
			for (int i = 0; i < mNumDims; i++) {
				area *= Math.max(mCoords[i] + mDimensions[i], other.mCoords[i] + other.mDimensions[i])
						- Math.min(mCoords[i], other.mCoords[i]);
			}
			return area - area();
		}

		void tighten() {
			for (int i = 0; i < mNumDims; i++) {
				double min = Double.MAX_VALUE;
				double max = -Double.MAX_VALUE;
				for (Node child : mChildren) {
					min = Math.min(min, child.mCoords[i]);
					max = Math.max(max, child.mCoords[i] + child.mDimensions[i]);
				}
				mCoords[i] = min;
				mDimensions[i] = max - min;
			}
		}
	}

	public RTree(int maxEntries, int minEntries, int numDims) {
		mMaxEntries = maxEntries;
		mMinEntries = minEntries;
		mNumDims = numDims;
		mRoot = new Node(new double[numDims], new double[numDims], true, null);
	}

	public void insert(double[] coords, double[] dimensions, T entry) {
		Node node = new Node(coords, dimensions, true, entry);
		Node leaf = mRoot;
		while (!leaf.mLeaf) {
			Node best = null;
			for (Node child : leaf.mChildren) {
				if (best == null || child.enlargement(node) < best.enlargement(node)
						|| (child.enlargement(node) == best.enlargement(node) && child.area() < best.area())) {
					best = child;
				}
			}
			leaf = best;
		}
		node.mParent = leaf;
		leaf.mChildren.add(node);
		for (Node n = leaf; n != null; n = n.mParent) {
			n.tighten();
			if (n.mChildren.size() > mMaxEntries) {
				split(n);
			}
		}
	}

	/**
	 * Halves an overfull node along the dimension where its children's centres spread most.
	 */
	private void split(Node node) {
		// This split sorts children by their centres and cuts at the middle, where the library's
		// RTree picks two seeds by a quadratic or linear method, so the tree's shape can differ.
		double widest = -1;
		int axis = 0;
		for (int i = 0; i < mNumDims; i++) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (Node child : node.mChildren) {
				min = Math.min(min, child.mCoords[i] + child.mDimensions[i] / 2);
				max = Math.max(max, child.mCoords[i] + child.mDimensions[i] / 2);
			}
			if (max - min > widest) {
				widest = max - min;
				axis = i;
			}
		}
		final int sortAxis = axis;
		List<Node> children = new ArrayList<Node>(node.mChildren);
		Collections.sort(children, new Comparator<Node>() {
			public int compare(Node a, Node b) {
				return Double.compare(a.mCoords[sortAxis] + a.mDimensions[sortAxis] / 2, b.mCoords[sortAxis] + b.mDimensions[sortAxis] / 2);
			}
		});
		int half = Math.max(mMinEntries, children.size() / 2);
		Node sibling = new Node(node.mCoords, node.mDimensions, node.mLeaf, null);
		node.mChildren = new LinkedList<Node>(children.subList(0, half));
		sibling.mChildren = new LinkedList<Node>(children.subList(half, children.size()));
		for (Node child : sibling.mChildren) {
			child.mParent = sibling;
		}
		node.tighten();
		sibling.tighten();
		if (node == mRoot) {
			mRoot = new Node(node.mCoords, node.mDimensions, false, null);
			node.mParent = mRoot;
			mRoot.mChildren.add(node);
		}
		sibling.mParent = node.mParent;
		node.mParent.mChildren.add(sibling);
	}

	public List<T> search(double[] coords, double[] dimensions) {
		List<T> results = new LinkedList<T>();
		search(mRoot, coords, dimensions, results);
		return results;
	}

	private void search(Node node, double[] coords, double[] dimensions, List<T> results) {
		for (Node child : node.mChildren) {
			if (overlaps(child, coords, dimensions)) {
				if (child.mEntry != null) {
					results.add(child.mEntry);
				} else {
					search(child, coords, dimensions, results);
				}
			}
		}
	}

	private boolean overlaps(Node node, double[] coords, double[] dimensions) {
		for (int i = 0; i < mNumDims; i++) {
			if (node.mCoords[i] > coords[i] + dimensions[i] || coords[i] > node.mCoords[i] + node.mDimensions[i]) {
				return false;
			}
		}
		return true;
	}
}
