package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.moser.GenerateJoinGraph;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.GraphEdge;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqemoser.MoserMetadataConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class RQPJoinPathFinder
{
	// The graph of entities connected by weighted edges, one per relationship id.
	private IUndirectedGraph mGraph = null;
	private boolean mConnected;

	public boolean isConnected() {
		return mConnected;
	}

	// List of query subjects that this class will be looking for paths between them
	private List<IMetadata> mEntitiesToJoin = null;

	// This is a map between join id and the associated IRelationship object.
	private HashMap<String, IMetadata> mIdToJoin = null;

	// The shortest join paths found between the entities.
	private List<List<IMetadata>> mShortestJoinPaths = null;

	private Governors mGovernors = null;
	private PlanningEnvironment mEnvironment = null;

	public enum Weight
	{
		Mandatory(2),
		Shortcut(2),
		SingleEndInFolder(7),
		BothEndsInFolder(3),
		Default(17),
		Unwanted(888);

		private int mWeight = 0;

		Weight(int assignedWeight)
		{
			mWeight = assignedWeight;
		}

		/**
		 * @return the mWeight
		 */
		public int getWeight()
		{
			return mWeight;
		}
	}

	/**
	 * It is used to enable multiple connections to be established to the same metadata connection
	 * hence each RQPJoinPathFinder can have its own weight assignment
	 */
	public RQPJoinPathFinder(
		IUndirectedGraph graph,
		HashMap<String, IMetadata> idToJoin,
		List<IMetadata> qsListToJoin,
		Set<IMetadata> preferredQS,
		Governors governors,
		PlanningEnvironment environment)
	{
		mGovernors = governors;
		mEnvironment = environment;

		if (graph == null)
		{
			mGraph = environment.getMetadataConnection().getGraph(governors);
			mIdToJoin = environment.getMetadataConnection().getIdToJoinMap(governors);

			//if there are any wrappers, we will need to reflect them in the graph
			if (MetadataContext.hasWrappers(qsListToJoin))
			{
				mIdToJoin = MetadataContext.addWrappers(qsListToJoin, mGraph, mIdToJoin);
			}
		}
		else
		{
			mGraph = graph;
			mIdToJoin = idToJoin;
		}

        // call initialize method to start the algorithm
		boolean modifyJoinWeights = false;
		initialize(qsListToJoin, modifyJoinWeights, preferredQS);
	}

	/**
	 * It is used to enable multiple connections to be established to the same metadata connection
	 * hence each RQPJoinPathFinder can have its own weight assignment
	 */
	public RQPJoinPathFinder(
		IUndirectedGraph graph,
		HashMap<String, IMetadata> idToJoin,
		List<IMetadata> qsListToJoin,
		Governors governors,
		PlanningEnvironment environment)
	{
		this(graph, idToJoin, qsListToJoin, null, governors, environment);
	}


	
	/**
	 * Class constructor supplying preferred metadata objects specifically.
	 * 
	 * @param qsListToJoin
	 *            List<IMetadata> - list of query subjects that require joining.
	 * @param preferredQS
	 *            Set<IMetadata> - preferred metadata objects, may be null.
	 * @param governors
	 *            Governors - the governor setting for this query.
	 * @param environment
	 *            PlanningEnvironment - the planning environment for this query.
	 *           
	 */
	public RQPJoinPathFinder(
			List<IMetadata> qsListToJoin,
			Set<IMetadata> preferredQS,
			Governors governors,
			PlanningEnvironment environment)
	{
		mGraph = environment.getMetadataConnection().getGraph(governors);
		mIdToJoin = environment.getMetadataConnection().getIdToJoinMap(governors);
		
		//if there are any wrappers, we will need to reflect them in the graph
		if(MetadataContext.hasWrappers(qsListToJoin))
		{
			mIdToJoin = MetadataContext.addWrappers(qsListToJoin,mGraph,mIdToJoin);
		}
		
		mGovernors = governors;
		mEnvironment = environment;

        // call initialize method to start the algorithm
		boolean modifyJoinWeights = false;
		initialize(qsListToJoin, modifyJoinWeights, preferredQS);
	}
	


	
	
	/**
	 * Class constructor.
	 * 
	 * @param qsListToJoin
	 *            List<IMetadata> - list of query subjects that require joining.
	 * @param governors
	 *            Governors - the governor setting for this query.
	 * @param environment
	 *            PlanningEnvironment - the planning environment for this query.
	 *           
	 */
	public RQPJoinPathFinder(
			List<IMetadata> qsListToJoin,
			Governors governors,
			PlanningEnvironment environment)
	{
		this(qsListToJoin,null, governors, environment);
	}

	/**
     *
     * @param qsListToJoin
     *            List<IMetadata> - list of query subjects that require joining.
     */
    public RQPJoinPathFinder(
        List<IMetadata> qsListToJoin,
        PlanningEnvironment environment,
        Governors governors)
    {
		mGraph = environment.getMetadataConnection().getGraph(governors);
		mIdToJoin = environment.getMetadataConnection().getIdToJoinMap(governors);
		mEnvironment = environment;
		mGovernors = governors;
        mShortestJoinPaths = new ArrayList<List<IMetadata>>();
        mEntitiesToJoin = computeEntitiesToJoin(qsListToJoin);
        
        // use Moser's algorithm for finding all join paths
		MetadataConnection mdConn = environment.getMetadataConnection();
        Set<IMetadata> joinPaths = GenerateJoinGraph.getJoinPaths(mdConn, (UndirectedGraph)mGraph, mEntitiesToJoin, mIdToJoin);
        mShortestJoinPaths.add(new ArrayList<IMetadata>(joinPaths));
    }
    
    private void initialize(
    	List<IMetadata> qsListToJoin,
    	boolean preferredJoin,
    	Set<IMetadata> preferredMetadataObject)
    {
        mShortestJoinPaths = new ArrayList<List<IMetadata>>();
        mEntitiesToJoin = computeEntitiesToJoin(qsListToJoin);
        
      //Check if we can add all the preferred Metadata
        boolean addPreferred = false;
        // Always false, so the preferred set is never widened by the query subjects.
        if(addPreferred)
        {
	        if(preferredMetadataObject == null)
	        {
	        	preferredMetadataObject = new TreeSet<IMetadata>();
	        }
	        preferredMetadataObject.addAll(qsListToJoin);
        }
        
	    // Get the Metadata connection interface
	    MetadataConnection metadataConnection = mEnvironment.getMetadataConnection();

	    // With no edges there is nothing to search; the governor check still runs so a cross
	    // product can be warned about or refused. OData queries go on to the path search
	    // regardless.
	    if (mGraph.getEdges().size() == 0 && !ODataUtilities.isUsingOData(mEnvironment))
		{
			// see if a warning is appropriate for executing the query subjects without any joins
			checkGovernorSettings();
			return;
		}
	    
	    // Weights are lowered only for this search; every id recorded here is put back to Default
	    // after computeJoinPaths, because the graph may be shared with other finders.
	    List<String> edgesToReset = new ArrayList<String>();
	    
	    // Lower the weight of edges touching the preferred metadata objects
	    if(preferredMetadataObject != null)
	    {
	    	if(preferredJoin)
			{
				for(IMetadata mdObj : preferredMetadataObject)
				{
					if(mdObj instanceof IRelationship)
					{
						IRelationship joinObj = (IRelationship)mdObj;
						int weight = Weight.BothEndsInFolder.getWeight();
						// The edge is set by normalized id but recorded by unique name for the
						// reset, so the reset reaches the same edge only when the two ids agree.
						mGraph.setEdgeWeight(getNormalizedID(metadataConnection, joinObj), weight);
						edgesToReset.add(joinObj.getV5UniqueName());
					}
				}
			}
	    	else
	    	{
		  	    Set<String> normalizedIDs = getNormalizedIDsForPreferredQuerySubjects(metadataConnection, preferredMetadataObject);
				ArrayList<GraphEdge> edges = mGraph.getEdges();
				HashMap<String, IMetadata> idToJoinMap = metadataConnection.getIdToJoinMap(mGovernors);
				for (GraphEdge e : edges)
				{
					String idOfJoin = e.getEdgeId();
					IMetadata mdObj = idToJoinMap.get(idOfJoin);
					if (mdObj instanceof IRelationship)
					{
						IRelationship joinObj = (IRelationship)mdObj;
						int weight = Weight.Default.getWeight();
						
						String left = getNormalizedID(metadataConnection, joinObj.getLeftRefObject());
						String right = getNormalizedID(metadataConnection, joinObj.getRightRefObject());
						
						//check if both of the entities in the relationship are contained
						if(normalizedIDs.contains(left) && normalizedIDs.contains(right))
						{
							weight = Weight.BothEndsInFolder.getWeight();
						}
						//check if just one of the entities in the query is contained
						else if(normalizedIDs.contains(left) || normalizedIDs.contains(right))
						{
							weight = Weight.SingleEndInFolder.getWeight();
						}
						
						// Only changed edges are recorded, keeping the reset list to the edges
						// actually touched.
						if (weight != Weight.Default.getWeight())
						{
							mGraph.setEdgeWeight(metadataConnection.getID(joinObj), weight);
							edgesToReset.add(metadataConnection.getID(joinObj));
						}
						
					}
				}
			}
	    }
	    
	    //Compute the join paths
	    computeJoinPaths();
	    
	    //Reset the modified edges to the default weight
	    for(String joinName : edgesToReset)
	    {
	    	mGraph.setEdgeWeight(joinName, Weight.Default.getWeight());
	    }

        // Remove any join paths that contain unsupported joins that
	    // relational planning doesn't yet support (relational planning only
	    // supports joins between Dimensions if the underlying Dimension is really a direct DB query subject).
        removeUnsupportedJoinPaths();

        // Determine if a warning should be issued since cross products
        // may have been detected between the entities in the query.
        checkGovernorSettings();
    }
	
	/**
	 * Collects the normalized id of each object and, for shortcut access, also the id of the
	 * shortcut's target, so a join written against either end is matched.
	 */
	private Set<String> getNormalizedIDsForPreferredQuerySubjects(MetadataConnection mdConnection, Set<IMetadata> mdObjs) {
		// set of query subject IDs
		HashSet<String> normalizedIDs = new HashSet<String>();

		for (IMetadata mdObj : mdObjs)
		{
			normalizedIDs.add(getNormalizedID(mdConnection, mdObj));
			
			if(mdObj instanceof IAccessedViaShortcut)
			{
				IAccessedViaShortcut accessViaSCObj = (IAccessedViaShortcut)mdObj;
				if (accessViaSCObj.isAccessedViaShortcut())
				{
					IShortcut sc = accessViaSCObj.getShortcut();
					normalizedIDs.add(mdConnection.getID(sc.getTarget()));
				}
			}
		}

		return normalizedIDs;
	}
	
    /**
	 * Get the id of an IMetadata object passed in. If it is accessed via a
	 * shortcut then the shortcut id will be returned.
	 *
	 * @param ent
	 *            the object to normalize.
	 *
	 * @return normalized id
	 */
	private String getNormalizedID(MetadataConnection mdConnection, IMetadata ent)
	{
		// Objects reached through a shortcut are identified by the shortcut, matching how
		// computeEntitiesToJoin normalizes entities.
		if (ent instanceof IAccessedViaShortcut)
		{
			IAccessedViaShortcut accessViaSCObj = (IAccessedViaShortcut)ent;

			if (accessViaSCObj.isAccessedViaShortcut())
			{
				return mdConnection.getID(accessViaSCObj.getShortcut());
			}
		}

		return mdConnection.getID(ent);
	}

    private void dumpRQPJoinPathFinder(
    	List<IMetadata> qsListToJoin )
    {
		// Dump a whole lot of info that can be helpful when debugging
    	// join path issues.
    	dumpMetadata("qsListToJoin", qsListToJoin);
		dumpMetadata("repositoryEntities", mEnvironment.getMetadataConnection().getEntities());
		dumpMetadata("repositoryJoins", mEnvironment.getMetadataConnection().getJoins(mGovernors));
		dumpJoinPaths();
		dumpFactFinderOutput();
    }

    private void dumpMetadata(
    	String description,
    	List<IMetadata> qsListToJoin)
    {
		XQEDebugLog.out.println(description);
		XQEDebugLog.out.println("=================");

		for (IMetadata m : qsListToJoin)
		{
			XQEDebugLog.out.println(m.getV5UniqueName());
		}

		XQEDebugLog.out.println();
		XQEDebugLog.out.println();
    }

    /**
     * Get a list of all of the join paths required to connect the query subjects
     * requested in the class constructor.
     *
     * @return All of the join paths
     */
    public List<List<IMetadata>> getAllJoinPaths()
    {
        // Empty when the graph had no edges, since initialize returns before any path is computed.
        return mShortestJoinPaths;
    }

    /**
     * Get the weight of a path.
     *
     * @return The weight of a path.
     */
    public int getPathWeight(List<IMetadata>path)
    {
        ArrayList<String> joinIds = new ArrayList<String>();

        for(int iJoin = 0; iJoin < path.size(); ++iJoin)
        {
            IMetadata joinObj = path.get(iJoin);
            joinIds.add(joinObj.getV5UniqueName());
        }

        // Uses unique names as edge ids, so the result depends on those matching the ids in the
        // graph.
        return mGraph.getWeight(joinIds);
    }
	
    /**
	 * This call will call the algorithm to obtain the shortest path information.
	 */
	private void computeJoinPaths()
	{
		MetadataConnection mdConnection = mEnvironment.getMetadataConnection();
		ArrayList<String> entityIdsToJoin = new ArrayList<String>();
		for(int iEnt=0; iEnt < mEntitiesToJoin.size(); ++iEnt)
		{
			//For each metadata object add to the index list to search
            IMetadata mdObj = mEntitiesToJoin.get(iEnt);
			entityIdsToJoin.add(mdConnection.getID(mdObj));
		}
		
        //Generate the shortest path join graph.
        int[] pathWeight = new int[1];
        ArrayList<ArrayList<String>> shortestJoinPaths = new ArrayList<ArrayList<String>>();
        Timer timer = null;
		// Timing wraps the search only when usage tracking is on; the finally records the time
		// even if the search throws.
		if(UsageTrackingService.isEnabled())
		{
			timer = new Timer();
			try
			{
				timer.start();
				//Get the shortest path
				mConnected = mGraph.getAllShortestPathTrees(entityIdsToJoin, shortestJoinPaths, pathWeight, false);
			}
			finally
			{
				timer.stop();
				//Record the time spent finding the shortest paths
				mGraph.recordGetShortestPathTime(timer.getElapsedTimeInMilliseconds());
			}
		}
		else
		{
			mConnected = mGraph.getAllShortestPathTrees(entityIdsToJoin, shortestJoinPaths, pathWeight, false);
		}
		setAllJoinPaths(shortestJoinPaths, true);
	}
	
	/**
     * Convert the join ID paths provided to this function into
     * a path of IMetadata join objects.
     *
     * @param shortestJoinPaths
     *            Paths of join IDs.
     * @param bSort
     *			  Sort the joins in each path.
     */
    protected void setAllJoinPaths(ArrayList<ArrayList<String>> shortestJoinPaths,
                                   boolean bSort)
    {
        // Over each path.
        for(int iPath=0; iPath < shortestJoinPaths.size(); ++iPath)
        {
            // Get a join path.
            List<String> joinIdsInPath = shortestJoinPaths.get(iPath);

            // Sorting join ids gives each path a fixed order independent of the order the search
            // produced.
            if(bSort && joinIdsInPath.size() > 1)
            {
                // Sort the joins in the path.
                Collections.sort(joinIdsInPath);
            }

            // Allocate space for the join paths.
            List<IMetadata> joinObjInPath = new ArrayList<IMetadata>();

            // Over each joins in the path.
            for(int iJoin=0; iJoin < joinIdsInPath.size(); ++iJoin)
            {
                // Get a join id.
                String joinId = joinIdsInPath.get(iJoin);

                // Get the join object from the id to join map.
                IMetadata joinObj = mIdToJoin.get(joinId);

                // Every edge in the graph must map to a join; a missing entry aborts planning.
                if(joinObj == null)
                {
                    throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "computeJoinPaths():  Unable to find an IRelationship matching a join id.");
                }

                // Add to the path.
                joinObjInPath.add(joinObj);
            }

            // Add the path to the overall list of join paths.
            mShortestJoinPaths.add(joinObjInPath);
        }
    } // setAllJoinPaths

    /**
     * Given a list Metadata entities, a list of IMetadata is returned that
     * ensures that at most one entity from the shortcut and target is passed for joining
     *
     * @param entitiesCollected - initial list of entities collected
     * @return the entities to join
     */
    private List<IMetadata> computeEntitiesToJoin(List<IMetadata> entitiesCollected)
    {
        List<IMetadata> entitiesToJoin = new ArrayList<IMetadata>();

        // Need list of unique ids for the list of collected entities.
        HashSet<String> tmp = new HashSet<String>();
        
        //Get the metadata connection
        MetadataConnection mdConnection = mEnvironment.getMetadataConnection();

        // over each entity that needs joining.
        for (IMetadata ent : entitiesCollected)
        {
        	// Duplicates are dropped by id after normalizing to the shortcut, so a shortcut and
        	// the entity it reaches via that shortcut count once; the first one seen is kept.
        	if(ent instanceof IAccessedViaShortcut)
        	{        	
	            // A query subject that represents an object that is ultimately accessed via a shortcut.
	            // As such, the attached metadata obj may be the actual entity, or it could be a
	            // shortcut object.
	        	IAccessedViaShortcut accessViaSCObj = (IAccessedViaShortcut)ent;
	
	        	if(accessViaSCObj.isAccessedViaShortcut())
	        	{
                    // Normalize it to the shortcut
	        		String id = mdConnection.getID(accessViaSCObj.getShortcut());
		            if ( !tmp.contains(id) )
		            {
		                tmp.add(id);
	            		entitiesToJoin.add(accessViaSCObj.getShortcut());
		            }
	        	}
	        	else
	        	{
		            String id = mdConnection.getID(ent);
		            if ( !tmp.contains(id) )
		            {
		                tmp.add(id);
		                entitiesToJoin.add(ent);
		            }
	        	}
        	}
        	else
        	{
        		String id = mdConnection.getID(ent);
	            if ( !tmp.contains(id) )
	            {
	                tmp.add(id);
	                entitiesToJoin.add(ent);
	            }
        	}
        }
        
        return entitiesToJoin;
    }

	/**
	 * Check the environment settings for any applicable cross-product settings
	 * and execute the appropriate warning if so.
	 */
	private void checkGovernorSettings()
	{
		// Only issue a warning or error if no join path could be found and the
		// query may in fact needs joins.
		if ( null != mGovernors && null != mEnvironment )
		{
			// Fires only when the search found the entities unconnected and at least two remain to
			// join.
			if ( !mConnected )
			{
				// We know that we don't need to join if there is one entity.
				if ( mEntitiesToJoin.size() < 2 )
				{
					return;
				}
				checkCrossProdAllowed(mEntitiesToJoin, mGovernors, mEnvironment);
			}
		}
	}

	public static void checkCrossProdAllowed(
		List<IMetadata> mEntitiesToJoin,
		Governors mGovernors,
		PlanningEnvironment mEnvironment)
	{
		// First check to see that the query subjects are distinct after
		// converting from any attached shortcuts.
		TreeSet<String> entNames = new TreeSet<String>();

		for ( IMetadata ent : mEntitiesToJoin )
		{
			entNames.add(ent.getV5UniqueName());
		}
		// Entities are compared here by unique name; fewer than two distinct names means no cross
		// product.
		if ( entNames.size() < 2 )
		{
			return;
		}

		if ( Governors.GovernorPermission.DENY == mGovernors.getCrossProdAllowed() )
		{
			boolean doCheck = true;
			// A getParameters request under multi-model planning skips the DENY check.
			if ( mEnvironment.isMultiModelForQueryEnabled() )  // suppress Denial check if the request is getParameters.
			{
				if ( mEnvironment.getRequestEnvironment().isGetParametersRequest() )
				{
					doCheck = false;
				}
			}

			if ( doCheck )
			{
				MetadataConnection mdConn = mEnvironment.getMetadataConnection();
				if ( mdConn instanceof MoserMetadataConnection )
				{
					MoserMetadataConnection modelDataConnection = (MoserMetadataConnection)mdConn;
					// When this returns true no error is raised here.
					if ( modelDataConnection.throwNoRelationship(mEntitiesToJoin, mEnvironment) )
					{
						; // NOOP.
					}
					else
					{
						throw new XQERuntimeException(
							XQEMessageKeys.PLN_CrossJoinsNotPermitted,
							getNameListOfEntitiesToJoin(entNames));
					}
				}
				else
				{
					// Without a Moser connection DENY always fails the query.
					throw new XQERuntimeException(
						XQEMessageKeys.PLN_CrossJoinsNotPermitted,
						getNameListOfEntitiesToJoin(entNames));
				}
			}
		}
		else if ( Governors.GovernorPermission.WARN == mGovernors.getCrossProdAllowed() )
		{
			ExecutionEnvironment ee = mEnvironment.getExecutionEnvironment();
			String nagMsg = XQEMessages.getMessage(
				XQEMessageKeys.PLN_CrossJoinsDetected,
				XQEMessages.getCurrProductLocale());
			// WARN lets the query run and attaches a nag message to the execution environment.
			ee.addNag(nagMsg);
		}
	}

	private static String getNameListOfEntitiesToJoin(TreeSet<String> entNames)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = entNames.iterator();
		boolean isTopElement = true;
		while ( iter.hasNext() )
		{
			if ( !isTopElement )
			{
				sb.append(", ");
			}
			else
			{
				isTopElement = false;
			}
			sb.append(iter.next());
		}
		return sb.toString();
	}

	private void dumpJoinPaths() {
		// Dump the join paths

		String reportName = mEnvironment.getRequestEnvironment().getReportName();

		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("Testcase:  " + reportName + "\n\n");
		sb.append("Entities that were joined: \n");
		for ( IMetadata ent : mEntitiesToJoin )
		{
			String entName = ent.getV5UniqueName();
			sb.append("      ");
			sb.append(entName);
			sb.append("\n");
		}
		sb.append("\n");

		int iPath = 0;
		for ( List<IMetadata> path : mShortestJoinPaths )
		{
			sb.append("Path ");
			sb.append(String.valueOf(iPath++));
			sb.append("\n");

			for ( IMetadata join : path )
			{
				String joinName = getName(join.getV5UniqueName());
				sb.append("     Join  \"");
				sb.append(joinName);
				sb.append("\"");
				sb.append("\n");
			}
		}
		XQEDebugLog.out.println(sb.toString());
	}

	private void dumpFactFinderOutput()
	{
		FactFinder factFinder = new FactFinder(mEnvironment);
		factFinder.addJoinPaths(mShortestJoinPaths);
		StringBuilder sb = new StringBuilder();
		factFinder.dump(sb, true, true);
		XQEDebugLog.out.println(sb.toString());
	}

	private String getName(String id) {
		// Takes the text inside the last bracket pair; for "[a].[b]" this gives "b".
		int openSquareBracket = id.lastIndexOf('[');
		int closeSquareBracket = id.lastIndexOf(']');
		return id.substring(openSquareBracket + 1, closeSquareBracket);
	}

    // Remove from mShortestJoinPaths any path that contains a join
	// that relational planning doesn't support.
    private void removeUnsupportedJoinPaths()
    {
    	List<IMetadata> unsupportedJoins = new ArrayList<IMetadata>();

    	// iterate over all the join paths, and remove unsupported joins
    	for ( Iterator<List<IMetadata>> pathIter = mShortestJoinPaths.iterator();
    	      pathIter.hasNext(); )
    	{
    		List<IMetadata> path = pathIter.next();

    		// obtain Relationship of each join in path
			for ( IMetadata pathMember : path )
			{
				// Every path member is assumed to be a relationship; another type fails with a
				// ClassCastException.
				IRelationship join = (IRelationship)pathMember;

				if ( ! isSupportedByRelationalPlanning(join) )
				{
					pathIter.remove();        // delete path

					// Add the join to the "unsupportedJoins" list so that
					// we don't issue the warning for the same join over and over when
					// its encountered in multiple paths.
					if ( ! unsupportedJoins.contains(join) )
					{
						unsupportedJoins.add(join);

						// add warning related to unsupported join
						issueWarningForUnsupportedJoin(join);
					}

					// break out of path and move to next one
					break;
				}
			}
    	}
    }
    
	private boolean isSupportedByRelationalPlanning(IRelationship join) {
		IMetadata left = join.getLeftRefObject();
		IMetadata right = join.getRightRefObject();
		return isSupportedByRelationalPlanning(left) && isSupportedByRelationalPlanning(right);
	}

	/**
	 * A dimension is supported only if converted from a database query subject; any other object
	 * passes.
	 */
	private boolean isSupportedByRelationalPlanning(IMetadata metadataObj) {
		if( metadataObj instanceof IDimension )
		{
			IDimension dim = (IDimension)metadataObj;

			if ( dim.convertedFromDBQuerySubject() )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// always return true, if its not a dimension
		return true;
	}

	private void issueWarningForUnsupportedJoin(IRelationship unsupportedJoin)
	{
		// prepare Response Message
		IMetadata modelDimension = null;

		// Names the left end when it is the unsupported one, otherwise the right end.
		if ( ! isSupportedByRelationalPlanning(unsupportedJoin.getLeftRefObject() ) )
		{
			modelDimension = unsupportedJoin.getLeftRefObject();
		}
		else
		{
			modelDimension = unsupportedJoin.getRightRefObject();
		}

		ResponseMessage responseMsg = new ResponseMessage(
			1,
			ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
			XQEMessageKeys.PLN_UnsupportedJoinByRelationalPlanning,
			unsupportedJoin.getV5UniqueName(),
			modelDimension.getV5UniqueName());

		// Append message to the ResponseMessageFolder.
		mEnvironment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
	}
} // RQPJoinPathFinder
