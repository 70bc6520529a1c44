package com.norbevia.xqeqte;

import com.norbevia.xqeqte.QTEAbstractTransformation.ApplicableIterations;
import com.norbevia.xqeqte.QTEAbstractTransformation.Mode;
import com.norbevia.xqeqte.exceptions.QTEEmptyQueryTreeException;
import com.norbevia.xqeqte.exceptions.QTEMaximumNodesExceededException;
import com.norbevia.xqeqte.exceptions.QTENoApplicableTransformationsForLockedNodeException;
import com.norbevia.xqeqte.exceptions.QTENoPlanningEnvironmentException;
import com.norbevia.xqeqte.exceptions.QTENodeNotAddedToTreeException;
import com.norbevia.xqeqte.exceptions.QTEPlanningTimeoutException;
import com.norbevia.xqeqte.exceptions.QTERuntimeException;
import com.norbevia.xqeqte.exceptions.QTETransformationAppliedTwiceToSameNodeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
Query Tree Engine.
The comments for this class are geared towards transforming query nodes but the Query Tree Engine can in fact be used to
transform any object that implements QTEQueryNode.
*/
public abstract class QTETransformationEngine<N extends QTEQueryNode, P extends QTEPlanningEnvironment<N>> {
    //constant used to indicate that we are planning an object without a nodeID.
    public static final Integer DUMMY_NODEID = -1;

    //Main QTE library manager for all possible passes in the transformation engine.
    protected QTETransformationLibraryManager<N, P> libraryManager;

    //Transformations applied to each node (by node id) in the current pass.
    //Used to detect a transformation that is applied twice to the same node.
    private Map<Integer, List<QTEAbstractTransformation<N, P>>> mNodesTransformedInCurrentPass;

    //QTEEventListener object
    private QTEEventListener<N, P> eventListener;

    protected QTETransformationEngine(){ }

    protected QTETransformationEngine(QTETransformationLibraryManager<N, P> libraryMgr) {
        libraryManager=libraryMgr;
    }

    protected QTETransformationEngine(QTETransformationLibraryManager<N, P> libraryMgr, QTEEventListener<N, P> listener) {
        libraryManager=libraryMgr;
        eventListener=listener;
    }

    public QTETransformationLibraryManager<N, P> getTransformationLibraryManager() {
        return libraryManager;
    }

    public void setTransformationLibraryManager(QTETransformationLibraryManager<N, P> theLibraryManager) {
        libraryManager=theLibraryManager;
    }

    public QTEEventListener<N, P> getEventListener() {
        return eventListener;
    }

    public void setEventListener(QTEEventListener<N, P> listener) {
        eventListener=listener;
    }

    /**
     * Loads engine specific configuration values into the planning environment.
     * Called when the transformation environment is initialized.
     */
    protected abstract void loadConfigurationInformation(P environment);

    /**
     * Checks if the planning request has been cancelled.
     */
    protected abstract void checkIfRequestCancelled(P environment);

    /**
     * The query planning workhorse.
     * Query transformations are applied in multiple passes.
     * A pass is iterated again as long as transformations were applied in the previous iteration and the pass
     * contains unlimited transformations.
     * In every iteration the top down, top down fast, bottom up and indexed transformations are applied, in that order.
     * @param root  the root of the query tree
     * @param environment planning environment object
     * @return true if transformations were applied successfully
     * @throws QTERuntimeException if the tree engine enforces validation rules and
     * the validation rules fail.
     *
     */

