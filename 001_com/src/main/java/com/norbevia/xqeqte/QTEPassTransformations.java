package com.norbevia.xqeqte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class stores list of transformations for a specific pass and node type.
 * Stores transformations in a map based on its node types, and provides public methods to manipulate this
 * map.
 *
 */
public final class QTEPassTransformations<N extends QTEQueryNode, P extends QTEPlanningEnvironment<N>>
{

	/**
	 * Constructor for QTEPassTransformations. Creates empty entries for the internal HashMaps
	 * used by the class for transformations.
	 */
	QTEPassTransformations()
	{
		// Keyed by node type; the manager fills it through getTransformationMap, and for per-pass
		// instances it also merges in the all-passes entries.
		mTransformationMap = new HashMap<Integer, List<QTEAbstractTransformation<N, P>>>();
		// Filled only by createTransformationListForNodeType; getTransformationsForNodeType
		// returns an empty list for any type not present here.
		mTransformationsForNodeType = new HashMap<Integer, List<QTEAbstractTransformation<N, P>>>();
	}  // constructor


	/**
	 * Register with an instance of QTEPassTransformations object that this object contains transformations
	 * implementing the TOP_DOWN traversal method.
	 * @param containsTopDownTransformations True will mean that the instance of QTEPassTransformations
	 *        contains transformations implementing the TOP_DOWN traversal method. 
	 */
	void setContainsTopDownTransformations(boolean containsTopDownTransformations)
	{
		mContainsTopDownTransformations = containsTopDownTransformations;
	}  // setContainsTopDownTransformations


	/**
	 * Register with an instance of QTEPassTransformations object that this object contains transformations
	 * implementing the TOP_DOWN_FAST traversal method.
	 * @param containsTopDownFastpTransformations True will mean that the instance of QTEPassTransformations
	 *        contains transformations implementing the TOP_DOWN_FAST traversal method.
	 */
	void setContainsTopDownFastTransformations(boolean containsTopDownFastpTransformations)
	{
		mContainsTopDownFastTransformations = containsTopDownFastpTransformations;
	}  // setContainsTopDownFastTransformations


	/**
	 * Register with an instance of QTEPassTransformations object that this object contains transformations
	 * implementing the BOTTOM_UP traversal method.
	 * @param containsBottomUpTransformations True will mean that the instance of QTEPassTransformations
	 *        contains transformations implementing the BOTTOM_UP traversal method.
	 */
	void setContainsBottomUpTransformations(boolean containsBottomUpTransformations)
	{
		mContainsBottomUpTransformations = containsBottomUpTransformations;
	}  // setContainsBottomUpTransformations


	/**
	 * Register with an instance of QTEPassTransformations object that this object contains transformations
	 * implementing the INDEXED traversal method.
	 * @param containsIndexedTransformations True will mean that the instance of QTEPassTransformations
	 *        contains transformations implementing the INDEXED traversal method.
	 */
	void setContainsIndexedTransformations(boolean containsIndexedTransformations)
	{
		mContainsIndexedTransformations = containsIndexedTransformations;
	}  // setContainsIndexedTransformations


	/**
	 * Retrieve the status of whether this instance of QTEPassTransformations object
	 * contains transformations implementing the TOP_DOWN traversal method.
	 * @return True - indicates that the instance of QTEPassTransformations contains
	 *         transformations implementing the TOP_DOWN traversal method.
	 */
	boolean getContainsTopDownTransformations()
	{
		return mContainsTopDownTransformations;
	}  // getContainsTopDownTransformations


	/**
	 * Retrieve the status of whether this instance of QTEPassTransformations object
	 * contains transformations implementing the TOP_DOWN_FAST traversal method.
	 * @return True - indicates that the instance of QTEPassTransformations contains
	 *         transformations implementing the TOP_DOWN_FAST traversal method.
	 */
	boolean getContainsTopDownFastTransformations()
	{
		return mContainsTopDownFastTransformations;
	}  // getContainsTopDownFastTransformations


