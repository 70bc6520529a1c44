/*
 * Stores Cell elements in a hand-unrolled B+ tree keyed by each Cell's ordinal, while BCell
 * elements go to a separate TreeSet, and answers each supported set operation by routing the call
 * to one store or the other. Lookups descend from root through getInternalNode to a LeafNode and
 * then test its sixteen fixed key slots. Inserts either descend from root through InternalNode.add
 * or, when the leaf that took the previous insert still covers the new key, go straight into that
 * cached leaf through addAtLeaf. Full leaves and internal nodes split roughly in half and the
 * splits climb parent links; a split that reaches the top makes add grow a new root. Leaves are
 * chained by next links, which the iterator follows to list Cells in ascending ordinal order, and
 * removal, range views and descending access throw UnsupportedOperationException after logging an
 * error.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;

/**
 * Implement NavigableSet
 * key is the ordinal of Cell
 * value is Cell
 * 
 * For BCell, use a separate TreeSet<E>
 */
@SuppressWarnings("unchecked")
public class BPlusTreeSetCell1<E> extends TreeSet<E> {

	// For BCell
	private TreeSet<E> treeSetBCell = new TreeSet<E>();

	// B+ tree
	private InternalNode root;
	/**
	 * Number of Cells held in the B+ tree only; BCells are counted by treeSetBCell, and size()
	 * adds the two counts.
	 */
	private int size;

	// Flag for add function to return
	private static final InternalNode EXISTNODE = new InternalNode();

	// number of entries allowed in a node
	private static final int INTERNALSIZE = 17;
	/**
	 * INTERNALSIZE is the child count of a full internal node and LEAFSIZE the entry count of a
	 * full leaf; both must agree with the hand-written ikey/ichild and key/elem slot fields and
	 * with the unrolled switches and shifts below, so changing a constant means changing all of
	 * those too.
	 */
	private static final int LEAFSIZE = 16;

	// Optimization
	private static final boolean CACHE = true; // Cached node previous entry added
	/**
	 * Leaf that received, or already held, the Cell passed to the last add; add may insert
	 * straight into it while the next key stays inside its range.
	 */
	private LeafNode cachedLeafNode = null; 
	/**
	 * Ordinal of the last Cell added on the cache branch; a new key at or above it passes the same
	 * separators, so it belongs to the cached leaf or a later one. -2 is the value clear()
	 * restores.
	 */
	private long previousKey = -2L; 
	/**
	 * First key of the leaf after cachedLeafNode, or Long.MAX_VALUE when that leaf is the last
	 * one; keys from this value upward belong to a later leaf, so the cache is skipped for them.
	 */
	private long cachedMaxKey = Long.MAX_VALUE;