    public boolean applyTransformations(N root, P environment)
            throws QTERuntimeException {
        initializeTransformationEnvironment(root, environment);
        environment.resetTreeHasBeenModified();

        // status is never set to false, so a normal return is always true; failures arrive as
        // exceptions.
        boolean status = true;

        eventListener.beginQueryTransformations(environment, root);
        eventListener.beginTransformationPasses(environment, root);
        try
        {
        	    int maxPassNumber = libraryManager.getMaximumPassNumber();
        	    boolean calculatedMaximumNumberOfNodes = false;
        	    QTEPassTransformations<N, P> passTransformations = null;

        	    long startTime = 0;

        	    // startTime stays 0 when there is no time limit; the limit check skips itself in
        	    // that case, so the 0 is never compared.
        	    if (environment.getQueryPlanningTimeLimit() > 0)
        	    {
        	        startTime = System.currentTimeMillis();
        	    }

        	    for (int passNumber = 0; passNumber <= maxPassNumber; passNumber++) //outer pass loop
        	    {
        	        int numTransformsAppliedPerPass = 0;
        		    eventListener.beginPassNumber(environment, root, passNumber);
        		    try
        		    {

	        	        passTransformations = libraryManager.getTransformations(passNumber);

	        	        // Every pass needs a nonempty node index; an emptied tree stops planning
	        	        // with an exception.
	        	        if (environment.getNodeIndex().getNumberOfNodesInIndex() == 0)
	        	        {
	        	            throw new java.lang.IllegalStateException("environment.getNodeIndex().getNumberOfNodesInIndex() == 0");
	        	        }

	        	        //ok here we do a check to see if the tree actually needs planning
	        			if (passTransformations != null && passTransformations.targetNodeExists(environment.getNodeIndex()))
	        			{
	        			    // The applied-twice record is cleared at the start of each pass, so
	        			    // repeats are only detected within one pass.
	        			    initializeListOfTransformedNodesInCurrentPass(environment);
	                        // Starts at -1 so that, if the iteration throws, the end event reports
	                        // -1 instead of a count.
	                        int numTransformsAppliedPerIteration = -1;

	                        boolean done = false;
	                        int iteration = 0;

	                        while (!done)
	                        {
	                        	// The node limit is computed once from the first nonempty index,
	                        	// then checked before every later iteration of every pass.
	                        	if (calculatedMaximumNumberOfNodes)
	                        	{
	                        		checkThatMaximumNumberOfNodesNotExceeded(environment);
	                        	}
	                        	else
	                        	{
	                        		if (treeActuallyContainsNodes(environment))
	                        		{
	                        			calculatedMaximumNumberOfNodes = true;
	                        			// For example 40 nodes with a multiplier of 5 give a limit
	                        			// of 200 nodes.
	                        			environment.setMaximumNumberOfNodesInQueryTree(calculateMaximumNumberOfNodesInQueryTree(environment));
	                        		}
	                        	}

	                        	checkIfQueryPlanningLimitExceeded(environment, startTime);

	                        	eventListener.beginPassIteration(environment, root, passNumber, iteration);

	                        	try
	                        	{
	                        		numTransformsAppliedPerIteration = transformationIteration(passNumber, iteration, environment);
	                        		numTransformsAppliedPerPass += numTransformsAppliedPerIteration;
	                        	}
	                        	finally
	                        	{
	                        		eventListener.endPassIteration(environment, root, passNumber, iteration, numTransformsAppliedPerIteration);
	                        	}
	                        	// Iterations stop when nothing was applied, or after the first
	                        	// iteration if the pass has no unlimited transformations.
	                        	if (0 == numTransformsAppliedPerIteration)
	                            {
	                                done = true;
	                            }
	                            else if (!passTransformations.getContainsUnlimitedTransformations())
	                            {
	                                done = true;
	                            }
	                        	iteration++;
	                        }//end while loop
	                  	}//end if (passTransformations != null)
        		    }
        		    finally
        		    {
        		    	// End events run in finally so every begin event has a matching end, even
        		    	// when planning throws.
        		    	eventListener.endPassNumber(environment, root, passNumber, numTransformsAppliedPerPass, passTransformations);
        		    }
        	    } //outer pass loop
        }
        finally
        {
        	eventListener.endTransformationPasses(environment, root);
        	eventListener.endQueryTransformations(environment, root);
        }
        // Lineage is released only after normal completion; when an exception escapes, this line
        // is not reached.
        environment.releaseQueryLineage();
        return status;
    }



	private int transformationIteration(int passNumber, int iterationNumber, P environment) {
		int numTransformsApplied=0;
		QTEPassTransformations<N, P> passTransformations=libraryManager.getTransformations(passNumber);
		if(passTransformations.getTransformationMap()==null)
		  return numTransformsApplied;

		// On iterations after the first, each traversal kind only runs if that kind has unlimited
		// transformations; otherwise it ran its only time on iteration 0.
		if( passTransformations.getContainsTopDownTransformations() &&
				   (iterationNumber==0||passTransformations.getContainsUnlimitedTopDownTransformations()) )
		{
		  numTransformsApplied+=applyTopDownTransformations(passTransformations, environment, iterationNumber);
		}
		if( passTransformations.getContainsTopDownFastTransformations() &&
			(iterationNumber==0||passTransformations.getContainsUnlimitedTopDownFastTransformations()) )
		{
		  numTransformsApplied+=applyTopDownFastTransformations(passTransformations, environment, iterationNumber);
		}
		if( passTransformations.getContainsBottomUpTransformations() &&
				(iterationNumber==0||passTransformations.getContainsUnlimitedBottomUpTransformations()))
		{
		  numTransformsApplied+=applyBottomUpTransformations(passTransformations, environment, iterationNumber);
		}
		if( passTransformations.getContainsIndexedTransformations() &&
				(iterationNumber==0||passTransformations.getContainsUnlimitedIndexedTransformations()))
		{
		  numTransformsApplied+=applyIndexedTransformations(passTransformations, environment, iterationNumber);
		}
		checkIfRequestCancelled(environment);

		return numTransformsApplied;
	}