	/**
	 * Retrieve the status of whether this instance of QTEPassTransformations object
	 * contains transformations implementing the BOTTOM_UP traversal method.
	 * @return True - indicates that the instance of QTEPassTransformations contains
	 *         transformations implementing the BOTTOM_UP traversal method.
	 */
	boolean getContainsBottomUpTransformations()
	{
		return mContainsBottomUpTransformations;
	}  // getContainsBottomUpTransformations


	/**
	 * Retrieve a boolean that indicates if the instance of the QTEPassTransformation object
	 * contains transformations that are applied using the INDEXED traversal technique.
	 * @return True - indicates that the instance of QTEPassTransformation object
	 *         contains transformations that are applied using the INDEXED traversal technique.
	 */
	boolean getContainsIndexedTransformations()
	{
		return mContainsIndexedTransformations;
	}  // getContainsIndexedTransformations


	/**
	 * Get a reference to the live copy of the internal map storing the transformation list.
	 * Any changes made to the reference obtained via this function directly, reflect
	 * back into the internal map storing the transformations.
	 */
	public Map<Integer, List<QTEAbstractTransformation<N, P>>> getTransformationMap()
	{
		return mTransformationMap;
	}  // getTransformationMap


	/**
	 * Retrieve a list of transformations for a specific node type from the internal HashMap
	 * maintaining the transformations for a pass.
	 * @param nodeType The node / operator type for which transformation rules should be retrieved.
	 * @return the stored list, or an empty list if none was created for the node type.
	 */
	protected List<QTEAbstractTransformation<N, P>> getTransformationsForNodeType(int nodeType)
	{
		Integer nodeTypeInteger = Integer.valueOf(nodeType);
		List<QTEAbstractTransformation<N, P>> transformsStoredInMap = mTransformationsForNodeType.get(nodeTypeInteger);

		// Null means createTransformationListForNodeType made no entry for this type, which
		// happens whenever mTransformationMap held no list or only an empty list for it.
		if (transformsStoredInMap == null)
			return Collections.emptyList();

		return transformsStoredInMap;
	}  // getTransformationsForNodeType


	/**
	 * This process will add an entry into the internal HashMap to track, the list of transformation rules
	 * applicable for the type, which is passed in as an argument. If the type has no transformations,
	 * no entry is added.
	 * @param nodeTypeInteger
	 */
	protected void createTransformationListForNodeType(Integer nodeTypeInteger)
	{
		//
		// Get the the transformations list map, look up transformations that apply to given node type.
		//
		List<QTEAbstractTransformation<N, P>> transformsForNode = mTransformationMap.get(nodeTypeInteger);
		// No transformations were indexed for this type in this pass, so nothing is stored and
		// lookups keep returning the empty list.
		if (transformsForNode == null)
			return;

		//
		// We have a list of transformations, following operations should be carried out
		// (1) Copy all the elements into a new list
		// (2) Store the new list in HashMap for this node type as key.
		//
		int listSize = 0;
		listSize = transformsForNode.size();
		// An empty list is not stored either, so an empty result from
		// getTransformationsForNodeType covers both the absent and the empty case.
		if (listSize == 0)
			return;

		// Construct a new list
		List<QTEAbstractTransformation<N, P>> transformsStoredInMap = new ArrayList<QTEAbstractTransformation<N, P>>(listSize);
		// The copy is taken at call time; lists added to or replaced in mTransformationMap
		// afterwards do not show up here.
		transformsStoredInMap.addAll(transformsForNode);

		// Store this list as a value of the map.
		mTransformationsForNodeType.put(nodeTypeInteger, transformsStoredInMap);

	}  // createTransformationsListForNodeType


