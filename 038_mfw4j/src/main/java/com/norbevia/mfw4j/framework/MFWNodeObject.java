package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

/** This class represents an actual object in the Model Framework
 * (a node).
 *
 */
public abstract class MFWNodeObject extends MFWNode
{
	/// *********************************************************************
	/// *	Construction and usage.
	/// *********************************************************************

	/** Protected constructor
	 */
	protected MFWNodeObject()
	{
	}

	public abstract MFWInfoObject getObjectInfo();

	/**	Gets information about this object.
	 */
	public MFWInfo  getInfo()
	{
		return  getObjectInfo();
	}

	public abstract List<MFWNode>  getChildNodes();
	/**	Adds a property to this object. Function can be safely overloaded
	 * by child classes for more functionalities.
	 * @param	ridProperty the resource ID of the property
	 * @param	value the string value of the property
	 */
	public abstract void addProperty(short ridProperty, String value);
	/**	Adds a property to this object. Function can be safely overloaded
	 * by child classes for more functionalities.
	 * @param	ridProperty the resource ID of the property
	 * @param	value the boolean value of the property
	 */
	public abstract void addProperty(short ridProperty, boolean value);
	/**	Adds a property to this object. Function can be safely overloaded
	 * by child classes for more functionalities.
	 * @param	ridProperty the resource ID of the property
	 * @param	value the enum value of the property
	 */
	public abstract void addProperty(short ridProperty, int value);

	/**	Gets values of property with the specified RID. If the property
	 * is not set, a null value is returned. All values are returned in
	 * a string.
	 */
	public abstract List<String> getPropertyValues(short ridProperty);
	/**	Gets the last added value of the property with the specified RID.
	 * If the property is not set, a null value is returned.
	 */
	public abstract String getPropertyValue(short ridProperty);
	/**	Gets the (boolean) value of the property with the specified RID.
	 */
	public abstract boolean getBooleanPropertyValue(short ridProperty);
	/**	Gets the (enumerated) value of the property with the specified RID.
	 */
	public abstract int getEnumPropertyValue(short ridProperty);

	/**	Retrieves all child objects with the specified name RID.
	 */
	public abstract List<MFWNode>  getObjectNodes(short ridObject);
	/**	Retrieves the first child objects with the specified name RID.
	 */
	public abstract MFWNodeObject  getObjectNode(short ridObject);

	/**	Adds a new child object node to the node. It is not equivalent to
	 * a query; the expand status of the node is not changed.
	 */
	public abstract MFWNodeObject  addObjectNode(short ridObject);

	/**	reserves room (pre-allocates storage space) for a specified numbers of children
	 * of the type specified by the ridChild. This allows better performance when
	 * adding that set of children later.
	 * @param ridChild	- child's RID whome space has to be pre-allocated
	 * @param size - number of children to reserve space for
	 */
	public abstract void reserveChildren(short ridChild, int size);

	/** Same as AddObjectNode, but also creates dummy children nodes in order to
	 *	allow expansion of the node.
	 */
	public abstract MFWNodeObject	addExpandableObjectNode(short ridObject);
	public abstract void removeChildNode(MFWNode child);

	/** Gets the lock for this object's collection of expand statuses.
	 */
	public abstract Object getExpandLock();
	/** Sets the expand status of a child collection; it is assumed that
	 *  the caller of this function holds the lock obtained through
	 *	getExpandLock.
	 */
	public abstract void setExpandStatus(short ridChildCollection, byte expStatus);

	/** Gets the expand status of a child collection; it is assumed that
	 *  the caller of this function holds the lock obtained through
	 *	getExpandLock.
	 */
	public abstract byte getExpandStatus(short ridChildCollection);

	public abstract void addLinkNode(short ridLinkSource,    // RID of the description namespace
			    short ridLinkChild, // RID of the described object (usually namespace)
			    String				  linkPath);

	public abstract List<MFWNodeLink> getLinkNodes();

	/// *********************************************************************
	/// Implementation.
	/// *********************************************************************

	/** Protected routine. It retrieves the children for this node corresponding
	 * to a specific child RID.
	 */
	protected abstract void queryChild(MFWRequestContextUser aContext,
				       MFWQuerySpec          aQuerySpec,
				       List<MFWNode>                  outResults);

	/** Protected routine. It retrieves the children for this node corresponding
	 * to a specific child RID.
	 */
	protected abstract void  queryChild(MFWRequestContextUser aContext,
					   short                       ridChild,
					   List<MFWNode>               outResults);