	private int applyIndexedTransformations(QTEPassTransformations<N, P> passTransformations, P environment, int iterationNumber) {
	  int  numTransformsApplied=0;

	  Iterator<Entry<Integer, List<QTEAbstractTransformation<N, P>>>> transformIterator = null;
	  QTENodeIndex<N> nodeIndex = environment.getNodeIndex();

	  if (environment.getRandomizeTransformations())
	  {
		  transformIterator=randomizeTransformations(passTransformations.getTransformationMap(), environment);
	  }
	  else
	  {
		  transformIterator=passTransformations.getTransformationMap().entrySet().iterator();
	  }

	  while( transformIterator.hasNext() )
	  {
			Map.Entry<Integer, List<QTEAbstractTransformation<N, P>>> transformEntry=transformIterator.next();
			int key=transformEntry.getKey().intValue();

			//We walk through all the nodes in the index that have the node type of this entry
			Collection<N> nodes = null;
			boolean keepNulls=true;
			if (environment.getRandomizeTransformations())
			{
				// Randomized order uses the environment's random source, so a seeded Random gives
				// a repeatable order.
				nodes = randomizeNodes(nodeIndex.getNodesByType(keepNulls, key), environment);
			}
			else
			{
				nodes = nodeIndex.getNodesByType(keepNulls, key);
			}
			if(nodes!=null) {
					// Copying to an array decouples the loop from the index collection, which
					// transformations may change while nodes are being visited.
					QTEQueryNode nodeArray[] = new QTEQueryNode[nodes.size()];
					nodeArray = nodes.toArray(nodeArray);
	                for(QTEQueryNode node : nodeArray)
	                {
	                	//Check if this node still exists in the index before operating on it since a previous transformation could have removed it
	                    if ((node!=null) && nodeIndex.getNodeByID( node.getId() ) != null)
	                    {
	                		if( applyApplicableTransformation(passTransformations, (N)node, iterationNumber,Mode.INDEXED,environment) ) {
		                        numTransformsApplied++;
		                        numTransformsApplied+=applyLockedNodeTransformations(passTransformations, iterationNumber, environment);
		                        checkIfRequestCancelled(environment);//check if the request has been cancelled.
	                    	}
	                    }
	                }
	          }
		}
	  return numTransformsApplied;
	}

	private Iterator<Entry<Integer, List<QTEAbstractTransformation<N, P>>>> randomizeTransformations(Map<Integer, List<QTEAbstractTransformation<N, P>>> map, P environment)
	{
		Iterator<Entry<Integer, List<QTEAbstractTransformation<N, P>>>> transformIterator = null;
		List<Map.Entry<Integer, List<QTEAbstractTransformation<N, P>>>> transformList = new ArrayList<Map.Entry<Integer, List<QTEAbstractTransformation<N, P>>>>(map.size());

		transformIterator = map.entrySet().iterator();

		// The list is filled with nulls so random slots can be set directly; a slot is free while
		// it still holds null.
		for (int i = 0; i < map.size(); i++)
		{
			transformList.add(null);
		}

		while(transformIterator.hasNext())
		{
			int index;

			//pick a random free slot
			do
			{
				index = environment.getRandom().nextInt();
				if (index < 0)
				{
					index = (-1)*index;
				}
				// Maps the random value into 0..size-1; for example 17 with 5 entries gives slot
				// 2. Retries continue until a free slot is hit, so every entry gets exactly one
				// slot.
				index = index % map.size();
			}
			while(transformList.get(index) != null);

			transformList.set(index, transformIterator.next());
		}
		return transformList.iterator();
	}

	private Collection<N> randomizeNodes(Collection<N> nodes, P environment)
	{
		// Returns null for an empty collection; the caller treats null as having no nodes to
		// visit.
		if (nodes == null || nodes.size() == 0)
		{
			return null;
		}
		List<N> newNodes = new ArrayList<N>(nodes.size());

		// Each node goes into a distinct random slot, giving a permutation of the input nodes.
		for (int i = 0; i < nodes.size(); i++)
		{
			newNodes.add(null);
		}

		for (N node : nodes)
		{
			int index;

			//pick a random free slot
			do
			{
				index = environment.getRandom().nextInt();
				if (index < 0)
				{
					index = (-1)*index;
				}
				index = index % nodes.size();
			}
			while(newNodes.get(index) != null);

			newNodes.set(index, node);
		}
		return newNodes;
	}

	private int applyTopDownFastTransformations(QTEPassTransformations<N, P> passTransformations, P environment, int iterationNumber) {
		return applyTopDownFastOrBottomUpTransformations(environment.getRoot(), passTransformations, iterationNumber, Mode.TOP_DOWN_FAST, environment);
	}

