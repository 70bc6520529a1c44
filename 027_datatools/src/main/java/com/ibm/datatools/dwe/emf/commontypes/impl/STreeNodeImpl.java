package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesFactory;
import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.STreeNode;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Tree node whose children live in a keyed, ordered map; each child gets an ID built from this
 * node's ID plus a counter, so IDs stay unique beneath one parent.
 */
public class STreeNodeImpl extends SNodeImpl implements STreeNode
{

	/**
	 * The cached value held in the child nodes map.
	 * 
	 * Implementation: this holds the children of the tree node
	 */

	protected EMap	childNodesMap	= null;

	/**
	 * Creates an instance
	 */
	protected STreeNodeImpl()
	{
		super();
	}

	/**
	 * Retrieves the static class that defines this kind of objects.
	 * 
	 * Implementation: this method must be implemented by all non-abstract
	 * objects in a metamodel so that we get access to the object type, which is
	 * necessary to perform any metamodel-related operation. If the object's
	 * declaration is abstract, though, no implementation should be provide.
	 */

	protected EClass eStaticClass()
	{
		return CommontypesPackage.Literals.STREE_NODE;
	}

	/**
	 * Retrieves the map of child entries of the type SNodeMapEntry.
	 * 
	 * Implementation: if this map is accessed for the first time, it is
	 * created.
	 */
	public EMap getChildNodesMap()
	{
		if (childNodesMap == null) {
			// Created lazily so empty nodes carry no map; the trailing 5 is the feature ID that
			// the reflective switches below also use, so the two must stay in step.
			childNodesMap = new EcoreEMap(CommontypesPackage.Literals.SNODE_MAP_ENTRY, SNodeMapEntryImpl.class, this, 5);
		}
		return childNodesMap;
	}

	/**
	 * Removes the reflective feature. Must be provided for classes with
	 * incoming references from non-contained features. Not mandatory though (in
	 * addition to super implementation).
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
	{
		switch (featureID) {
		case 5:
			// Feature 5 is the child map; removing an inverse end for it must go through the
			// list's basic remove so no second notification is raised.
			return ((InternalEList) getChildNodesMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Retrieves the value of the given feature of this object.
	 * 
	 * Implementation: this is a reflective mechanism that allows accessing to
	 * the value of any attribute (or reference) in the object, including
	 * non-explicitly declared one (through inheritance).
	 */

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID) {
		case 5:
			// coreType callers get the EMap itself, others get its java.util.Map view; both are
			// backed by the same entries.
			if (coreType)
				return getChildNodesMap();
			else
				return getChildNodesMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Sets the value of the given feature of this object.
	 * 
	 * Implementation: this is a reflective mechanism that allows setting the
	 * value of any attribute (or reference) in the object, including
	 * non-explicitly declared one (through inheritance).
	 */

	@Override
	public void eSet(int featureID, Object newValue)
	{
		switch (featureID) {
		case 5:
			((EStructuralFeature.Setting) getChildNodesMap()).set(newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsets the value of the given feature of this object. As a mechanic, sets
	 * the feature to the default value, or empties it if many-valued.
	 * 
	 * Implementation: this is a reflective mechanism that allows unsetting the
	 * value of any attribute (or reference) in the object, including
	 * non-explicitly declared one (through inheritance).
	 */

	@Override
	public void eUnset(int featureID)
	{
		switch (featureID) {
		case 5:
			// Unset empties the map rather than nulling it, so later getters still see the same
			// instance.
			getChildNodesMap().clear();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Determines whether the given feature of this object is set to a value
	 * that is different from the default value.
	 * 
	 * Implementation: this is a reflective mechanism that allows knowing
	 * whether the value of any attribute (or reference) in the object,
	 * including non-explicitly declared one (through inheritance), is set or
	 * not.
	 */

	@Override
	public boolean eIsSet(int featureID)
	{
		switch (featureID) {
		case 5:
			// Tests the field directly so asking whether the feature is set never creates the map
			// as a side effect.
			return childNodesMap != null && !childNodesMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Creates a child, stamps it with the next generated ID and stores it under that ID; the
	 * counter only grows, so removed IDs are never reused.
	 */
	public STreeNode addChildNode(EObject childData)
	{
		STreeNode childNode = CommontypesFactory.eINSTANCE.createSTreeNode();

		// generate new ID
		long lastAssignedID = getLastGenID();
		// Incremented before storing, so the first child of a fresh node gets suffix 1 if the
		// counter starts at 0.
		lastAssignedID++;
		setLastGenID(lastAssignedID);

		// get new ID for child and assign it
		String childNodeID = getNodeID() + "/" + lastAssignedID;
		childNode.setNodeID(childNodeID);
		// assign data to child
		childNode.setData(childData);

		// adding child here
		EMap childMap = getChildNodesMap();
		// Put replaces any entry already stored under the same key.
		childMap.put(childNodeID, childNode);

		return childNode;
	}

	public STreeNode getChildNode(String childNodeID)
	{
		EMap childMap = getChildNodesMap();
		// Returns null when no child has that ID.
		STreeNode childNode = (STreeNode) childMap.get(childNodeID);
		return childNode;
	}

	public List<STreeNode> getOrderedListOfChildren()
	{
		Vector<STreeNode> children = new Vector<STreeNode>();
		EMap childMap = getChildNodesMap();
		// Walks the map's list order, which is insertion order unless entries are moved.
		Iterator orderedChildrenIter = childMap.listIterator();
		while (orderedChildrenIter.hasNext()) {
			BasicEMap.Entry entry = (BasicEMap.Entry) orderedChildrenIter.next();
			STreeNode currChild = (STreeNode) entry.getValue();
			children.add(currChild);
		}
		return children;
	}

	public boolean isExistsChild(String childNodeID)
	{
		EMap childMap = getChildNodesMap();
		boolean result = childMap.containsKey(childNodeID);
		return result;
	}

	public List<STreeNode> pruneNode()
	{
		// cut the descendants
		List<STreeNode> orphans = getOrderedListOfChildren();
		EMap childMap = getChildNodesMap();
		// Only direct children are detached; their own subtrees stay attached to them.
		childMap.clear();

		// return descendants
		return orphans;
	}

	public STreeNode removeChildNode(String childNodeID)
	{
		EMap childMap = getChildNodesMap();
		// this call also returns the removed node

		STreeNode removedChild = (STreeNode) childMap.removeKey(childNodeID);
		return removedChild;
	}

}