	/** Protected routine. It retrieves the children for this node corresponding
	 * to a single-specific child RID. Function can be safely overloaded
	 * by child classes for more functionalities.
	 */
	protected abstract MFWNode querySingleChild(MFWRequestContextUser aContext,
					MFWQuerySpec          aQuerySpec);

	/** Protected routine. It retrieves the children for this node corresponding
	 * to a single-specific child RID. Function can be safely overloaded
	 * by child classes for more functionalities.
	 */
	protected abstract MFWNode querySingleChild(MFWRequestContextUser aContext,
					short         ridChild);

	/** Protected routine. It retrieves all possible children for this node.
	 */
	protected abstract void queryAllChildren(MFWRequestContextUser   aContext,
					  MFWQuerySpec           aQuerySpec,
					  List<MFWNode>                  outResults);

	/** Protected routine. It retrieves all possible children for this node.
	 */
	protected abstract void  queryAllChildren(MFWRequestContextUser aContext,
						  List<MFWNode>        outResults);

	/** Searches the direct child objects of a given type for those whose
	 *  property matches the given value.
	 */
	public void	 findObjectNodes(short	 ridObjName,
					short	 ridPropName,
					String	 sPropValue,
					List<MFWNodeObject>  outList)
	{
		// Results are appended to the caller's list, which is never cleared, so matches from
		// several calls accumulate.
		MFWException.ASSERT(outList != null,
				"findObjectNodes method expects a valid array list as its last argument");

		// Get all the objects of this type.
		List<MFWNode>   objList = getObjectNodes(ridObjName);
		for (int idx=0; idx<objList.size(); idx++)
		{
			MFWNodeObject   anObj = (MFWNodeObject)objList.get(idx);

			// A property RID of -1 disables the property filter, and every child of the requested
			// type matches.
			if (ridPropName == -1)
			{
				// No prop check. We have a match.
				outList.add(anObj);
			}
			else
			{
				// See what's the property's value if any.
				String	propValue = anObj.getPropertyValue(ridPropName);
				// An object that lacks the property never matches. A null sPropValue matches any
				// object that has the property set, whatever its value.
				if (propValue != null)
				{
					// Need null value too? It matches then.
					if (sPropValue == null)
						outList.add(anObj);
					else if (sPropValue.equals(propValue))
						// We have a match.
						outList.add(anObj);
				}
			}
		}
	}

	/** Recursively searches for all node objects of a given type and name
	 *  in the tree rooted by this object, descending through containers.
	 */
	public void	 findObjectNodesRecursively(short	 ridObjName,
						short ridContainerName,
						short	 ridPropName,
						String	 sPropValue,
						boolean	 bStopAtFirst,
						List<MFWNodeObject>  outList)
	{
		// With bStopAtFirst, stopping depends on outList being non-empty, so a list that already
		// holds entries stops the search before this node adds anything.
		MFWInfoObject	objInfo = getObjectInfo();

		// Do we need to mine this tree too (is this type contained by this object)?
		if (objInfo.findChildInfo(ridObjName) != null)
			// Yes. Process and add objects found.
			findObjectNodes(ridObjName, ridPropName, sPropValue, outList);

		// Haven't we found out a first match?
		if (bStopAtFirst == true && outList.isEmpty() == false)
			return;

		// Look at the object's containers.
		// Do we contain containers?
		if (objInfo.findChildInfo(ridContainerName) == null)
			return;

		// Yes, we do. Get all the objects of this type in this
		// object.
		List<MFWNode>   vContainers = getObjectNodes(ridContainerName);
		// The loop re-checks the stop condition after each container, so with bStopAtFirst the
		// descent ends as soon as any subtree adds a match.
		for (int idx=0; idx<vContainers.size() && (bStopAtFirst == false || outList.isEmpty()); idx++)
		{
			MFWNodeObject   aCntr = (MFWNodeObject)vContainers.get(idx);
			aCntr.findObjectNodesRecursively(ridObjName, ridContainerName, ridPropName, sPropValue, bStopAtFirst, outList);
		}
	}