	private int applyTopDownTransformations(QTEPassTransformations<N, P> passTransformations, P environment, int iterationNumber) {
		return applyTopDownTransformations(environment.getRoot(), passTransformations, iterationNumber, Mode.TOP_DOWN, environment);
	}

	private int applyBottomUpTransformations(QTEPassTransformations<N, P> passTransformations, P environment, int iterationNumber) {
		return applyTopDownFastOrBottomUpTransformations(environment.getRoot(), passTransformations, iterationNumber, Mode.BOTTOM_UP, environment);
	}

	private class TreeVisitor {
		private QTEQueryNode node;
		private List<QTEQueryNode> list;
		private int[] nodeTypes;

		TreeVisitor(QTEQueryNode n, QTEPassTransformations<N, P> t) {
			node = n;
			nodeTypes = t.getNodeTypesArray();
			list = new ArrayList<QTEQueryNode>();
		}

		public QTEQueryNode getNode() {
			return node;
		}

		public void setNode(QTEQueryNode n) {
			node = n;
		}

		public List<QTEQueryNode> getList() {
			return list;
		}

		public void addIfApplicable() {
			if (isOfTypes(node.getType())) {
				list.add(node);
			}
		}

		public void addIfApplicable(QTEQueryNode n) {
			if (isOfTypes(n.getType())) {
				list.add(n);
			}
		}

		private boolean isOfTypes(int nodeType) {
			for (int type : nodeTypes) {
				if (type == nodeType) {
					return true;
				}
			}

			return false;
		}
	}

	//In this method we walk the tree in a top down fashion: first parents, then children.
	//This method will NOT re-walk the tree
	private void getNodeListForTopDownFastTransformation(
			QTETransformationEngine<N, P>.TreeVisitor visitor) {
		// The visitor's current node is changed while recursing, so the local node is read after
		// adding and used for the child loop.
		visitor.addIfApplicable();
		QTEQueryNode node = visitor.getNode();
		int numChildren = node.getNumberChildren();
		for (int i = 0; i < numChildren; i++) {
			visitor.setNode(node.getChild(i));
			getNodeListForTopDownFastTransformation(visitor);
		}
	}

	private void getNodeListForBottomUpTransformation(
			QTETransformationEngine<N, P>.TreeVisitor visitor) {
		QTEQueryNode node = visitor.getNode();
		int numChildren = node.getNumberChildren();
		for (int i = 0; i < numChildren; i++) {
			visitor.setNode(node.getChild(i));
			getNodeListForBottomUpTransformation(visitor);
		}
		// The saved local node is added because the visitor's current node was moved to the last
		// child during recursion.
		visitor.addIfApplicable(node); //we add the parent node after its children
	}

	private int applyTopDownFastOrBottomUpTransformations(QTEQueryNode node, QTEPassTransformations<N, P> passTransformations, int iterationNumber, Mode mode, P environment) {

		if( node == null ) {
			return 0;
		}
		// The node list is built in full before any transformation is applied, so changes to the
		// tree during application do not alter which nodes are visited in this call.
		TreeVisitor visitor = new TreeVisitor(node, passTransformations);
	    if (mode == Mode.TOP_DOWN_FAST) {
	    	getNodeListForTopDownFastTransformation(visitor);
	    }
	    else if (mode == Mode.BOTTOM_UP) {
	    	getNodeListForBottomUpTransformation(visitor);
	    }
	    else {
			// Only TOP_DOWN_FAST and BOTTOM_UP are handled here; any other mode applies nothing
			// and returns 0.
			return 0;
	    }

	    List<QTEQueryNode> listOfNodes = visitor.getList();

	    int numTransformsApplied = 0;
	    //We need to verify if any nodes have been removed from the tree during the recursive apply calls.
	    //This list of nodes where we need to verify exists cannot be updated on the fly since addChild or
	    //removeChild operations are executed on this list and would invalidate the iterator.
	    QTENodeIndex<N> nodeIndex = environment.getNodeIndex();
	    
	    // Nodes collected before any transformation runs may have been removed by an earlier
	    // transformation in this loop, so each one is looked up in the index before it is used.
	    for (QTEQueryNode nodeToApply : listOfNodes)
	    {

	      if (nodeIndex.getNodeByID( nodeToApply.getId()) != null && applyApplicableTransformation(passTransformations, (N) nodeToApply, iterationNumber,mode, environment) )
	      {
	        numTransformsApplied++;
	        numTransformsApplied += applyLockedNodeTransformations(passTransformations, iterationNumber, environment);
            checkIfRequestCancelled(environment);//check if the request has been cancelled.
	      }
	    }
	    return numTransformsApplied;
	}