	/**
	 * Field initializers run before this body, so treeSetBCell already exists when clear() empties
	 * it and builds the initial one-leaf tree.
	 */
	public BPlusTreeSetCell1(){
		clear();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Maintained
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * For a BCell, returns the ceiling in the BCell set. Otherwise delegates to floor: only the
	 * ordinal of a Cell is used for the lookup.
	 */
	@Override
	public E ceiling(E e) {
		// BCells live only in treeSetBCell, so their ceiling comes from that set's natural
		// ordering.
		if (e instanceof BCell) {
			return treeSetBCell.ceiling(e);
		}
		// For a Cell this is an exact-ordinal lookup: ordinal 42 yields the stored Cell with
		// ordinal 42, or null, and never a larger neighbour.
		return floor(e);
	}

	/**
	 * For a BCell, returns the floor in the BCell set.
	 * For a Cell, returns the element with the same ordinal, or null if there is none.
	 * Returns null for any other element.
	 */
	@Override
	public E floor(E e) {
		
		if (e instanceof BCell) {
			return treeSetBCell.floor(e);
		}
		
		// An element that is neither a BCell nor a Cell cannot be in either store, so it has no
		// floor.
		if (!(e instanceof Cell)) {
			return null;
		}
		
		Cell c = (Cell) e;
		// The ordinal is the only thing the tree compares, so two different Cell objects with the
		// same ordinal count as one element.
		long key = c.getOrdinal();

		// Search internal layers
		InternalNode inode;
		// Each loop pass descends one level; root is always an InternalNode, and the loop stops at
		// the first LeafNode it reaches.
		Node cur = root;
		while (cur instanceof InternalNode) {
			inode = (InternalNode) cur;
			cur = getInternalNode(inode, key);
		}

		// Search leaf nodes
		LeafNode ln = (LeafNode) cur;
		// getInLeaf matches only an equal key and yields null when none matches, so no smaller
		// neighbour is looked for.
		E ceilingAndFloorevicalueE = (E) getInLeaf(ln, key);		
		return  ceilingAndFloorevicalueE;
	}
		
	/**
	 * Returns the first (lowest) Cell, or the first BCell if there are no Cells.
	 * 
	 *  NoSuchElementException - if this set is empty
	 */
	@Override
	public E first() {
		
		// The size field counts only tree Cells; with none, the BCell set supplies the answer, and
		// TreeSet.first throws NoSuchElementException when that set is empty too.
		if (size == 0) {
			return treeSetBCell.first();
		}

		// Follow the leftmost path from root down to a leaf node
		LeafNode leafNode = findFirstLeafNode(root);

		// With at least one Cell the leftmost leaf is not empty, because leaves only gain entries
		// and a split keeps eight entries in the left half, so slot 0 holds the lowest ordinal.
		return (E) leafNode.elem00;
	}
	
	/**
	 * Counts both stores, so a set holding only BCells is not empty.
	 */
	@Override
	public boolean isEmpty() {
		return (size() == 0);
	}
	
	/**
	 * Returns the last BCell if there is one, otherwise the last Cell in the tree.
	 * 
	 *  NoSuchElementException - if this set is empty
	 */
	@Override
	public E last() {
		
		// first() prefers Cells and last() prefers BCells, so BCells act as ordered after all
		// Cells; TreeSet.last signals an empty BCell set with NoSuchElementException, which is
		// caught so the search falls back to the tree.
		try {
			return treeSetBCell.last();
		} catch (NoSuchElementException excp) {
		}
		
		// The BCell set is known to be empty here, so size() counts only tree Cells and this tests
		// for zero Cells.
		if (size() == 0) {
			throw new NoSuchElementException();
		}

		// Search last key of leaf node
		LeafNode leafNode = findLastLeafNode(root);
		// This local shadows the size field; it holds the entry count of the rightmost leaf, 1 to
		// 16, and picks that leaf's highest filled slot, so 5 entries pick elem04.
		int size; 
		Cell c = null;

		switch (size = leafNode.getSize()) {
		case 16: 
			c = leafNode.elem15;
			break;
		case 15: 
			c = leafNode.elem14;
			break;
		case 14: 
			c = leafNode.elem13;
			break;
		case 13: 
			c = leafNode.elem12;
			break;
		case 12: 
			c = leafNode.elem11;
			break;
		case 11: 
			c = leafNode.elem10;
			break;
		case 10: 
			c = leafNode.elem09;
			break;
		case 9: 
			c = leafNode.elem08;
			break;
		case 8: 
			c = leafNode.elem07;
			break;
		case 7: 
			c = leafNode.elem06;
			break;
		case 6: 
			c = leafNode.elem05;
			break;
		case 5: 
			c = leafNode.elem04;
			break;
		case 4: 
			c = leafNode.elem03;
			break;
		case 3: 
			c = leafNode.elem02;
			break;
		case 2: 
			c = leafNode.elem01;
			break;
		case 1: 
			c = leafNode.elem00;
			break;
		}
		
		return (E) c;
	}
	
	/**
	 * Returns an iterator over the Cell elements in ascending order.
	 * BCell elements are not visited; remove does nothing.
	 */
	@Override
	public Iterator<E> iterator() {
		// Each call starts a fresh walk from the leftmost leaf of the current root.
		return new BPlusTreeSetCell1Iterator<E>();
	}

	/**
	 * Returns a spliterator over the same Cell elements that iterator() visits.
	 */
	@Override
	public Spliterator<E> spliterator() {
		// The flags state that Cells arrive in ascending ordinal order with no duplicates or
		// nulls; the size is reported as unknown.
		return Spliterators.spliteratorUnknownSize(iterator(),
				Spliterator.ORDERED | Spliterator.DISTINCT | Spliterator.NONNULL);
	}
		
	// Iterator for ascending order, does not support remove
	class BPlusTreeSetCell1Iterator<E> implements Iterator<E> {

		// Current leaf node on iteration
		LeafNode currentLeafNode;
		
		// Offset of entries in node for iteration
		int offset;

		/**
		 * The walk starts at the leftmost leaf, and offset starts at 0, the default int value.
		 */
		BPlusTreeSetCell1Iterator() {
			// Follow the leftmost path from root down to a leaf node
			currentLeafNode = findFirstLeafNode(root);
		}

		/**
		 * hasNext moves the cursor: while offset has run past the current leaf's entry count, it
		 * steps along the next link and resets offset to 0, which also skips an empty leaf such as
		 * the only leaf of an empty tree. next() never changes leaf itself, so hasNext must be
		 * called before each next().
		 */
		@Override
		public final boolean hasNext() {
			if (currentLeafNode == null) {
				return false;
			}

			// Iterate by the number of entries in leaf node
			while (offset >= currentLeafNode.getSize()) {
				// Forward leaf node
				currentLeafNode = currentLeafNode.next;
				// The rightmost leaf has no next link, so the walk ends here.
				if (currentLeafNode == null) {
					return false;
				}
				offset = 0;
			}
			return true;
		}

		@Override
		public final E next() {
			E e;
			// Reads the slot at offset, relying on hasNext having already moved past any exhausted
			// leaf; offset 9 returns elem09 and leaves offset at 10.
			if (offset == 0) {
				e = (E) currentLeafNode.elem00;
			} 
			else if (offset == 1) {
				e = (E) currentLeafNode.elem01;
			}
			else if (offset == 2) {
				e = (E) currentLeafNode.elem02;
			}
			else if (offset == 3) {
				e = (E) currentLeafNode.elem03;
			}
			else if (offset == 4) {				
				e = (E) currentLeafNode.elem04;
			}
			else if (offset == 5) {
				e = (E) currentLeafNode.elem05;
			}
			else if (offset == 6) {
				e = (E) currentLeafNode.elem06;
			}
			else if (offset == 7) {
				e = (E) currentLeafNode.elem07;
			}
			else if (offset == 8) {
				e = (E) currentLeafNode.elem08;
			}
			else if (offset == 9) {
				e = (E) currentLeafNode.elem09;
			}
			else if (offset == 10) {
				e = (E) currentLeafNode.elem10;
			}
			else if (offset == 11) {
				e = (E) currentLeafNode.elem11;
			}
			else if (offset == 12) {
				e = (E) currentLeafNode.elem12;
			}
			else if (offset == 13) {
				e = (E) currentLeafNode.elem13;
			}
			else if (offset == 14) {
				e = (E) currentLeafNode.elem14;
			}
			else {			
				e = (E) currentLeafNode.elem15;
			}
			offset++;
			return e;
		}

		@Override
		public final void remove() {
		}
	}
	
	/**
	 * Returns the number of Cell and BCell entries in this set.
	 */
	@Override
	public int size() {
		// The two stores never share an element, because add and addAll route each element by its
		// type, so the sum is the element count.
		return size+treeSetBCell.size();
	}
	
	/**
	 * Removes all elements from this set and resets the add cache.
	 */
	@Override
	public void clear() {

		// The root is always an internal node with at least one child, so lookups never meet a
		// bare leaf at the top; here that child is a single empty leaf.
		root = new InternalNode();
		// The constructor has already set ikey00 to Long.MAX_VALUE, and getInternalNode never
		// reads ikey00 when it picks a child.
		root.ikey00 = Long.MAX_VALUE;
		root.ichild00 = new LeafNode();
		// The parent link lets a later split of this leaf find the node that must take its new
		// sibling.
		root.ichild00.parent = root;
		// The root now has one child, so a size of 1 makes findLastLeafNode take ichild00.
		root.incSize();
		size = 0;

		treeSetBCell.clear();
		// Resetting the cache stops add from inserting into a leaf of the discarded tree; these
		// are the same values as the field initializers.
		cachedLeafNode=null;
		previousKey =-2L;
		cachedMaxKey = Long.MAX_VALUE;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// NavigableSet
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns true if this set contains the specified element.
	 */
	@Override
	public boolean contains(Object e) {
		// Routing by type matches add, so a BCell is looked for only in treeSetBCell.
		if (e instanceof BCell) {
			return treeSetBCell.contains(e);
		}
		if (!(e instanceof Cell))
			return false;

		Cell c = (Cell) e;
		
		// Only the ordinal is compared, so any Cell whose ordinal is stored reports true, even
		// when it is a different object.
		long key = c.getOrdinal();

		InternalNode inode;
		Node cur = root;
		while (cur instanceof InternalNode) {
			inode = (InternalNode) cur;
			cur = getInternalNode(inode, key);
		}
		// Search leaf nodes
		LeafNode ln = (LeafNode) cur;

		// findInLeaf compares the key against all sixteen key slots of the chosen leaf.
		return findInLeaf(ln, key);
	}

	/**
	 * Adds the specified element to this set.
	 */
	@Override
	public boolean add(E e) {   
		
		// Null is rejected up front, before it could reach the instanceof checks or the Cell cast.
		if (e == null) {
			throw new java.lang.NullPointerException();			
		}

		// The BCell test comes first, so a BCell is kept only in treeSetBCell and never reaches
		// the tree.
		if (e instanceof BCell) {
			return treeSetBCell.add(e);	
		}
		
		Node newNode;
		// An element that is neither a BCell nor a Cell fails this cast with a ClassCastException.
		Cell c = (Cell) e;
		
		// Optimization for add with ordered entires
		if (CACHE && cachedLeafNode !=null) {
			long key = c.getOrdinal();
			// Fast path for ascending input: a key at or above previousKey passes the separators
			// that led to the cached leaf, so it belongs there unless it reaches the next leaf's
			// first key. For example, with previousKey 40 and cachedMaxKey 100, key 57 goes
			// straight to the cached leaf, while key 120 or key 30 takes the full descent.
			if ( previousKey <= key && key < cachedMaxKey) {
				// addAtLeaf skips the descent but still splits the leaf and, through parent links,
				// its ancestors when they are full.
				newNode = root.addAtLeaf(cachedLeafNode, c, this);
				// EXISTNODE is one shared instance and Node does not override equals, so this is
				// an identity test for the duplicate signal.
				if(EXISTNODE.equals(newNode)) {
					// previousKey is updated even for a duplicate, because LeafNode.add has moved
					// the cache to the leaf that holds that key.
					previousKey = key;
					return false;
				}
			}
			else {
				// The cache is dropped before the full descent; LeafNode.add sets it again to
				// whichever leaf takes the key.
				cachedLeafNode = null;
				newNode = root.add(c, this);
				if(EXISTNODE.equals(newNode)) {
					previousKey = key;
					return false;
				}
			}
			// On the cache branch each insert records its key here; after clear() the first add
			// finds no cached leaf and leaves previousKey at -2, which admits any key below
			// cachedMaxKey while the tree has one leaf.
			previousKey = key;
		}
		else {
			// With no cached leaf, the Cell is placed by descending from root.
			newNode = root.add(c, this);
			if (EXISTNODE.equals(newNode)) {
				return false;
			}
		}

		// A non-null result is the new right sibling made when the old root itself split, so the
		// tree grows one level.
		if (newNode != null) {
			InternalNode newRoot = new InternalNode();
			// getInternalNode never reads ikey00, so 0 only fills the slot; keys below ikey01 go
			// to the old root and the rest to the new sibling, so with ikey01 = 500, key 499 goes
			// left and key 500 goes right.
			newRoot.ikey00 = 0;
			// The separator is the sibling's lowest key: key00 for a leaf, or for an internal node
			// the ikey00 it took over from the split.
			newRoot.ikey01 = newNode.getFirstKey();
			newRoot.ichild00 = root;
			newRoot.ichild01 = newNode;
			newRoot.setSize(2);
			// Both halves need the new root as parent so that a later split of either one can
			// insert its sibling here.
			root.parent = newRoot;
			newNode.parent = newRoot;
			root = newRoot;	
		}

		// Counted only after a real insert, because duplicates have already returned false.
		size++;
		return true;
	}

	/**
	 * Returns true when at least one element was new; BCells go straight to their set, and every
	 * other element, null included, passes through add with its null check and Cell cast.
	 */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean r = false;
		for(E e : c) {
			if (e instanceof BCell) {
				r |= treeSetBCell.add(e);
			}
			else {
				r |= this.add(e);
			}
		}
		return r;
	}

	/**
	 * Follow the leftmost path from root, find leaf node
	 * 
	 * @param node
	 * @return leafnode
	 */
	private static LeafNode findFirstLeafNode(InternalNode node) {
		// Follows ichild00 at each level; ichild00 is never null, because clear() and the new-root
		// step set it, inserts write slot 1 or higher, and splits move only the upper children.
		Node n = node;
		while (n instanceof InternalNode) {
			node = (InternalNode) n;
			n = node.ichild00;
		}
		return (LeafNode) n;
	}
	/**
	 * Follows the highest filled child at each level: a node with n children keeps them in
	 * ichild00 through the slot numbered n-1, so a size of 9 picks ichild08.
	 */
	private static LeafNode findLastLeafNode(InternalNode node) {
		Node n = node;
		while (n instanceof InternalNode) {
			node = (InternalNode) n;
			n = null;
			switch (node.getSize()) {
			case 17: 
				n = node.ichild16;
				break;
			case 16: 
				n = node.ichild15;
				break;
			case 15: 
				n = node.ichild14;
				break;
			case 14: 
				n = node.ichild13;
				break;
			case 13: 
				n = node.ichild12;
				break;
			case 12: 
				n = node.ichild11;
				break;
			case 11: 
				n = node.ichild10;
				break;
			case 10: 
				n = node.ichild09;
				break;
			case 9: 
				n = node.ichild08;
				break;
			case 8: 
				n = node.ichild07;
				break;
			case 7: 
				n = node.ichild06;
				break;
			case 6: 
				n = node.ichild05;
				break;
			case 5: 
				n = node.ichild04;
				break;
			case 4: 
				n = node.ichild03;
				break;
			case 3: 
				n = node.ichild02;
				break;
			case 2: 
				n = node.ichild01;
				break;
			case 1: 
				n = node.ichild00;
				break;
			}
		}
		return (LeafNode) n;
	}
		
	/**
	 * Select the child whose key range contains the key
	 * 
	 * @param node
	 * @param key
	 * @return internal node or leaf node
	 */
	private static Node getInternalNode(InternalNode node, long key) {	
		// Picks the child whose key range holds key, using a fixed tree of four or five
		// comparisons: child i takes keys from ikey i up to just below ikey i+1, and child 0 takes
		// everything below ikey01. Unused slots hold Long.MAX_VALUE, so smaller keys never pass
		// the last filled child. Example: with ikey01 = 100, ikey02 = 200 and all higher slots
		// unused, key 150 is below ikey08, ikey04 and ikey02 but not below ikey01, so ichild01 is
		// returned.
		if (key < node.ikey08) {
			if (key < node.ikey04) {
				if (key < node.ikey02) {
					return key < node.ikey01 ? node.ichild00 : node.ichild01;
				} else {
					return key < node.ikey03 ? node.ichild02 : node.ichild03;
				}
			} else {
				if (key < node.ikey06) {
					return key < node.ikey05 ? node.ichild04 : node.ichild05;
				} else {
					return key < node.ikey07 ? node.ichild06 : node.ichild07;
				}
			}
		}
		else {
			if (key < node.ikey12) {
				if (key < node.ikey10) {
					return key < node.ikey09 ? node.ichild08 : node.ichild09;
				} else {
					return key < node.ikey11 ? node.ichild10 : node.ichild11;
				}
			} else {
				if (key < node.ikey14) {
					return key < node.ikey13 ? node.ichild12 : node.ichild13;
				} else {
					return key < node.ikey15 ? node.ichild14 : (key < node.ikey16 ? node.ichild15 : node.ichild16);
				}
			}
		}
	}
	
	private static Node findInternalNode(InternalNode node, long key) {	
		// When key exists in internal node, return null
		if (key!=node.ikey00 && key!= node.ikey01 && key!= node.ikey02 && key!= node.ikey03
		 && key!= node.ikey04 && key!= node.ikey05 && key!= node.ikey06 && key!= node.ikey07
		 && key!= node.ikey08 && key!= node.ikey09 && key!= node.ikey10 && key!= node.ikey11
		 && key!= node.ikey12 && key!= node.ikey13 && key!= node.ikey14 && key!= node.ikey15
		 && key!= node.ikey16) {
			return getInternalNode(node, key);	
		}
		return null;
	}
	
	/**
	 * Insert key and child node into an internal node that has space left
	 * 
	 * @param node
	 * @param key
	 */
	private static void insertInternalNode(InternalNode node, long key, Node newNode) {
		
		// 0 to 8
		if (key < node.ikey08) {
			// 0 to 4
			if (key < node.ikey04) {

				// Insert node[i] to node[i+1] to make space
				// 0 to 2
				if (key < node.ikey02) {
					// 0 to 1
					if (key < node.ikey01) {
						// insert 1
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;
						node.ikey06 = node.ikey05;
						node.ikey05 = node.ikey04;
						node.ikey04 = node.ikey03;
						node.ikey03 = node.ikey02;
						node.ikey02 = node.ikey01;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ichild06 = node.ichild05;
						node.ichild05 = node.ichild04;
						node.ichild04 = node.ichild03;
						node.ichild03 = node.ichild02;
						node.ichild02 = node.ichild01;
						// Slot 1 is written only after every entry from slot 1 upward has moved
						// one slot right; the shift runs from slot 16 downward, so each value is
						// copied before it is overwritten.
						node.ikey01 = key;
						node.ichild01 = newNode;
					}
					// insert 2
					else {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;
						node.ikey06 = node.ikey05;
						node.ikey05 = node.ikey04;
						node.ikey04 = node.ikey03;
						node.ikey03 = node.ikey02;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ichild06 = node.ichild05;
						node.ichild05 = node.ichild04;
						node.ichild04 = node.ichild03;
						node.ichild03 = node.ichild02;
						// Example: with ikey01 = 100 and ikey02 = 200, key 150 shifts slots 2 to
						// 15 up one slot, giving 100, 150, 200, and the new child sits at index 2,
						// just right of the child it split from.
						node.ikey02 = key;
						node.ichild02 = newNode;
					}
				}
				// Insert 3 to 4
				else {
					// Insert 3
					if (key < node.ikey03) {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;
						node.ikey06 = node.ikey05;
						node.ikey05 = node.ikey04;
						node.ikey04 = node.ikey03;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ichild06 = node.ichild05;
						node.ichild05 = node.ichild04;
						node.ichild04 = node.ichild03;
						node.ikey03 = key;
						node.ichild03 = newNode;
					}
					// Insert 4
					else {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;
						node.ikey06 = node.ikey05;
						node.ikey05 = node.ikey04;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ichild06 = node.ichild05;
						node.ichild05 = node.ichild04;
						node.ikey04 = key;
						node.ichild04 = newNode;
					}
				}				
			}
			// 5 to 8
			else {
				// 5 to 6
				if (key < node.ikey06) {
					if (key < node.ikey05) {
						// insert 5
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;
						node.ikey06 = node.ikey05;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ichild06 = node.ichild05;
						node.ikey05 = key;
						node.ichild05 = newNode;
					}
					else {
						// insert 6
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;
						node.ikey07 = node.ikey06;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ichild07 = node.ichild06;
						node.ikey06 = key;
						node.ichild06 = newNode;
					}
				}
				// Insert 7 or 8
				else {
					// Insert 7
					if (key < node.ikey07) {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;
						node.ikey08 = node.ikey07;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ichild08 = node.ichild07;
						node.ikey07 = key;
						node.ichild07 = newNode;
					}
					// Insert 8
					else {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;
						node.ikey09 = node.ikey08;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ichild09 = node.ichild08;
						node.ikey08 = key;
						node.ichild08 = newNode;
					}
				}
			}
		}
		// 9 to 16
		else {
			// 9 to 12
			if (key < node.ikey12) {
				if (key < node.ikey10) {
					// insert 9
					if (key < node.ikey09) {
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;
						node.ikey10 = node.ikey09;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ichild10 = node.ichild09;
						node.ikey09 = key;
						node.ichild09 = newNode;
					}
					else {
					// insert 10
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						node.ikey13 = node.ikey12;
						node.ikey12 = node.ikey11;
						node.ikey11 = node.ikey10;

						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ichild13 = node.ichild12;
						node.ichild12 = node.ichild11;
						node.ichild11 = node.ichild10;
						node.ikey10 = key;
						node.ichild10 = newNode;
					}
				}
				else 	
				if (key < node.ikey11 ) {
					// insert 11
					node.ikey16 = node.ikey15;
					node.ikey15 = node.ikey14;
					node.ikey14 = node.ikey13;
					node.ikey13 = node.ikey12;
					node.ikey12 = node.ikey11;

					node.ichild16 = node.ichild15;
					node.ichild15 = node.ichild14;
					node.ichild14 = node.ichild13;
					node.ichild13 = node.ichild12;
					node.ichild12 = node.ichild11;
					node.ikey11 = key;
					node.ichild11 = newNode;
				}
				// insert 12
				else {
					node.ikey16 = node.ikey15;
					node.ikey15 = node.ikey14;
					node.ikey14 = node.ikey13;
					node.ikey13 = node.ikey12;
					node.ichild16 = node.ichild15;
					node.ichild15 = node.ichild14;
					node.ichild14 = node.ichild13;
					node.ichild13 = node.ichild12;
					node.ikey12 = key;
					node.ichild12 = newNode;
				}
			}
			else {
				// 13
				if (key < node.ikey14) {
					if (key < node.ikey13) {
					    // insert 13
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						node.ikey14 = node.ikey13;
						
						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ichild14 = node.ichild13;
						node.ikey13 = key;
						node.ichild13 = newNode;
					}
					else {
						// insert 14
						node.ikey16 = node.ikey15;
						node.ikey15 = node.ikey14;
						
						node.ichild16 = node.ichild15;
						node.ichild15 = node.ichild14;
						node.ikey14 = key;
						node.ichild14 = newNode;
					}
				}
				else {
					// insert 15
					if (key < node.ikey15) {	
						// The key lies between ikey14 and ikey15, so only slot 15 moves up to slot
						// 16.
						node.ikey16 = node.ikey15;
						node.ikey15 = key;
						node.ichild16 = node.ichild15;
						node.ichild15 = newNode;
					}
					// insert 16
					else {
						// Slot 16 is free because callers insert only into a node holding fewer
						// than INTERNALSIZE children, so no shift is needed.
						node.ikey16 = key;
						node.ichild16 = newNode;
					}
				}
			}
		}
	}
		
	/**
	 * Traverse all internal nodes from root, find leaf node
	 */
	private static LeafNode findLeafNode(InternalNode node, long key) {
		// The same descent that floor and contains write inline; InternalNode.add calls it on
		// root, so it ends at the leaf whose range holds key.
		Node n = node;
		while (n instanceof InternalNode) {
			node = (InternalNode) n;
			n = getInternalNode(node, key);
		}
		return (LeafNode) n;
	}
	
	/**
	 * Find element in leaf node
	 * @param node
	 * @param key
	 */
	private static boolean findInLeaf(LeafNode node, long key) {
		
		// If the key already exsits in the node
		if (key== node.key00 || key== node.key01 
		 || key== node.key02 || key== node.key03
		 || key== node.key04 || key== node.key05
		 || key== node.key06 || key== node.key07
		 || key== node.key08 || key== node.key09
		 || key== node.key10 || key== node.key11
		 || key== node.key12 || key== node.key13
		 || key== node.key14 || key== node.key15) {
			// The entry count is not consulted: slots past it hold Long.MAX_VALUE, set by the
			// constructor and by split, so they do not match ordinals below that value.
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the Cell stored under key, testing slots from 0 upward, or null when no slot
	 * matches; floor calls it, and ceiling reaches it through floor.
	 */
	private static Object getInLeaf(LeafNode node, long key) {
		
		Object r = null;
		// If the key already exsits in the node
		if (key == node.key00) {
			r = node.elem00;
		}
		else if (key == node.key01) {
			r = node.elem01;
		}
		else if (key == node.key02) {
			r = node.elem02;
		}
		else if (key == node.key03) {
			r = node.elem03;
		}
		else if (key == node.key04) {
			r = node.elem04;
		}
		else if (key == node.key05) {
			r = node.elem05;
		}
		else if (key == node.key06) {
			r = node.elem06;
		}
		else if (key == node.key07) {
			r = node.elem07;
		}
		else if (key == node.key08) {
			r = node.elem08;
		}
		else if (key == node.key09) {
			r = node.elem09;
		}
		else if (key == node.key10) {
			r = node.elem10;
		}
		else if (key == node.key11) {
			r = node.elem11;
		}
		else if (key == node.key12) {
			r = node.elem12;
		}
		else if (key == node.key13) {
			r = node.elem13;
		}
		else if (key == node.key14) {
			r = node.elem14;
		}
		else if (key == node.key15) {
			r = node.elem15;
		}
		return r;
	}

	/**
	 * 'Insert' leaf element in node (no need to expand)
	 * 
	 * 0 to 8 -> 9 to 16
	 * 0 to 4 -> 5 to 8
	 * 0 to 2 -> 3 to 4
	 * 0 to 1 -> 2
	 * 
	 * @param node
	 * @param e
	 * @param key
	 */
	private static void insertLeafElement(LeafNode node, Cell e, long key) {
		// 0 to 8
		
		if (key < node.key08) {
			// 0 to 4
			if (key < node.key04) {
				// 0 to 2
				if (key < node.key02) {
					// 0 to 1
					if (key < node.key01) {
						// insert 0
						if (key < node.key00) {
							// Shifting runs from slot 15 downward, so each key and element is
							// copied before it is overwritten; slot 15's old content is dropped,
							// which holds only because callers insert while fewer than LEAFSIZE
							// entries are present.
							node.key15 = node.key14;
							node.key14 = node.key13;
							node.key13 = node.key12;
							node.key12 = node.key11;
							node.key11 = node.key10;
							node.key10 = node.key09;
							node.key09 = node.key08;
							node.key08 = node.key07;
							node.key07 = node.key06;
							node.key06 = node.key05;
							node.key05 = node.key04;
							node.key04 = node.key03;
							node.key03 = node.key02;
							node.key02 = node.key01;
							node.key01 = node.key00;

							node.elem15 = node.elem14;
							node.elem14 = node.elem13;
							node.elem13 = node.elem12;
							node.elem12 = node.elem11;
							node.elem11 = node.elem10;
							node.elem10 = node.elem09;
							node.elem09 = node.elem08;
							node.elem08 = node.elem07;
							node.elem07 = node.elem06;
							node.elem06 = node.elem05;
							node.elem05 = node.elem04;
							node.elem04 = node.elem03;
							node.elem03 = node.elem02;
							node.elem02 = node.elem01;
							node.elem01 = node.elem00;
							// Example: with keys 10, 20 and 30, key 5 is below every tested slot
							// and lands here, giving 5, 10, 20, 30.
							node.key00 = key;
							node.elem00 = e;
						}
						// insert 1
						else {
							node.key15 = node.key14;
							node.key14 = node.key13;
							node.key13 = node.key12;
							node.key12 = node.key11;
							node.key11 = node.key10;
							node.key10 = node.key09;
							node.key09 = node.key08;
							node.key08 = node.key07;
							node.key07 = node.key06;
							node.key06 = node.key05;
							node.key05 = node.key04;
							node.key04 = node.key03;
							node.key03 = node.key02;
							node.key02 = node.key01;

							node.elem15 = node.elem14;
							node.elem14 = node.elem13;
							node.elem13 = node.elem12;
							node.elem12 = node.elem11;
							node.elem11 = node.elem10;
							node.elem10 = node.elem09;
							node.elem09 = node.elem08;
							node.elem08 = node.elem07;
							node.elem07 = node.elem06;
							node.elem06 = node.elem05;
							node.elem05 = node.elem04;
							node.elem04 = node.elem03;
							node.elem03 = node.elem02;
							node.elem02 = node.elem01;
							node.key01 = key;
							node.elem01 = e;
						}
					}
					// Insert 2
					else {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;
						node.key07 = node.key06;
						node.key06 = node.key05;
						node.key05 = node.key04;
						node.key04 = node.key03;
						node.key03 = node.key02;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.elem07 = node.elem06;
						node.elem06 = node.elem05;
						node.elem05 = node.elem04;
						node.elem04 = node.elem03;
						node.elem03 = node.elem02;
						// Example: with keys 10, 20 and 30, key 25 is below key02 but not below
						// key01, so 30 moves to slot 3 and 25 takes slot 2.
						node.key02 = key;
						node.elem02 = e;
					}
				}
				// Insert 3 to 4
				else {
					// Insert 3
					if (key < node.key03) {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;
						node.key07 = node.key06;
						node.key06 = node.key05;
						node.key05 = node.key04;
						node.key04 = node.key03;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.elem07 = node.elem06;
						node.elem06 = node.elem05;
						node.elem05 = node.elem04;
						node.elem04 = node.elem03;
						node.key03 = key;
						node.elem03 = e;
					}
					// Insert 4
					else {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;
						node.key07 = node.key06;
						node.key06 = node.key05;
						node.key05 = node.key04;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.elem07 = node.elem06;
						node.elem06 = node.elem05;
						node.elem05 = node.elem04;
						node.key04 = key;
						node.elem04 = e;
					}
				}
			}
			// 5 to 8
			else {
				// 5 to 6
				if (key < node.key06) {
					if (key < node.key05) {
						// insert 5
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;
						node.key07 = node.key06;
						node.key06 = node.key05;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.elem07 = node.elem06;
						node.elem06 = node.elem05;
						node.key05 = key;
						node.elem05 = e;
					}
					else {
						// insert 6
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;
						node.key07 = node.key06;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.elem07 = node.elem06;
						node.key06 = key;
						node.elem06 = e;
					}
				}
				// Insert 7 to 8
				else {
					// Insert 7
					if (key < node.key07) {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;
						node.key08 = node.key07;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.elem08 = node.elem07;
						node.key07 = key;
						node.elem07 = e;
					}
					// Insert 8
					else {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;
						node.key09 = node.key08;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.elem09 = node.elem08;
						node.key08 = key;
						node.elem08 = e;
					}
				}
			}
		}
		// 9 to 16
		else {
			// 9 to 12
			if (key < node.key12) {
				if (key < node.key10) {
					// 9 to 10
					if (key < node.key09) {
						// Insert 9
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;
						node.key10 = node.key09;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.elem10 = node.elem09;
						node.key09 = key;
						node.elem09 = e;
					}
					// Insert 10
					else {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;
						node.key11 = node.key10;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.elem11 = node.elem10;
						node.key10 = key;
						node.elem10 = e;
					}
				}
				else {
					// Insert 11
					if (key < node.key11) {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;
						node.key12 = node.key11;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.elem12 = node.elem11;
						node.key11 = key;
						node.elem11 = e;
					}
					// Insert 12
					else {
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.key13 = node.key12;

						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.elem13 = node.elem12;
						node.key12 = key;
						node.elem12 = e;
					}
				}
			}
			else {
				// 13 , 14, 15
				if (key < node.key14) {
					if (key < node.key13) {
						// 13
						node.key15 = node.key14;
						node.key14 = node.key13;
						node.elem15 = node.elem14;
						node.elem14 = node.elem13;
						node.key13 = key;
						node.elem13 = e;
					}
					else {
						// 14 insert
						node.key15 = node.key14;
						node.elem15 = node.elem14;
						node.key14 = key;
						node.elem14 = e;
					}
				}
				else {
					// 15
					node.key15 = key;
					// The key is not below key14, and with fewer than sixteen entries slot 15 is
					// empty, so it is written without a shift.
					node.elem15 = e;
				}
			}
		}	
	}

	/////////////////////
	// Node Classes
	/////////////////////
	
	private static abstract class Node {

		/**
		 * Filled entries for a leaf, or filled children for an internal node; split sets it and
		 * each insert then increments it.
		 */
		private int size;

		/**
		 * Null only for the root; the insert loops follow these links upward after a split, so
		 * every child must point at the node that holds it.
		 */
		public InternalNode parent;

		public final void setSize(int i) { 
			size = i; 
		}
		
		public final int getSize() { 
			return size; 
		}
		
		public final void incSize() { 
			size++; 
		}
		
		/**
		 * Lowest key of the node, used as its separator when it is inserted into its parent after
		 * a split.
		 */
		public abstract long getFirstKey();
		
		/**
		 * Returns EXISTNODE for a duplicate ordinal, null when nothing more is needed, or
		 * otherwise a new sibling node; the outer set's cache fields are updated through bpt.
		 */
		public abstract Node add(Cell c, BPlusTreeSetCell1 bpt);
		
		public abstract Node addAtLeaf(LeafNode n, Cell c, BPlusTreeSetCell1 bpt);

	}

	/**
	 * Holds up to INTERNALSIZE children with one key each; ikey i is the lower bound of keys
	 * routed to ichild i, and getSize() counts the filled children.
	 */
	private static class InternalNode extends Node {

		long ikey00, ikey01, ikey02, ikey03, ikey04, ikey05, ikey06, ikey07, ikey08;
		/**
		 * Every key slot starts at Long.MAX_VALUE, ikey16 through this initializer and the rest in
		 * the constructor, which marks the slot unused and keeps keys from being routed past the
		 * last filled child.
		 */
		long ikey09, ikey10, ikey11, ikey12, ikey13, ikey14, ikey15, ikey16 = Long.MAX_VALUE;		

		Node ichild00, ichild01, ichild02, ichild03, ichild04, ichild05, ichild06, ichild07, ichild08;
		Node ichild09, ichild10, ichild11, ichild12, ichild13, ichild14, ichild15, ichild16;

		public InternalNode() {
			ikey15 = ikey14 = ikey13 = ikey12 = ikey11 = ikey10 = ikey09 = ikey08 = ikey07 = ikey06 = ikey05 = ikey04 = ikey03 = ikey02 = ikey01 = ikey00 = Long.MAX_VALUE;
		}

		@Override
		public long getFirstKey() { 
			return ikey00; 
		}
		
		/**
		 * Add a Cell below this internal node
		 * 
		 * @param e
		 * @param bpt
		 * @return EXISTNODE if the element exists, null if no new root level is needed,
		 *         otherwise the new sibling of the split top node
		 */
		public final Node add(Cell e, BPlusTreeSetCell1 bpt) {
			
			InternalNode newInternal = null;

			// 1. Search leaf nodes
			long key = e.getOrdinal();
			// Descends from this node, which add calls on root, to the leaf whose range holds the
			// key.
			LeafNode leafNode = findLeafNode(this, key);
			
			if (leafNode == null) {
				return EXISTNODE;
			}
			
			// 2. Add leaf node
			Node newNode = leafNode.add(e, bpt);
			
			// If leaf node has already existed
			if (newNode == EXISTNODE) {
				return EXISTNODE;
			}
			
			// If node does not need to split
			if (newNode == null) {
				return null;
			}
			
			// 3. Add internal node
			newInternal = newNode.parent;			
			// Each pass inserts newNode just right of its left neighbour in newInternal; if that
			// parent is full, it is split first and the right half becomes the node to insert one
			// level up, until a parent has room or the split node has no parent.
			while (true) {
				
				boolean needSplit = newInternal.getSize() == INTERNALSIZE;
				
				// If no need to split
				if (!needSplit) {					
					// Insert node key where leafnode has split
					insertInternalNode(newInternal, newNode.getFirstKey(), newNode);
					newInternal.incSize();
					return null;
				}
				
				// split leaves 9 children in newInternal and moves 8 to in; in's first key, the
				// old ikey09, decides which half takes newNode.
				InternalNode in = (InternalNode) newInternal.split();
				// Insert key to split node
				if (newNode.getFirstKey() < in.getFirstKey()) {
					// A key below the right half's first key belongs in the left half, and
					// newNode's parent link already points there.
					insertInternalNode(newInternal, newNode.getFirstKey(), newNode);	
					newInternal.incSize();
				}
				else {
					// Insert key and node into the new split node
					insertInternalNode(in, newNode.getFirstKey(), newNode);					
					// newNode moves into the right half, so its parent link must follow.
					newNode.parent = in;
					in.incSize();
				}
				
				// The right half now needs a slot in the next parent up; split gave it the same
				// parent as newInternal.
				newNode = in;
				newInternal = newNode.parent;
				if (newInternal == null) {
					// newInternal was the root, so the caller builds a new root above both halves.
					return newNode;
				}
			}
		}
		
		/**
		 * Add a Cell directly at the given (cached) leaf node
		 * 
		 * @param leafNode
		 * @param e
		 * @param bpt
		 * @return EXISTNODE if the element exists, null if no new root level is needed,
		 *         otherwise the new sibling of the split top node
		 */
		public final Node addAtLeaf(LeafNode leafNode, Cell e, BPlusTreeSetCell1 bpt) {
			
			// Runs the same climb as add but starts at the cached leaf passed in and never
			// descends; the receiving InternalNode's own fields are not used.
			InternalNode newInternal = null;

			e.getOrdinal();
			
			// Add leaf node
			Node newNode = leafNode.add(e, bpt);
			
			// If leaf node has already existed
			if (newNode == EXISTNODE) {
				return EXISTNODE;
			}
			
			// If node does not need to split
			if (newNode == null) {
				return null;
			}
			
			// Add internal node
			newInternal = newNode.parent;			
			// Mirrors the loop in add step for step.
			while (true) {
				
				boolean needSplit = newInternal.getSize() == INTERNALSIZE;
				
				// If no need to split
				if (!needSplit) {					
					// Insert node key where leafnode has split
					insertInternalNode(newInternal, newNode.getFirstKey(), newNode);
					newInternal.incSize();
					return null;
				}
				
				InternalNode in = (InternalNode) newInternal.split();
				// Insert key to split node
				if (newNode.getFirstKey() < in.getFirstKey()) {
					insertInternalNode(newInternal, newNode.getFirstKey(), newNode);	
					newInternal.incSize();
				}
				else {
					// Insert key and node into the new split node
					insertInternalNode(in, newNode.getFirstKey(), newNode);					
					newNode.parent = in;
					in.incSize();
				}
				
				newNode = in;
				newInternal = newNode.parent;
				if (newInternal == null) {
					return newNode;
				}
			}
		}
				
		// Split internal node into two nodes
		private final Node split() {
			// Called only on a node holding 17 children: entries 9 to 16 move to a new right node,
			// and entries 0 to 8 stay here.
			InternalNode newInternal = new InternalNode();
			// The new node shares this node's parent; for the root that parent is null, which add
			// uses to detect that a new top level is needed.
			newInternal.parent = parent;
			newInternal.ikey00 = ikey09;
			newInternal.ikey01 = ikey10;
			newInternal.ikey02 = ikey11;
			newInternal.ikey03 = ikey12;
			newInternal.ikey04 = ikey13;
			newInternal.ikey05 = ikey14;
			newInternal.ikey06 = ikey15;
			newInternal.ikey07 = ikey16;

			newInternal.ichild00 = ichild09;
			newInternal.ichild01 = ichild10;
			newInternal.ichild02 = ichild11;
			newInternal.ichild03 = ichild12;
			newInternal.ichild04 = ichild13;
			newInternal.ichild05 = ichild14;
			newInternal.ichild06 = ichild15;
			newInternal.ichild07 = ichild16;

			// Moved children must point at their new holder, or a later split among them would
			// insert its sibling into this node.
			newInternal.ichild00.parent = newInternal;
			newInternal.ichild01.parent = newInternal;
			newInternal.ichild02.parent = newInternal;
			newInternal.ichild03.parent = newInternal;
			newInternal.ichild04.parent = newInternal;
			newInternal.ichild05.parent = newInternal;
			newInternal.ichild06.parent = newInternal;
			newInternal.ichild07.parent = newInternal;
			newInternal.setSize(8);

			// Vacated key slots go back to Long.MAX_VALUE so that getInternalNode no longer routes
			// to the moved children through this node.
			ikey09 = ikey10 = ikey11 = ikey12 = ikey13 = ikey14 = ikey15 = ikey16 = Long.MAX_VALUE;
			// 9 children stay here and 8 go to the new node; the pending insert then leaves 10 and
			// 8, or 9 and 9.
			setSize(9);
			return newInternal;
		}
	}

	/**
	 *  Leaf node contains actual contents
	 */
	private static class LeafNode extends Node {

		/**
		 *  Keys
		 */
		long key00, key01, key02, key03, key04, key05, key06, key07, key08,
		key09, key10, key11, key12, key13, key14, key15;

		/**
		 * Elements
		 */
		Cell elem00, elem01, elem02, elem03, elem04, elem05, elem06, elem07, elem08,
		elem09, elem10, elem11, elem12, elem13, elem14, elem15;

		/**
		 * Previous and next node for sequential search
		 */
		private LeafNode prev = null;
		/**
		 * next links run in ascending key order across all leaves and are what the iterator walks;
		 * split keeps prev in step with them.
		 */
		private LeafNode next = null;

		/**
		 * All key slots start at Long.MAX_VALUE, so sorted inserts and slot lookups work without
		 * checking the entry count.
		 */
		public LeafNode() {
			key15 = key14 = key13 = key12 = key11 = key10 = key09 = key08 = key07 = key06 = key05 = key04 = key03 = key02 = key01 = key00 = Long.MAX_VALUE;
		}
		
		@Override
		public long getFirstKey() { return key00; }
		
		/**
		 * Unsupported
		 */
		@Override
		public Node addAtLeaf(LeafNode n, Cell c, BPlusTreeSetCell1 bpt) {
			return null;
		}

		/**
		 * Add a Cell into leaf node
		 * 
		 * @param e
		 * @param bpt
		 * @return EXISTNODE if the element exists, 
		 *          null if leaf node does not need to split, 
		 *          and new node if leaf node has to split
		 */
		@Override
		public Node add(Cell e, BPlusTreeSetCell1 bpt) {
			
			long key = e.getOrdinal();
			
			// If the key already exsits in the node
			if (findInLeaf(this, key)) {
				// Even for a duplicate the cache moves to this leaf, so a following ordered add
				// can take the fast path; the cache's upper bound is the next leaf's first key.
				if (next != null ) {
					bpt.cachedMaxKey = next.key00;
				}
				else {
					bpt.cachedMaxKey = Long.MAX_VALUE;
				}
				bpt.cachedLeafNode = this; 
				return EXISTNODE;
			}
			
			LeafNode newLeaf = null;
			// The leaf has room, so the key is inserted in place and the tree's shape does not
			// change.
			if (getSize() != LEAFSIZE) 		{
				// Insert
				insertLeafElement(this, e, key);	
				incSize();
				if (next != null ) {
					bpt.cachedMaxKey = next.key00;
				}
				else {
					bpt.cachedMaxKey = Long.MAX_VALUE;
				}
				bpt.cachedLeafNode = this;
			}
			else {
				// Expand node
				newLeaf = split();	

				// Insert to new node
				if (key < newLeaf.getFirstKey()) {
					// A key below the new leaf's first key stays in this leaf; next is now the new
					// leaf, so the cache bound becomes its first key.
					insertLeafElement(this, e, key);
					incSize();
					bpt.cachedMaxKey = next.key00;
					bpt.cachedLeafNode = this;
				}
				else {
					// Otherwise the key goes to the right leaf, whose successor's first key bounds
					// the cache.
					insertLeafElement(newLeaf, e, key);	
					newLeaf.incSize();
					if (newLeaf.next != null ) {
						bpt.cachedMaxKey = newLeaf.next.key00;
					}
					else {
						bpt.cachedMaxKey = Long.MAX_VALUE;
					}
					bpt.cachedLeafNode = newLeaf;
				}			
			}
			// Null when no split happened; otherwise the new right leaf, already linked into the
			// leaf chain but not yet entered in its parent.
			return newLeaf;
		}

		/**
		 * Splits a full leaf: slots 8 to 15 move to a new leaf and slots 0 to 7 stay. Example:
		 * with keys 10 to 160 in steps of 10, keys 10 to 80 stay here and 90 to 160 move, so
		 * adding 85 then goes left and adding 170 goes right.
		 */
		private final LeafNode split() {
			LeafNode newLeaf = new LeafNode();
			// The new leaf takes this leaf's parent; the insert loop enters it there, or moves it
			// to the right half if that parent splits.
			newLeaf.parent = parent;
			newLeaf.key00 = key08;
			newLeaf.key01 = key09;
			newLeaf.key02 = key10;
			newLeaf.key03 = key11;
			newLeaf.key04 = key12;
			newLeaf.key05 = key13;
			newLeaf.key06 = key14;
			newLeaf.key07 = key15;

			newLeaf.elem00 = elem08;
			newLeaf.elem01 = elem09;
			newLeaf.elem02 = elem10;
			newLeaf.elem03 = elem11;
			newLeaf.elem04 = elem12;
			newLeaf.elem05 = elem13;
			newLeaf.elem06 = elem14;
			newLeaf.elem07 = elem15;
			newLeaf.setSize(8);

			// Cleared key slots become Long.MAX_VALUE, so lookups and inserts treat them as empty.
			key08 = key09 = key10 = key11 = key12 = key13 = key14 = key15 = Long.MAX_VALUE;
			setSize(8);

			// The new leaf is spliced into the doubly linked leaf chain right after this one.
			newLeaf.next = next;
			newLeaf.prev = this;

			// Connect previous and next
			if (next != null) {
				next.prev = newLeaf;
			}
			next = newLeaf;
			return newLeaf;		
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Unsupported
	//////////////////////////////////////////////////////////////////////////////
	
	@Override
	public Object clone() {
		// Each unsupported operation logs its own method name at ERROR level to the
		// ROLAPCubes.Loader logger and then throws UnsupportedOperationException.
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "clone");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * There is no single comparator: the tree orders Cells by ordinal, and treeSetBCell orders
	 * BCells by their natural ordering.
	 */
	@Override
	public Comparator<? super E> comparator() { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "comparator");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Only ascending traversal is offered, through iterator().
	 */
	@Override
	public Iterator<E> descendingIterator() { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "descendingIterator");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public NavigableSet<E> descendingSet() { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "descendingSet");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Range views are not offered; floor and ceiling match only exact ordinals, so Cells are
	 * located by ordinal, not by range.
	 */
	@Override
	public NavigableSet<E> headSet(E toElement, boolean inclusive) { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "headSet");
		throw new UnsupportedOperationException();
	}

	@Override
	public SortedSet<E> headSet(E toElement) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "headSet");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * No neighbour lookup beyond an exact ordinal match is offered.
	 */
	@Override
	public E higher(E e) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "higher");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public E lower(E e) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "lower");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Polling would remove an entry, and the tree has no removal path.
	 */
	@Override
	public E pollFirst() { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "pollFirst");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public E pollLast() { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "pollLast");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Entries are not removed one at a time; clear() empties both stores at once.
	 */
	@Override
	public boolean remove(Object o) { 
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "remove");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Like headSet, no sub-range view is built.
	 */
	@Override
	public NavigableSet<E> subSet(E fromElement, boolean fromInclusive,
			E toElement, boolean toInclusive) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "subSet");
		throw new UnsupportedOperationException();
	}

	@Override
	public SortedSet<E> subSet(E fromElement, E toElement) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "subSet");
		throw new UnsupportedOperationException();
	}

	/**
	 * Like headSet, no tail view is built.
	 */
	@Override
	public NavigableSet<E> tailSet(E fromElement, boolean inclusive) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "tailSet");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public SortedSet<E> tailSet(E fromElement) {
		ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, "tailSet");
		throw new UnsupportedOperationException();
	}
}