	/** Recursively searches for all node objects of a given type and name
	 *  in the tree rooted by this object, descending through any of the
	 *  given container types.
	 */
	public void	 findObjectNodesRecursively(short	 ridObjName,
						short[] ridContainerNames,
						short	 ridPropName,
						String	 sPropValue,
						boolean	 bStopAtFirst,
						List<MFWNodeObject>  outList)
	{
		MFWInfoObject	objInfo = getObjectInfo();

		// Do we need to mine this tree too (is this type contained by this object)?
		if (objInfo.findChildInfo(ridObjName) != null)
			// Yes. Process and add objects found.
			findObjectNodes(ridObjName, ridPropName, sPropValue, outList);

		// Haven't we found out a first match?
		if (bStopAtFirst == true && outList.isEmpty() == false)
			return;

		// Look at the object's containers.
		// Do we contain the container name ?
		for(int ii = 0; ii < ridContainerNames.length; ii++)
		{
			// Containers are searched in array order, and every container type is searched
			// recursively with the full array.
			if (objInfo.findChildInfo(ridContainerNames[ii]) == null)
				continue;

			// Get all the objects of this type in this
			// object.
			List<MFWNode>   vContainers = getObjectNodes(ridContainerNames[ii]);
			// The stop check only ends this inner loop. With bStopAtFirst, later container types
			// in the outer loop are still visited, and the recursive calls return at once because
			// outList is no longer empty.
			for (int idx=0; idx<vContainers.size() && (bStopAtFirst == false || outList.isEmpty()); idx++)
			{
				MFWNodeObject   aCntr = (MFWNodeObject)vContainers.get(idx);
				aCntr.findObjectNodesRecursively(ridObjName, ridContainerNames, ridPropName, sPropValue, bStopAtFirst, outList);
			}
		}



	}

	/** Protected routine - checks that a new object can be added to this node.
	 */
	protected MFWInfoObjectImpl.ChildInfo	validateChild(short		ridName,	// Name RID of the object to be added
							       short		eNodeType)	// 0 if neither, otherwise the expected
									// node type (property or object).
	{
		// eNodeType 0 skips the node-type check. Any other value must equal the child info's node
		// type.
		MFWInfoObjectImpl.ChildInfo  childInfo = ((MFWInfoObjectImpl)getObjectInfo()).findDetailedChildInfo(ridName);

		// Do we contain this node?
		if (childInfo == null)
		{
			StringBuffer sMsg1 = new StringBuffer("unknown child '");
			sMsg1.append (MFWModelRes.getInstance().getResource(ridName));
			sMsg1.append ("'(");
			sMsg1.append (Integer.toString (ridName));
			sMsg1.append (") for object of type '");
			sMsg1.append (getName());
			// Only fails if ASSERT throws. If it returned, the null childInfo would fail on the
			// next check.
			MFWException.ASSERT(false, sMsg1.toString());
		}

		// Is this a property/node?
		if (eNodeType != 0 &&
			childInfo.getInfo().getNodeType() != eNodeType)
		{
			StringBuffer sMsg2 = new StringBuffer("'");
			sMsg2.append (childInfo.getInfo().getName());
			sMsg2.append ("' is not a valid child for an object of type '");
			sMsg2.append (getName());
			MFWException.ASSERT(false, sMsg2.toString());
		}

		return  childInfo;
	}

	/**	Produces a user-readable version of this object.
	 */
	public String toString()
	{
		StringBuffer  outStr = new StringBuffer("MFWNodeObject: ");
		outStr.append (getName());

		// Descend up the chain to get the ancestry
		outStr.append ("\n\tAncestry: ");
		boolean		bMultiple = false;
		MFWNodeObject	parent = getParentObject();

		while (parent != null)
		{
			if (bMultiple)
				outStr.append ("->");
			else
				bMultiple = true;

			outStr.append (parent.getName());
			parent = parent.getParentObject();
		}

		// Display the object's properties and objects.
		outStr.append ("\n\tNodes:\n");

		List<MFWNode>   vChildren = getChildNodes();
		for (int idx=0; idx<vChildren.size(); idx++)
		{
			outStr.append ("\t\t");
			outStr.append (vChildren.get(idx).getName());
			// Property children also show their value, for example "\t\tname: value". Object
			// children show only their name.
			if (vChildren.get(idx).isProperty())
			{
				MFWNodeProperty   property = (MFWNodeProperty)vChildren.get(idx);
				outStr.append (": ");
				outStr.append (property.getValue());
			}

			outStr.append ("\n");
		}

		return (outStr.toString());
	}

	/** node expand status - unknown (no one bothered to check this colelction status yet)
	 */
	public static final byte EXPAND_STATUS_UKNOWN  = 0;
	/** node expand status - node definitely has children node
	 */
	public static final byte EXPAND_STATUS_YES   = 1;
	/** node expand status - node definitely has no children node
	 */
	public static final byte EXPAND_STATUS_NO	 = 2;
	/** node expand status - needs to have a check (as some of the same type child nodes have been alrady added)
	 */
	public static final byte EXPAND_STATUS_PARTIAL = 3;

	public void destroy(){
		super.destroy();
	}
}