	//Array based stack of nodes, each paired with the index of its next child to plan.
	private class ArrayStack {
		private static final int INITIAL_SIZE = 32;
		private int index = -1;
		private QTEQueryNode[] nodeArray =  new QTEQueryNode[INITIAL_SIZE];
		private int[] intArray = new int[INITIAL_SIZE];

		ArrayStack() { }

		public boolean isEmpty() {
			return index == -1;
		}

		public void pop() {
			// The slot is cleared on pop so a popped node is not kept reachable by the stack.
			nodeArray[index] = null;
			index--;
		}

		public void push(QTEQueryNode node, int number) {
			index++;

			// Both arrays double together when full, so node and child index always share the same
			// slot; 32 entries grow to 64.
			if (index == intArray.length) {
				// increase size
				QTEQueryNode[] newNodeArray = new QTEQueryNode[nodeArray.length * 2];
				int[] newIntArray = new int[intArray.length *2];

				System.arraycopy(nodeArray, 0, newNodeArray, 0, nodeArray.length);
				nodeArray = newNodeArray;
				System.arraycopy(intArray, 0, newIntArray, 0, intArray.length);
				intArray = newIntArray;
			}
			nodeArray[index] = node;
			intArray[index] = number;
		}

		public QTEQueryNode peekFirst() {
			// Returns null when empty; peekSecond and setSecond assume a non-empty stack.
			if (index < 0) {
				return null;
			}
			return nodeArray[index];
		}

		public int peekSecond() {
			return intArray[index];
		}

		public void setSecond(int number) {
			intArray[index] = number;
		}
	}

	//In this method we walk the tree top down, left to right: a node is planned before its children.
	//Instead of recursion, nodes with more than one child are kept on a stack together with the index
	//of their next child to plan.
	private int applyTopDownTransformations(N node, QTEPassTransformations<N, P> passTransformations, int iterationNumber, Mode mode, P environment) {
			// Ascendants are stacked with their next child index instead of using recursion, so
			// deep trees do not grow the call stack.
			ArrayStack plannedAscendants = new ArrayStack();
			QTEQueryNode currentAscendant = null;

			QTEQueryNode currentParent = null;
			QTEQueryNode nextSibling = null;
			QTEQueryNode nodeToPlan = node;
			QTEQueryNode plannedNode = null;
			QTENodeIndex<N> nodeIndex = environment.getNodeIndex();

			//A stacked ascendant that is no longer in the index is skipped, unless it has the type of the root.
			int rootType= environment.getRoot().getType();

			int numTransformsApplied = 0;
			do
			{
				currentAscendant = plannedAscendants.peekFirst();
				if (currentAscendant != null )
				{
					//On the way back up the query tree, skip the ascendant if it has been removed from the tree
					if (nodeIndex.getNodeByID( currentAscendant.getId() ) == null && currentAscendant.getType() != rootType )
					{
						 plannedAscendants.pop();
						 continue;
					}

					// The stored number is the index of the next child to plan; it starts at 1
					// because child 0 is entered directly when the ascendant is pushed.
					int pendingChildIndex = plannedAscendants.peekSecond();
					if (pendingChildIndex < currentAscendant.getNumberChildren())
					{
						nodeToPlan = currentAscendant.getChild(pendingChildIndex);
					}

					// When the pending index is past the last child, nodeToPlan is still null from
					// the inner loop, so the ascendant is finished and popped.
					if (nodeToPlan == null)
					{
						plannedAscendants.pop();
						continue;
					}
					pendingChildIndex++;
					plannedAscendants.setSecond(pendingChildIndex);
				}

				while( nodeToPlan != null )
				{
					int nodeToPlanPosition = 0;
					int numChildren = 0;
					currentParent = nodeToPlan.getParent();

					if (currentParent != null)
					{
						numChildren = currentParent.getNumberChildren();
						// For a single child the position is known to be 0, which avoids a
						// position lookup for the common one-child case.
						if (numChildren > 1) //with only one child, the node must be at the first position
						{
							nodeToPlanPosition = currentParent.getPositionOfChild(nodeToPlan);
						}

					}

					// Planning repeats at the same position: if a transformation replaces the node
					// with another one in the same slot, the replacement is planned before any
					// children are visited.
					while (true) // The node is planned again while transformations replace it
					{
						nextSibling = null;
						// The next sibling is read before the transformation runs so that, if the
						// node is removed and the sibling shifts left into its slot, the sibling
						// can still be found and planned.
						int nextChildPosition = nodeToPlanPosition + 1;

						if (currentParent != null && nextChildPosition < currentParent.getNumberChildren())
						{
							nextSibling = currentParent.getChild(nextChildPosition);
						}

						if (!applyApplicableTransformation(passTransformations, (N) nodeToPlan, iterationNumber,mode, environment) )
						{
							break;
						}

						numTransformsApplied++;
						numTransformsApplied += applyLockedNodeTransformations(passTransformations, iterationNumber, environment);

						checkIfRequestCancelled(environment);//check if the request has been cancelled.

						// The position check is only trusted when the parent's child count is
						// unchanged; a changed count means siblings shifted and the saved position
						// no longer identifies the same slot.
						if (nodeIndex.getNodeByID(nodeToPlan.getId()) != null && currentParent != null &&  (currentParent.getNumberChildren() == numChildren))
						{
							//The node is still in the tree; if another node took its position, plan that node
							plannedNode = currentParent.getChild(nodeToPlanPosition);

							if (plannedNode  != nodeToPlan)
							{
								nodeToPlan = plannedNode;
								continue;//we try to apply the transformation again.
							}
						}
						else
						{
							//The node was removed; if the next sibling moved into its position, plan the sibling
							if (nextSibling != null && currentParent != null && nodeIndex.getNodeByID(currentParent.getId()) != null &&
									nodeToPlanPosition < currentParent.getNumberChildren() && nextSibling.equals(currentParent.getChild(nodeToPlanPosition)))
							{
								nodeToPlan = nextSibling;
								continue;
							}
							if (currentParent != null)
							{
								nodeToPlan = null;
							}
						}
						break;
					}
					//With the last nodeToPlan we now try and look at the first child
					if (nodeToPlan != null)
					{
						int numChild = nodeToPlan.getNumberChildren();
						if (numChild != 0)
						{
							// Only nodes with two or more children are stacked; with one child,
							// descending to child 0 is all that is left, so nothing needs to be
							// remembered.
							if (numChild > 1)
							{
							  //remaining children are planned later from the stack
							  plannedAscendants.push(nodeToPlan, 1);
							}
							nodeToPlan = nodeToPlan.getChild(0);
						}
						else
						{
							// A leaf ends this descent; the outer do-while then resumes from the
							// nearest stacked ascendant.
							nodeToPlan = null;
							continue;
						}
					}
				}
			}
			while (!plannedAscendants.isEmpty());

			return numTransformsApplied;
	}