	/**
	 * A utility function which returns boolean indicating whether, at least one instance of any
	 * node type, for which we have transformations exists or not.
	 * @param nodeIndex QTENodeIndex for the query graph upon which the search has to be performed.
	 */
	public boolean targetNodeExists(QTENodeIndex<N> nodeIndex)
	{
		Iterator<Integer> nodeTypeIterator;
		nodeTypeIterator = getTransformationMap().keySet().iterator();
		while (nodeTypeIterator.hasNext())
		{
			Integer aType = nodeTypeIterator.next();
			// Returns on the first type that has a node in the index; an empty transformation map
			// always yields false.
			if (nodeIndex.hasNodeOfType(aType))
				return true;
		}

		return false;
	}  // targetNodeExists


	/**
	 * Get a list of all node types for which transformations exists in the library.
	 * @return a set of Integers, values of which are the nodetypes, for which there exists at least
	 *         one transformation.
	 */
	public Set<Integer> getNodeTypes()
	{
		// This is the live key set of the internal map, so removing a key through it also removes
		// that type's transformations.
		return getTransformationMap().keySet();
	}  // getNodeTypes


	/**
	 * Determines if any object of this class translates to unlimited number of applicable
	 * iterations for any transformation library that was used to create the instance of this 
	 * class.
	 * @return True - if any of the transformations belong to library that is allowed unlimited
	 *         number of iterations during planning.
	 */
	public boolean getContainsUnlimitedTransformations()
	{
		// Any single traversal mode marked unlimited makes the whole pass count as unlimited.
		return mContainsUnlimitedIndexedTransformations || //
				mContainsUnlimitedTopDownTransformations || //
				mContainsUnlimitedTopDownFastTransformations || //
				mContainsUnlimitedBottomUpTransformations;

	} // getContainsUnlimitedTransformations


	/**
	 * Retrieve a boolean that indicates if the instance of the QTEPassTransformation object
	 * contains transformations that are applied using the INDEXED traversal technique and
	 * are applicable for unlimited number of iterations.
	 * @return True - indicates that the instance of QTEPassTransformation object
	 *         contains such transformations.
	 */
	public boolean getContainsUnlimitedIndexedTransformations()
	{
		return mContainsUnlimitedIndexedTransformations;
	}  // getContainsUnlimitedIndexedTransformations


	/**
	 * Set a flag determining if transformations implementing the indexed traversal method should be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	public void setContainsUnlimitedIndexedTransformations(boolean b)
	{
		mContainsUnlimitedIndexedTransformations = b;
	}  // setContainsUnlimitedIndexedTransformations


	/**
	 * Retrieve a boolean that indicates if the instance of the QTEPassTransformation object
	 * contains transformations that are applied using the TOP_DOWN traversal technique. If
	 * such transformations are applicable for unlimited number of iterations, then this will
	 * return true. 
	 * @return True - indicates that the instance of QTEPassTransformation object
	 *         contains transformations that are applied using the TOP_DOWN traversal technique.
	 */
	public boolean getContainsUnlimitedTopDownTransformations()
	{
		return mContainsUnlimitedTopDownTransformations;
	}  // getContainsUnlimitedTopDownTransformations


	/**
	 * Set a flag determining if transformations implementing the TOP_DOWN traversal method should be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	public void setContainsUnlimitedTopDownTransformations(boolean b)
	{
		mContainsUnlimitedTopDownTransformations = b;
	}  // setContainsUnlimitedTopDownTransformations


	/**
	 * Retrieve a boolean that indicates if the instance of the QTEPassTransformation object
	 * contains transformations that are applied using the TOP_DOWN_FAST traversal technique.
	 * If such transformations are applicable for unlimited number of iterations, then this will
	 * return true. 
	 * @return True - indicates that the instance of QTEPassTransformation object
	 *         contains transformations that are applied using the TOP_DOWN_FAST traversal technique.
	 */
	public boolean getContainsUnlimitedTopDownFastTransformations()
	{
		return mContainsUnlimitedTopDownFastTransformations;
	}  // getContainsUnlimitedTopDownFastTransformations