	/*
	 * Applies the transformations of the lock node type, other than bottom up, top down and top down fast ones,
	 * to all descendants of the root with that type.
	 * This is repeated, with the lock nodes looked up again, until no transformation is applied.
	 * Lock node query planning is disabled afterwards.
	 */
	private int applyLockedNodeTransformations(QTEPassTransformations<N, P> passTransformations, int iterationNumber, P environment) throws QTERuntimeException {
		int numTransformsApplied=0;

		if (! environment.getLockNodeQueryPlanningEnabled() )
		{
			return numTransformsApplied;
		}

		final int lockNodeType = environment.getLockNodeType();

		eventListener.beginTransformationGroup(environment, lockNodeType);
	    try
	    {
	        // The second argument is passed as true on both lookups, so the refreshed list is
	        // built the same way as the first.
	        QTEQueryNode[] nodes = environment.getRoot().getDescendantsOfType(lockNodeType, true);
	        if (nodes.length == 0)
	        {
	          // Returning here still runs the finally block, so lock node planning is disabled
	          // even when there are no lock nodes.
	          return numTransformsApplied;
	        }

	        Integer key=lockNodeType;
	        List<QTEAbstractTransformation<N, P>> transformList = constructTransformationList(passTransformations, key);

	        // Once lock nodes exist, the pass must provide transformations for their type; an
	        // empty list is reported as an error rather than ignored.
	        if (transformList.isEmpty()) {
	            throw new QTENoApplicableTransformationsForLockedNodeException(environment.getNodeTypeName(lockNodeType));
	        }

	        // Repeats until a full sweep over all lock nodes applies nothing; the lock nodes are
	        // looked up again after each productive sweep because the tree may have changed.
	        while (true)
	        {
	        	int numTransformsAppliedInSubIterations = 0;
	        	for (QTEAbstractTransformation<N, P> transformation : transformList)
	        	{
	        		if (transformation.getMode() == Mode.BOTTOM_UP || transformation.getMode() == Mode.TOP_DOWN
	                    || transformation.getMode() == Mode.TOP_DOWN_FAST )
	            {
	              continue;//these modes are not applied with the locked nodes
	            }

	            for (int i = 0; i < nodes.length; i++)
	            {
	              if ( applyTransformation(transformation, (N)nodes[i], environment) )
	              {
	            	  	numTransformsAppliedInSubIterations++;
	              }
	            }
	          }

	          if (numTransformsAppliedInSubIterations == 0)
	          {
	        	  break;//get out of while(true) loop
	          }
	          numTransformsApplied += numTransformsAppliedInSubIterations;
	          //we refresh the nodes (since transformations could have modified the tree under the lock node type)
	          nodes = environment.getRoot().getDescendantsOfType(lockNodeType, true);
	        }
	   }
	   finally
	   {
		   // Runs in finally, so lock node planning is switched off after one call even when a
		   // transformation throws; later calls return 0 at once until it is enabled again.
		   environment.disableLockNodeQueryPlanning();
		   eventListener.endTransformationGroup(environment);
	   }
	   return numTransformsApplied;
	}

	private boolean applyApplicableTransformation(QTEPassTransformations<N, P> passTransformations, N node, int iterationNumber,
			Mode mode, P environment) {
    	List<QTEAbstractTransformation<N, P>> transformList = constructTransformationList(passTransformations, node.getType());

		for (QTEAbstractTransformation<N, P> transformation : transformList)
		{
			if (transformation.getMode() != mode)
			{
				continue;
			}
			// Transformations marked INITIAL are only tried on iteration 0 of a pass.
			if (iterationNumber > 0 && transformation.getApplicableIterations()==ApplicableIterations.INITIAL)
			{
				continue;
			}
			// At most one transformation is applied per call; the first one whose conditions pass
			// wins, so list order sets priority.
			if( applyTransformation(transformation, node, environment) )
			{
				return true;
			}
		}
		return false;
	}

    private List<QTEAbstractTransformation<N, P>> constructTransformationList(QTEPassTransformations<N, P> passTransformations, int nodeType) {
    	return passTransformations.getTransformationsForNodeType(nodeType);
	}

    private boolean applyTransformation(QTEAbstractTransformation<N, P> transformation, N node, P environment)
    {
		boolean passes=false;
		eventListener.beginApplyTransformation(environment, transformation, node);

		QTETransformationLibrary<N, P> transformationLibrary = transformation.getTransformationLibrary();

		// if the library condition fails, the transformation is not applied
		try
		{
			// Conditions are checked from cheapest scope to narrowest: library, then query, then
			// node; a failure stops later checks and apply.
			transformationLibrary.beginPassesConditionUsage();
			passes = transformationLibrary.passesCondition(node, environment,transformation);
		}
		finally
		{
			transformationLibrary.endPassesConditionUsage(passes);
		}

		if (passes)
        {
			try
			{
				transformation.beginPassesNodeConditionUsage();
				passes = transformation.passesQueryCondition(node, environment);
			}
			finally
			{
				transformation.endPassesNodeConditionUsage(passes);
			}
        }

		if (passes)
        {
        	try
			{
				transformation.beginPassesNodeConditionUsage();
				passes = transformation.passesNodeCondition(node,environment);
			}
			finally
			{
				transformation.endPassesNodeConditionUsage(passes);
			}
			if (passes)
			{
		        eventListener.beginTreeOperations(environment, transformation, node);
		        try
		        {
					transformation.beginApplyUsage();
					transformation.apply(node,environment);
				}
		        finally
		        {
		        	 // Usage is counted in finally, so a failed apply is still counted.
		        	 transformation.endApplyUsage();
		        	 transformation.incrementUsage();//Increments the usage even if apply fails
		        }
		        eventListener.endTreeOperations(environment, transformation, node);
				// An apply that left the tree unchanged is reported to the transformation; the
				// modified flag is reset so the next apply starts from false.
				if (!environment.getTreeHasBeenModified())
				{
					transformation.handleNoOpTransformation();
				}//end if(modified)
		        environment.resetTreeHasBeenModified();
		        // Recording happens only after a successful apply, so the same transformation
		        // applied twice to one node id within a pass throws.
		        addNodeToListOfTransformedNodesInCurrentPass(environment, node, transformation);
			}
		}//end if(conditionresult)
		eventListener.endApplyTransformation(environment, node, passes);
		return passes;
	}
	/**
	* We walk all the children of the node verifying that the node is 1.) a child of the given node 2.) registered in the index
	* Example condition 2 failed was a transformation violated the rules of the planning an triggered an illegal state where
	* QTEQueryNode did not match with QTENodeIndex.
	* @param environment query tree engine planning information
	* @param transformation QTETransformation which has been applied to the planning environment.
	* @throws QTERuntimeException QTENodeNotAddedToTreeException
	*/
	public void validateTreeAfterTransformationApplied(P environment, QTEAbstractTransformation<N, P> transformation)
		throws QTERuntimeException
	{
	   environment.getNodeIndex();
	   QTEQueryNode node = environment.getRoot();
	   int nbrNodes = validateChildrenNodes(node, transformation);
	   QTENodeIndex<N> nodeIndex1 = environment.getNodeIndex();
	   // The recursive count includes the root, and the comparison subtracts one from it, so the
	   // index must hold exactly one node fewer than the walk counts.
	   if ( (nbrNodes - 1) != nodeIndex1.getNumberOfNodesInIndex() )
	   {
	         throw new QTENodeNotAddedToTreeException(transformation.getClass().toString());
	   }
	}