	/**
	 * Set a flag determining if transformations implementing the TOP_DOWN_FAST traversal method should be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	public void setContainsUnlimitedTopDownFastTransformations(boolean b)
	{
		mContainsUnlimitedTopDownFastTransformations = b;
	}  // setContainsUnlimitedTopDownFastTransformations


	/**
	 * Retrieve a boolean that indicates if the instance of the QTEPassTransformation object
	 * contains transformations that are applied using the BOTTOM_UP traversal technique.
	 * If such transformations are applicable for unlimited number of iterations, then this will
	 * return true. 
	 * @return True - Indicates that the instance of QTEPassTransformation object
	 *         contains transformations that are applied using the BOTTOM_UP traversal technique.
	 */
	public boolean getContainsUnlimitedBottomUpTransformations()
	{
		return mContainsUnlimitedBottomUpTransformations;
	}  // getContainsUnlimitedBottomUpTransformations


	/**
	 * Set a flag determining if transformations implementing the BOTTOM_UP traversal method should be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	public void setContainsUnlimitedBottomUpTransformations(boolean b)
	{
		mContainsUnlimitedBottomUpTransformations = b;
	}  // setContainsUnlimitedBottomUpTransformations


	/**
	 * Captures the node types of the transformation map into a primitive int array, which
	 * speeds up querying all the distinct node types for which we have applicable transformations
	 * on a particular pass in the planning phase.
	 */
	public void setNodeTypes()
	{
		// Call this only after the transformation map is complete; later additions to the map are
		// not reflected in the array.
		Set<Integer> nodeTypes = getNodeTypes();

		//
		// Convert the set into a primitive int array, so that we can avoid unnecessary
		// Integer<--->int conversions over and over again.
		//
		nodeTypesArray = new int[nodeTypes.size()];
		int i = 0;
		for (Integer v : nodeTypes)
		{
			nodeTypesArray[i++] = v.intValue();
		}
	}  // setNodeTypes


	/**
	 * See method setNodeTypes for the detailed description.
	 */
	public int[] getNodeTypesArray()
	{
		// Stays null until setNodeTypes has been called at least once.
		return nodeTypesArray;
	}  // getNodeTypesArray


	/**
	 * Flag indicating if this object contains transformations implementing the TOP_DOWN traversal scheme.
	 */
	private boolean mContainsTopDownTransformations = false;

	/**
	 * Flag indicating if this object contains transformations implementing the TOP_DOWN_FAST traversal scheme.
	 */
	private boolean mContainsTopDownFastTransformations = false;

	/**
	 * Flag indicating if this object contains transformations implementing the BOTTOM_UP traversal scheme.
	 */
	private boolean mContainsBottomUpTransformations = false;

	/**
	 * Flag indicating if this object contains transformations implementing the INDEXED traversal scheme.
	 */
	private boolean mContainsIndexedTransformations = false;

	/**
	 * Internal map which holds the transformation collection indexed per node type.
	 */
	private Map<Integer, List<QTEAbstractTransformation<N, P>>> mTransformationMap = null;

	/**
	 * This a map storing copies of the transformation rule lists of mTransformationMap for each
	 * node type, so that changes made to mTransformationMap do not reflect in the lists stored here.
	 */
	private Map<Integer, List<QTEAbstractTransformation<N, P>>> mTransformationsForNodeType;

	/**
	 * Flag determining if transformations implementing the TOP_DOWN traversal method are to be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	private boolean mContainsUnlimitedTopDownTransformations = false;

	/**
	 * Flag determining if transformations implementing the TOP_DOWN_FAST traversal method are to be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	private boolean mContainsUnlimitedTopDownFastTransformations = false;

	/**
	 * Flag determining if transformations implementing the BOTTOM_UP traversal method are to be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	private boolean mContainsUnlimitedBottomUpTransformations = false;

	/**
	 * Flag determining if transformations implementing the indexed traversal method are to be run
	 * unlimited if the iteration mode is not specified for these transformations.
	 */
	private boolean mContainsUnlimitedIndexedTransformations = false;
	
	/**
	 * The node types of the transformation map as a primitive array, filled by setNodeTypes.
	 */

    private int[] nodeTypesArray;

}  // class QTEPassTransformations