	private int validateChildrenNodes(QTEQueryNode node, QTEAbstractTransformation<N, P> transformation)
		throws QTERuntimeException
	{
	   int nbrNodes = 1;  // count this node
	   for( QTEQueryNode childNode : node.getChildren() )
	   {
	      // Each child must point back to this node as its parent; a mismatch means a
	      // transformation left the tree inconsistent.
	      if(  childNode.getParent() != node )
	         throw new QTENodeNotAddedToTreeException(transformation.getClass().toString());
	      nbrNodes += validateChildrenNodes(childNode,transformation);
	   }
	   return nbrNodes;
	}

	/**
	 * Calculate the maximum number of nodes that can be in the query tree as a result of applying transformations.
	 * This limit will be set into the query tree processing environment.
	 * The calculation is the number of nodes in the index multiplied by
	 * environment.getQueryNodeMultiplerLimit().
	 */
	private int calculateMaximumNumberOfNodesInQueryTree(P environment)
	{
		return environment.getNodeIndex().getNumberOfNodesInIndex() *
			environment.getQueryNodeMultiplerLimit();
	}

	/**
	 * Check that the number of nodes in the tree does not exceed some limit, that is, it does not grow without bound
	 * throughout the transformation process.
	 */
	private void checkThatMaximumNumberOfNodesNotExceeded(P environment) throws QTERuntimeException
	{
		int maximumNumberOfNodes = environment.getMaximumNumberOfNodesInQueryTree();
		// A limit of zero or less disables the node count check.
		if ( maximumNumberOfNodes <= 0 ) return;
		if ( environment.getNodeIndex().getNumberOfNodesInIndex() > maximumNumberOfNodes )
		{
			throw new QTEMaximumNodesExceededException(Integer.valueOf(maximumNumberOfNodes).toString());
		}
	}

	/**
	 * A small helper method to determine if a query tree actually contains any nodes right now.
	 */
	private boolean treeActuallyContainsNodes(P environment)
	{
		return environment.getNodeIndex().getNumberOfNodesInIndex() > 0;
	}

	/**
	 * Check if queryplanning has exceeded the limit.
	 * This is checked before each pass iteration in the QTE.
	 */
	private void checkIfQueryPlanningLimitExceeded(P environment, long startTime)
		throws QTERuntimeException
	{
		if ( environment.getQueryPlanningTimeLimit() > 0 )
		{
			long currentTime = System.currentTimeMillis();
			// Times are in milliseconds; with a 5000 ms limit, planning that has run for 5001 ms
			// throws before the next iteration.
			if ( (currentTime - startTime) > environment.getQueryPlanningTimeLimit() )
			{
				throw new QTEPlanningTimeoutException(Long.valueOf(environment.getQueryPlanningTimeLimit()).toString());
			}
		}

	}

	private void initializeTransformationEnvironment(N root, P environment)
		throws QTERuntimeException
	{
		if (root==null) {
			throw new QTEEmptyQueryTreeException();
		}

		if (environment==null) {
			throw new QTENoPlanningEnvironmentException();
		}

		//The given root becomes the root of the tree the transformations operate on.
		environment.setRoot(root);
		environment.constructQueryLineage();
		loadConfigurationInformation(environment);
	}

	private void initializeListOfTransformedNodesInCurrentPass(final P environment)
	{
	   // A nonzero setting turns the applied-twice check off; both the setup and the recording
	   // return at once in that case.
	   if ( environment.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0 ) return;
	   if ( mNodesTransformedInCurrentPass == null )
	   {
	      mNodesTransformedInCurrentPass = new HashMap<Integer, List<QTEAbstractTransformation<N, P>>>();
	   }
	   else
	   {
	      mNodesTransformedInCurrentPass.clear();
	   }
	}

	private void addNodeToListOfTransformedNodesInCurrentPass(final P environment, final QTEQueryNode node, final QTEAbstractTransformation<N, P> transformation)
	{
	   if ( environment.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0 ) return;
	   List<QTEAbstractTransformation<N, P>> list = mNodesTransformedInCurrentPass.get( node.getId() );
	   if (list == null)
	   {
	      list = new ArrayList<QTEAbstractTransformation<N, P>>();
	      list.add(transformation);
	      mNodesTransformedInCurrentPass.put(node.getId(), list);
	      return;
	   }

	   for (QTEAbstractTransformation<N, P> aTransformation : list)
	   {
	      if (aTransformation == transformation)
	      {
	         throw new QTETransformationAppliedTwiceToSameNodeException(transformation.getName(), node.getId().toString());
	      }
	   }
	   list.add(transformation);
	}

}
