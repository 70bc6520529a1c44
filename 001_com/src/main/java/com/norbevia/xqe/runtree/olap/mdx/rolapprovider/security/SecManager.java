package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.CMModelViewSearchKey;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMModelViewSearchKey;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.MembersIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDeny;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaGrant;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLookupTableQueryItem;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaRule;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPSecurityDimHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.CompositionBuilder;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SecManager is the security implementation of ROLAP.   Given a model and
 * a set of security views defined for that model, it computes and stores restrictions
 * for each of the security views.   In this case a restriction is the set of members whose
 * properties define whether the member can be seen or not.   Then given information about
 * the current user, which is used to determine which security views to apply, the security
 * manager is able to compute a set of combined restrictions and use these to remove restricted
 * elements from provided sets and lists of members.
 */
public class SecManager implements IROLAPSecurityManager{
    
    /**
     * This key identifies users who are not restricted by security.
     */
    public static final String ALL_ACCESS_AUTHORIZATION_KEY = "Security not enabled"; 
    
    /** 
     * Overrides the model views of the current user when set
     */
    private Set<String> overrideModelViews = null;
    
    /**
     * Overrides the current user to be a system administrator when set
     */
    private boolean overrideIsSysAdmin = false;
    
    private static final String PERIOD = ".";
    private static final String SPACE = " ";
    private static final String QUOTE_CHAR  = "\"";
    private static final String DENYING_MEMBERS = "Denying all members of hierarchy ";
    private static final String IN_CUBE = " in cube ";
    private static final String QUOTE_FOR_CUBE = "\" for cube ";
    private static final String IN_SECURITY_VIEW = " in security view ";
    
    /**
     * Identifies a set of members and ancestors that should be either granted or denied
     */
    public enum SecurityType {
    	value,
    	member,
    	attribute,
    	member_LookupTable;
    }
    
    /**
     * EMPTY_SET is a set of members that is empty.   
     */
    public final static HashSet<IMember> EMPTY_SET = new HashSet<IMember>();
    
    /**
     * EMPTY_ATTRIBUTES_SET is a set of attributes that is empty.   
     */
    public final static HashSet<IProperty> EMPTY_ATTRIBUTES_SET = new HashSet<IProperty>();
    
    /**
     * DENY_ALL_HIERARCHY_RESTRICTION is a restriction that denies all members of a hierarchy
     */
    private final static SecViewHierarchyRestriction DENY_ALL_HIERARCHY_RESTRICTION = 
        new SecViewHierarchyRestriction(EMPTY_SET, EMPTY_SET, EMPTY_SET, EMPTY_SET, true,
        		SecViewHierarchyRestriction.GrantType.NONE);

    
    /**
     * This name is arbitrary, and must never collide with a real security view name
     */
    protected static final String DENY_ALL_VIEW_NAME = "<Deny All>";
    
    /**
     * Globals Turns on/off security
     */
    private static boolean globalEnableSecurity = true;
    
    /**
     * cube for this manager
     */
    private final ROLAPBaseCube cube;
    
    /**
     * Flag indicating that all have access - optimization when no security views defined
     */
    private boolean hasAllAccess = false;
    
    /**
     * View definitions given in construction
     */
    private Map<String, ROLAPMetaView> securityViewDefinitions = null;
    
    /**
     * Resulting security View Restrictions - these are just the result of converting the named members in the cube
     * to the restriction representation, keyed by the name of the security view.
     */
    private Map<String, SecViewRestriction> viewRestrictions = new HashMap<String, SecViewRestriction>();
    
    /**
     * A restriction that denies all members of every hierarchy in the cube.   It is used when none of
     * the views of the user is loaded in this manager.
     */
    private SecViewRestriction denyAllDimensionsView = null;
    
    /**
     * Search key used to read the model views readable by the user.
     */
    private final ICMModelViewSearchKey securityModelViewSearchKey;
    
    /**
     * flag denoting that a view combination with everything denied has been used
     */
    boolean isAllDenied = false;
    
    /**
     * Query cache for storing security lookup query and results.
     */
    private SecurityLookupQueryCache mLookupQueryCache = new SecurityLookupQueryCache();
    
    /**
     * Cache of combined view restrictions.   As views are used, the restrictions are combined and cached
     * according to the key that identifies the set of views.   
     */
    private final ConcurrentHashMap<String, SecViewCombinationRestriction> viewCombinationsToRestrictionMap =
    	new ConcurrentHashMap<String, SecViewCombinationRestriction>();
    
    /**
     * Flag used to denote that the security is evaluated for an audit.
     */
    private boolean isSecurityAudit;
	
	/**
	 * Construct the Security manager from for a set of security view definitions.
	 * @param rolapBaseCube
	 * @param securityViews can be null
	 */
	public SecManager( final ROLAPBaseCube rolapBaseCube, final Map<String, ROLAPMetaView> securityViews){
		cube = rolapBaseCube;
		securityViewDefinitions = securityViews;
        // Model views are read from under the model's search path, limited to those the user can
        // read.
        securityModelViewSearchKey = new CMModelViewSearchKey(cube.getModelSearchPath() + "/modelView", "[permission('read')]");
	    int numSecurityViews = 0;
		if (securityViewDefinitions != null) {
			numSecurityViews = securityViewDefinitions.size();
		}
        ROLAPLog.log("ROLAPCubes.Security", "Building security manager for cube " 
            + UniqueNameGenerator.createUniqueName(cube.getName())
            + " with " + numSecurityViews + " security view definitions.");
		if (numSecurityViews > 0){
	    	hasAllAccess = false;
	    	// The deny-all view is built before any view restriction. It is needed whenever none
	    	// of a user's views is loaded.
	    	denyAllDimensionsView = buildDenyAllDimensionsView();
	    	initializeAllViewRestrictions();
	    	ROLAPLog.log("ROLAPCubes.Security", "Security manager built with " + viewRestrictions.size()
	    	    + " loaded security views in cube " + UniqueNameGenerator.createUniqueName(cube.getName()));
	    } else {
	    	// With no views, every user has all access and no restrictions are built.
	    	hasAllAccess = true;
                ROLAPLog.log("ROLAPCubes.Security", "Security manager built with no security views defined, so all members visible in cube "
                        + UniqueNameGenerator.createUniqueName(cube.getName()));
	    }
	}
	
	/**
	 * Construct the new security manager from a previous one.
     * @param previousSecManager  The security manager from the previously running instance of the cube with the same model.
     * @param recalculateMembers  true to rebuild the view restrictions, false to reuse the previous ones
	 */
	public SecManager( final SecManager previousSecManager, final boolean recalculateMembers){
		
	    cube = previousSecManager.cube;
		securityViewDefinitions = previousSecManager.securityViewDefinitions;
		hasAllAccess = previousSecManager.hasAllAccess;
		// The deny-all view and the search key are reused from the previous manager, so they still
		// refer to the previous cube's hierarchies.
		denyAllDimensionsView = previousSecManager.denyAllDimensionsView;
		this.securityModelViewSearchKey = previousSecManager.securityModelViewSearchKey;
		
        ROLAPLog.log("ROLAPCubes.Security", "Rebuilding security manager for cube " 
            + UniqueNameGenerator.createUniqueName(cube.getName())
            + " with recalculateMembers " + recalculateMembers);
        
		// Without recalculation the previous manager's view map is shared, not copied. The
		// combination cache and lookup cache start empty.
		if (recalculateMembers) {
			initializeAllViewRestrictions();
		}else {
			// Both managers now hold the same map, so a view added with
			// initializeSecViewRestriction shows in both.
			viewRestrictions = previousSecManager.viewRestrictions;
                        ROLAPLog.log("ROLAPCubes.Security", "Copied over " + viewRestrictions.size()
                                + " view restrictions for cube " + UniqueNameGenerator.createUniqueName(cube.getName()));
		}
		ROLAPLog.log("ROLAPCubes.Security", "Security manager built from previous security manager for cube " 
            + UniqueNameGenerator.createUniqueName(cube.getName()));
	}
	
	/**
     * This method applies the security for the current user and returns the sets without restricted 
     * members and tuples. Sets that need no filtering are returned unchanged.
     * 
     * @param inputSets
     * @param interpreterContext
     * @return
     */
    @Override
    public ISet[] applySecurity(ISet[] inputSets,
            InterpreterContext interpreterContext) {

        // The combined restriction is fetched once here and shared by every set. Each set must be
        // an interpreter Set, because the cast below fails otherwise.
        if (inputSets == null || inputSets.length == 0 || isAllAccess()) {
            return inputSets;
        }

        // the view combination restriction is computed once and applied to every set
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();

        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] returnSets = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[inputSets.length];
        for (int i = 0; i < inputSets.length; i++) {
            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set inputSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set)(inputSets[i]);
            returnSets[i] = (applySecurity(inputSet, viewCombinationRestriction)); 
        }
        return returnSets;
    }
    
    /**
     * this should be called only if we know security is being applied
     * @return a view that denies all members of every hierarchy of the cube
     */
    private SecViewRestriction buildDenyAllDimensionsView() {
        // The deny-all view restricts members of every hierarchy of every dimension in the cube,
        // using one shared restriction with empty sets and all members denied.
        SecViewRestriction restriction = new SecViewRestriction(DENY_ALL_VIEW_NAME);
        List<IDimension> dimensions = cube.getDimensions();
        for(IDimension dimension : dimensions) {
            for (IHierarchy hierarchy : dimension.getHierarchies()) {
                restriction.addRestriction(hierarchy, DENY_ALL_HIERARCHY_RESTRICTION, SecurityType.member);
            }
        }
        return restriction;
    }
	
	/**
     * Apply the security rules for all of the users views in the context to the set
     * and return a new set with the restricted members removed.
     * 
     * @param inputSet
     * @param viewCombinationRestriction
     * @return
     */
    public com.norbevia.xqe.runtree.olap.mdx.interpreter.Set applySecurity(com.norbevia.xqe.runtree.olap.mdx.interpreter.Set inputSet,
            SecViewCombinationRestriction viewCombinationRestriction) {

        if (inputSet == null || inputSet.isEmpty() || isAllAccess()) {
            return inputSet;
        }
        
        // Restriction flags are computed from the first tuple only. Every tuple in a set shares
        // the same hierarchy order, so position i means the same hierarchy throughout the set.
        boolean[] tupleHierarchyHasSecuredMember = buildHierarchyRestrictionArrayFor(
                inputSet.getTuple(0), viewCombinationRestriction);

        // checked for all if condition
        if (!hasRestrictions(tupleHierarchyHasSecuredMember)) {
            return inputSet;
        }

        // contains the members from slicer axis that are initially put into a
        // list
        // will constructed into a tuple from this list
        List<IMember> slicerMembers = new ArrayList<IMember>();
        

        // For a cross join with single-member segments, those members act as a slicer. The set to
        // check can then drop the unrestricted slicer segments, which shrinks the tuples scanned.
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set setWithRestHiers = getMultiTupleSetWithRestrictedHierarchies(inputSet, slicerMembers);
        ITupleList setWithRestHiersTL = setWithRestHiers.getTupleList();
        
        //set-level check. Check whether set is restricted, if not no more checks
        if(areAllTuplesNotRestricted(getUserSecurityContext(), setWithRestHiersTL)){
            return inputSet;
        }

        tupleHierarchyHasSecuredMember = buildHierarchyRestrictionArrayFor(
                setWithRestHiers.getTuple(0), viewCombinationRestriction);

        TupleListFilter filter = new TupleListFilter(inputSet.size());
        
        // remember from TupleList documentation that Set.size() == TupleList.size()
        long tupleOrd = 0; 
        
        // restricted member set, contains all members found to be restricted, so that it can be used later
        HashSet<IMember> securedMemberSet = new HashSet<IMember>();
        
        // The tuple list passed here is setWithRestHiersTL. Its members are indexed against the
        // flags built from setWithRestHiers' first tuple, so the hierarchy positions match.
        MembersIterator mIter = new MembersIterator(setWithRestHiersTL.iterator());

        while(mIter.hasNext()){
            
            IMember[] membersFromTheTuple = mIter.next();
            
            // The tuple list and the member arrays keep tuple order, so tupleOrd matches the
            // position in inputSet. The filter is enabled by that same ordinal.
            if(!isRestricted(membersFromTheTuple, tupleHierarchyHasSecuredMember, viewCombinationRestriction, securedMemberSet)){
                filter.enable(tupleOrd);
            }
            tupleOrd++;
        } //while

        // If no tuple was removed, the original set is returned instead of a filtered copy.
        if (inputSet.size() == (filter.cardinality())) {
            return inputSet;
        } else {

            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set securedSet = inputSet
                    .getFilteredSet(filter);
            return securedSet;

        }

    }
    
    /** returns the set and slicer members if set is multituple. Also the set returned has hiearchies from the slicer
     * excluded if they are not restricted. 
     * @param inputSet set for which multituple set needs to be extracted
     * @param slicerMembers output parameter, all the members from the slicer tuples are loaded to this 
     * @return
     */
    public com.norbevia.xqe.runtree.olap.mdx.interpreter.Set getMultiTupleSetWithRestrictedHierarchies(com.norbevia.xqe.runtree.olap.mdx.interpreter.Set inputSet, List<IMember> slicerMembers) {
        // this is common for all segments of the crossjoin and exists in the
        // slicer
        // so can be put into a list of members and constructed into a tuple

        // the input set is used as is when it is not a cross joined set
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set setToCheck = inputSet;

        // if not a cross joined set exists now current one can be used to loop
        // through
        if (inputSet instanceof CrossJoinedSet) {
            CrossJoinedSet cjSet = (CrossJoinedSet) inputSet;

            ISet[] sets = cjSet.getSets();

            // lists to store pop the multituple sets from the crossjoined set
            List<ISet> multiTupleSets = new ArrayList<ISet>();

            for (ISet set : sets) {
                // A segment with exactly one tuple is constant across the whole cross join, so its
                // members are collected as slicer members instead of being iterated.
                if ((set.size() == 1)) {
                    // just add the members from the tuple
                    slicerMembers.addAll(Arrays.asList(set.getTuple(0).getMembers()));
                }else{
                    multiTupleSets.add(set);
                }
            } 

            // no members in the slicer
            if (slicerMembers.size() == 0){
                return inputSet;
            }
                
            ITuple slicerTuple = new Tuple(slicerMembers.toArray(new IMember[0]), cube);
            // If hierarchies from the slicer are restricted then the whole
            // cross joined set is checked, otherwise only the multi tuple sets
            // are checked.

            IHierarchy[] slicerHierarchies = slicerTuple.getHierarchies();

            SecViewCombinationRestriction viewCombinationRestriction =  getViewCombinationRestriction();
            Set<IHierarchy> restrictedHierarchies = viewCombinationRestriction.getMemberOrValueRestrictedHierarchies();

            boolean restrictedHiersInSlicer = false;

            for (IHierarchy slicerHierarchy : slicerHierarchies) {
                if (restrictedHierarchies.contains(slicerHierarchy)) {
                    restrictedHiersInSlicer = true;
                    break;
                }
            }

            setToCheck = cjSet;
            // Only when no slicer hierarchy is restricted is it safe to drop the slicer segments.
            // If every segment had one tuple, multiTupleSets is empty and the full cross join is
            // kept.
            if (!restrictedHiersInSlicer && multiTupleSets.size() > 0) {

                if (multiTupleSets.size() == 1) {
                    setToCheck = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) multiTupleSets.get(0);
                } else {
                    setToCheck = new CrossJoinedSet(multiTupleSets
                            .toArray(new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[multiTupleSets.size()]));
                }

            }
        } // if(inputSet instanceof CrosJoinedSet)
        
        return setToCheck;
        
    }
    
    private boolean hasRestrictions(boolean[] tupleHierarchyHasSecuredMember) {

        boolean isSomeHierarchyRestricted = false;

        for (boolean hierarchyRestricted : tupleHierarchyHasSecuredMember) {
            if (hierarchyRestricted) {
                isSomeHierarchyRestricted = true;
                break;
            }

        }
        return isSomeHierarchyRestricted;

    }

    private boolean[] buildHierarchyRestrictionArrayFor(ITuple tuple,
            SecViewCombinationRestriction viewCombinationRestriction) {
        boolean[] hierarchyRestricted = new boolean[tuple.size()];
        int memberCount = tuple.size();
        for (int i = 0; i < memberCount; i++) {
            IMember member = tuple.getMember(i);
            hierarchyRestricted[i] = viewCombinationRestriction.hasRestriction(member.getHierarchy(), SecurityType.member);
        }
        return hierarchyRestricted;
    }

	/**
     * Removes the restricted levels for the current user.
     */
	@Override
	public Level[] applySecurity(final Level[] levels){
		
	    if (levels == null || levels.length == 0 || isAllAccess()){
			return levels;
		}

        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
        List<Level> outputLevels = new ArrayList<Level>(levels.length);
        for (int i = 0; i < levels.length; i++){
             Level level = levels[i];
             if(!viewCombinationRestriction.isRestricted(level)){
                 outputLevels.add(level);
             }
        }
		if (levels.length == outputLevels.size()){
			return levels;
		}else{
			return outputLevels.toArray(new Level[outputLevels.size()]);
		}
	}
	
    /**
     * Filters the {@link ROLAPSecurityPaddingMemberProxy} from the array.  If no members are security
     * padded/filtered then the passed in array is returned unchanged.
     * 
     * @param originalMembers
     *            members to be filtered
     * @return
     */
    public IMember[] filterSecurityPaddingMembersFromOriginalArray(IMember[] originalMembers) {
        if (originalMembers == null) {
            return null;
        }
        List<IMember> visibleMembers = new ArrayList<IMember>(originalMembers.length);
        boolean wasModified = false;
        for (int i = 0; i < originalMembers.length; i++) {
            IMember member = originalMembers[i];
            // Padding proxies are identified by type. The original array is returned only when
            // none were found.
            if (member instanceof ROLAPSecurityPaddingMemberProxy) {
                wasModified = true;
            } else {
                visibleMembers.add(member);
            }
        }
        if (wasModified) {
            return visibleMembers.toArray(new IMember[visibleMembers.size()]);
        } else {
            return originalMembers;
        }
    }

	/**
     * Removes the security padding members and the members restricted for the current user.
     */
	@Override
	public IMember[] applySecurity(final IMember[] members, final IHierarchy hierarchy){
		
        // Padding members are removed even for users with all access, so callers never see them.
        if (members == null || members.length == 0 || isAllAccess()){
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(members);      
            return visibleMembers;
        }
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		
        // When the hierarchy has no member restriction, only padding members are removed. Without
        // a hierarchy, every member is checked.
        if (hierarchy != null && !viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member)){
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(members);  
		    return visibleMembers;
		}
		
        List<IMember> outputMembers = new ArrayList<IMember>(members.length);
        for (int i = 0; i < members.length; i++){
             IMember member = members[i];
            
             // change the V5 member to calculated member in running cube since 
             // calculated members in security symbols are translated to unique 
             // names of the corresponding members in admin cube
             member = checkAndGetRolapCalculatedMember(member);
             
             if(!viewCombinationRestriction.isSecuredMember(member)){
                 outputMembers.add(member);
             }
        }
		
        // Equal size means nothing was removed, so the original array is returned. Any mapped
        // replacements are discarded.
        if (members.length == outputMembers.size()){
			
            // input was not modified
            return members;
		
        }else{
			
            return outputMembers.toArray(new IMember[outputMembers.size()]);
		
        }
	}

	/**
     * Apply the security for all of the users views in the context to the members
     * and return a new array with the restricted members removed.
     * 
     * @param secContext
     * @param members
     * @param hierarchy
     * @return
     */
    public IMember[] applySecurity(ROLAPUserSecurityContext secContext,
            IMember[] members, IHierarchy hierarchy) {

        if (members == null || members.length == 0 || secContext.getIsAllAccess()) {
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(members);      
            return visibleMembers;
        }
        SecViewCombinationRestriction viewCombinationRestriction = secContext
                .getViewCombinationRestriction();

        if (hierarchy != null
                && !viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member)) {
            // no restrictions for this user and this hierachy
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(members);      
            return visibleMembers;
        }

        List<IMember> outputMembers = new ArrayList<IMember>(members.length);
        for (int i = 0; i < members.length; i++) {
            IMember member = members[i];

            // change the V5 member to calculated member in running cube since
            // calculated members in security symbols are translated to unique
            // names of the corresponding members in admin cube
            member = checkAndGetRolapCalculatedMember(member);

            if (viewCombinationRestriction.isSecuredMember(member)) {
                continue;
            } else {
                outputMembers.add(member);
            }
        }

        if (members.length == outputMembers.size()) {
            // input was not modified
            return members;
        } else {
            return outputMembers.toArray(new IMember[0]);
        }
    }
	
    /**
     * This methods returns the unsecured members of the level. Filler and hidden members
     * are left out when the hierarchy is restricted; the count of unsecured members is
     * cached on the hierarchy restriction.
     * 
     * @param secContext
     * @param level
     * @return
     */
	public IMember[] applySecurity(ROLAPUserSecurityContext secContext,
			ILevel level) {
        // An empty level, or a user with all access, gets the level's members unchanged. Filler
        // and hidden members are removed only on the restricted path below.
        if (((Level)level).getMemberCount() == 0 || secContext.getIsAllAccess()){
			List<IMember> members = level.getMembers();
	        return members.toArray(new IMember[members.size()]);            
		}
        IHierarchy hierarchy = level.getHierarchy();
		int levelIndex = level.getIndex();
		SecViewCombinationRestriction viewCombinationRestriction = secContext.getViewCombinationRestriction();
		
        if (hierarchy != null 
            && !viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member)){
            List<IMember> levelMembers = level.getMembers();
            return levelMembers.toArray(new IMember[levelMembers.size()]);
        }        
		IMember[] members = ((Level)level).getAllMembers();
		IMember[] unsecuredLevelMembers = null;
		
        // Two caches, one for granted and one for denied ancestor checks, let consecutive members
        // that share ancestors reuse the last result for each hierarchy restriction instead of
        // walking up the tree again.
        MostRecentlyCheckedAncestors mrcgAncestors = new MostRecentlyCheckedAncestors(levelIndex);
        MostRecentlyCheckedAncestors mrcdAncestors = new MostRecentlyCheckedAncestors(levelIndex);
        
        SecViewCombinationHierarchyRestriction viewCombHierarchyRestriction = viewCombinationRestriction.getRestriction(hierarchy, SecurityType.member);
        // The count of unsecured members is cached per level on the combination restriction. The
        // first call counts into a list, and later calls size the array exactly and fill it in one
        // pass.
        Integer unsecMemberCount = viewCombHierarchyRestriction.getUnSecuredMemberCount(level);
        
        if(unsecMemberCount == null) {
            ArrayList<IMember> outputMembers = new ArrayList<IMember>(members.length);        
            for(IMember levelMember: members){
                if(!((IMemberCubics)levelMember).isFillerMember()){
                    if(!((IMemberCubics)levelMember).isHidden()){
                        if(!viewCombinationRestriction.isSecuredMember(levelMember,
                                                        viewCombHierarchyRestriction,
                                                        mrcgAncestors,
                                                        mrcdAncestors)){
                            outputMembers.add(levelMember);
                        }
                    }
                }
            }            
            viewCombHierarchyRestriction.setUnSecuredMemberCount(level, outputMembers.size());                    
            unsecuredLevelMembers = outputMembers.toArray(new IMember[outputMembers.size()]);
        } else {
            // This relies on the cached count still matching this combination and level. A
            // mismatch would leave trailing nulls in the array or overflow its end.
            unsecuredLevelMembers = new IMember[unsecMemberCount];
            int unsecMemIdx = 0;
            for(IMember levelMember: members){
                if(!((IMemberCubics)levelMember).isFillerMember()){
                    if(!((IMemberCubics)levelMember).isHidden()){
                        if(!viewCombinationRestriction.isSecuredMember(levelMember,
                                                        viewCombHierarchyRestriction,
                                                        mrcgAncestors,
                                                        mrcdAncestors)){
                            unsecuredLevelMembers[unsecMemIdx++] = levelMember;
                        }
                    }
                }
            }
        }
        return unsecuredLevelMembers;    
	}
	
	/**
     * this method process members of specified level that can be either all member or unsecured member of specified level 
     * and return the unsecured member by applying security, and members which are not denied by previous applied security
     * 
     * @param secContext
     * @param members
     * @param hierarchy
     * @param levelIndex - the level index from which members members are taken
     * @return
     */
    public List<IMember> applySecurity(ROLAPUserSecurityContext secContext,
            List<IMember> members, IHierarchy hierarchy, int levelIndex ) {
        
            // Members here are already limited to one level, so levelIndex sizes the ancestor
            // caches. Null or empty input is returned as is.
            if (members == null || members.size() == 0 || secContext.getIsAllAccess()){
              return members;            
            }
            
            
            SecViewCombinationRestriction viewCombinationRestriction = secContext.getViewCombinationRestriction();
            
            if (hierarchy != null 
                && !viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member)){
                return members;
            }
            
           
            MostRecentlyCheckedAncestors mrcgAncestors = new MostRecentlyCheckedAncestors(levelIndex);
            MostRecentlyCheckedAncestors mrcdAncestors = new MostRecentlyCheckedAncestors(levelIndex);
            
            SecViewCombinationHierarchyRestriction hierarchyRestriction = viewCombinationRestriction.getRestriction(hierarchy, SecurityType.member);
            
            ArrayList<IMember> outputMembers = new ArrayList<IMember>(members.size());
            
            for(IMember levelMember: members){
                if(!viewCombinationRestriction.isSecuredMember(levelMember,
                                              hierarchyRestriction,
                                              mrcgAncestors,
                                              mrcdAncestors)){
                    outputMembers.add(levelMember);
                }
            }
       
            // When nothing was removed, the original list is returned, not a copy.
            if (members.size() == outputMembers.size()){
                return members;            
            }
            else{
                return outputMembers;
            }    
        }

	@Override
	public Dimension[] applySecurity(final Dimension[] dimensions){
		if (dimensions == null || dimensions.length == 0 || isAllAccess()){
			return dimensions;
		}
        
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		List<Dimension> outputDimensions = new ArrayList<Dimension>(dimensions.length);
		for (int i = 0; i < dimensions.length; i++){
             Dimension dimension = dimensions[i];
             if(!viewCombinationRestriction.isRestricted(dimension)){
                 outputDimensions.add(dimension);
             }
        }
		if (dimensions.length == outputDimensions.size()){
			return dimensions;
		}else{
			return outputDimensions.toArray(new Dimension[outputDimensions.size()]);
		}
	}
	
    @Override
    public Hierarchy[] applySecurity(final Hierarchy[] hierarchies){
        if (hierarchies == null || hierarchies.length == 0 || isAllAccess()){
            return hierarchies;
        }
        
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
        List<Hierarchy> outputHierarchies = new ArrayList<Hierarchy>(hierarchies.length);
        for (int i = 0; i < hierarchies.length; i++){
             Hierarchy hierarchy = hierarchies[i];
             if(!viewCombinationRestriction.isRestricted(hierarchy)){
                 outputHierarchies.add(hierarchy);
             }
        }
        if (hierarchies.length == outputHierarchies.size()){
            return hierarchies;
        }else{
            return outputHierarchies.toArray(new Hierarchy[outputHierarchies.size()]);
        }
    }

    /**
     * Removes the members whose values are secured for the current user from the set.
     * Returns null when all members of a secured hierarchy are removed.
     */
    @Override
    public ISet filterSecureValueMembers(final ISet set){
        
        if (set == null || set.size() == 0 || isAllAccess()){
            return set;
        }
        
        boolean selectionWasModified = false;
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
        
        Set<IHierarchy> securedHierarchies = viewCombinationRestriction.getSecuredValueHierarchies();
        
        // Only hierarchies with value security are filtered. If there are none, the set is
        // returned as is.
        if (securedHierarchies == null || securedHierarchies.size() <= 0) {
            return set;
        }
        
        IHierarchy[] setHierarchies = set.getHierarchies();
        
        // This is the expensive part since it could be many many members.
        Set<IMember> selections[] = ((com.norbevia.xqe.runtree.olap.mdx.interpreter.Set)set).selectionsInHierarchies(setHierarchies);
        
        for (int i = 0; i < setHierarchies.length; i++) {
            // don't do anything if the hierarchy does not contain any secure value members
            if (securedHierarchies.contains(setHierarchies[i]) == false) {
                continue;
            }
            
            // selections is an array of sets, one for each hierarchy, so we can remove members just from
            // these sets directly
            Set<IMember> hierarchyMembers = selections[i];
            Iterator<IMember> hierarchyMemberIter = hierarchyMembers.iterator();
            while (hierarchyMemberIter.hasNext()){
                IMember member = hierarchyMemberIter.next();
                member = checkAndGetRolapCalculatedMember(member);
                if (viewCombinationRestriction.isSecuredValueMember(member)){
                    hierarchyMemberIter.remove();
                    selectionWasModified = true;
                }
            }
            // If we deleted all the members from the list, then the user has no members to view, 
            // return null.
            if (hierarchyMembers.isEmpty()){
                return null;
            }
        }
        
        if (selectionWasModified){
            return BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
        }else{
            return set;
        }
    }
    
	/**
     * Removes the members whose values are secured for the current user.
     */
	@Override
	public IMember[] filterSecureValueMembers(final IMember[] members){
		if (members == null || members.length == 0 || isAllAccess()){
			return members;
		}
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		List<IMember> outputMembers = new ArrayList<IMember>(members.length);
		for (int i = 0; i < members.length; i++){
             IMember member = members[i]; 
            
             // change the V5 member to calculated member in running cube since 
             // calculated members in security symbols are translated to unique 
             // names of the corresponding members in admin cube
             member = checkAndGetRolapCalculatedMember(member);
             
             if(!viewCombinationRestriction.isSecuredValueMember(member)){
                 outputMembers.add(member);
             }
        }
		
        if (members.length == outputMembers.size()){
			// input was not modified
			return members;
		}else{
			return outputMembers.toArray(new IMember[outputMembers.size()]);
		}
	}
	
	/**
     * Indicates whether the value of the member is secured for the current user.
     */
	@Override
	public boolean isValueSecured(IMember member){
		if (member == null || isAllAccess()){
            return false;
        }
		boolean restricted = false;
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		
        // change the V5 member to calculated member in running cube since 
        // calculated members in security symbols are translated to unique 
        // names of the corresponding members in admin cube
        member = checkAndGetRolapCalculatedMember(member);
        
        restricted = viewCombinationRestriction.isSecuredValueMember(member);
		return restricted;
	}

	/**
	 * Return the default member of the default hierarchy of the dimension for this view combination.
     *
	 * @param dimension
	 * @return the default member that is valid for the given combination of security views
	 * @exception XQERuntimeException is thrown if no default member is available.
	 */
	@Override
	public IMember getDefaultMember(IDimension dimension)
		throws MetadataException 
	{
		IHierarchy hierarchy = dimension.getDefaultHierarchy();
		return getDefaultMember(hierarchy);
	}

	/**
	 * Return the default member for the specified hierarchy for this view combination.
	 *
	 * @param hierarchy make sure defaltHierarchy does not belongs to the constants dimension
	 * @return the default member that is valid for the given combination of security views
	 * @exception XQERuntimeException is thrown if no default member is available.
	 */
	@Override
	public IMember getDefaultMember( IHierarchy hierarchy)
		throws MetadataException 
	{
		IMember defaultMember=hierarchy.getDefaultMember();
        
        if(!isAllAccess()){
            
            SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
            // With security applied, the default member comes from the combined restriction, which
            // can replace a denied default. A fully denied combination gives a more specific
            // error.
            defaultMember=viewCombinationRestriction.getDefaultMember(hierarchy);
            if(defaultMember == null && viewCombinationRestriction.isAllDenied())
                throw new XQERuntimeException(XQEMessageKeys.ROL_AllHierarchiesDenied, hierarchy.getName());
        }

		// Having no default member is always an error, even for users with all access.
		if ( defaultMember == null ) 
			throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidDefaultMember, hierarchy.getName());
		
        
		return defaultMember;
	}

	/**
	 * Indicate whether the specified hierarchy has any member, value or attribute restrictions.
	 * 
	 * @param hierarchy
	 * @return
	 */
	@Override
	public boolean hasRestrictions(IHierarchy hierarchy){
		if (isAllAccess()){
			return false;
		}
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		return viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member) ||
			viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.value) ||
            viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.attribute);
	}

	/**
     * Indicate whether this security manager has all access - returns true
     * when it is system administrator or there are no restrictions.
     * 
     * @return
     */
    @Override
    public boolean isAllAccess() {

        // The user has all access when security is disabled globally, when no views are defined,
        // or when the user is a system administrator.
        if (!hasNoRestrictions() && !isUserSysAdmin()) {
            // return false when there are some restrictions and the user
            // does not have sysadmin role for the model
            return false;
        } else {
            // return true when the user is sysadmin and/or there are no 
            // restrictions
            return true;
        }
    }
	
	@Override
	public boolean hasNoRestrictions(){
		// globalEnableSecurity is static and is shared by every manager in the process.
		return (!globalEnableSecurity || hasAllAccess);
	}

	/**
     * Returns true if a member of a restricted hierarchy in the tuple is secured, and false otherwise.
     * 
     * @param tuple
     * @param hierarchiesRestricted
     * @param viewCombinationRestriction
     * 
     * @return
     */
    private boolean isRestricted(ITuple tuple, boolean[] hierarchiesRestricted,
            SecViewCombinationRestriction viewCombinationRestriction) {

        int memberCount = tuple.size();
        
        for (int i = 0; i < memberCount; i++) {
            if (hierarchiesRestricted[i]) {
                IMember member = tuple.getMember(i);
                member = checkAndGetRolapCalculatedMember(member);
                if (viewCombinationRestriction.isSecuredMember(member)) {
                    return true;
                }
            }
        }
        return false;
    }  
    
    private boolean isRestricted(IMember[] members, boolean[] hierarchiesRestricted,
            SecViewCombinationRestriction viewCombinationRestriction, HashSet<IMember> securedMemberSet) {

        int memberCount = members.length;
        
        for (int i = 0; i < memberCount; i++) {
            if (hierarchiesRestricted[i]) {
                
                IMember member = members[i];
                
                // Members already found to be secured in this pass are remembered. A repeated
                // member then rejects the tuple without a second lookup.
                if(securedMemberSet.contains(member)){
                    return true;
                }
                
                
                member = checkAndGetRolapCalculatedMember(member);               
                
                if (viewCombinationRestriction.isSecuredMember(member)) {
                    
                    // The member that is remembered is the one after calculated-member mapping.
                    // The check above uses the unmapped member, so mapped calculated members are
                    // looked up again on each occurrence.
                    securedMemberSet.add(member);
                    
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Utility method to check whether member is a calculated member which
     * points to a member in admin cube and returning its corresponding one in
     * running cube
     * 
     * @param member
     * @return
     */
    private IMember checkAndGetRolapCalculatedMember(IMember member) {
        // The mapping applies only to calculated members that carry an original V5 name. Measures
        // are looked up by that name, and other members by a provider unique name built from the
        // physical part of the name. Anything else is returned unchanged.
        if (member != null && member.isCalculatedMember() && member instanceof CalculatedMember) { 
            String originalV5Name = ((CalculatedMember)member).getOriginalV5Name();
            if (originalV5Name != null) {
                if (member.isMeasure()) {                
                    member = cube.getMeasure(originalV5Name);
                } else {        
                    member = cube.getCalculatedMember(
                            UniqueNameGenerator.createProviderMemberUniqueName("RO", UniqueNameGenerator
                                    .extractPhysicalPartFromNorbeviaMUN(originalV5Name)));
                }
            } 
        } 
        return member;
    }
	
	/**
	 * Using the stored definitions of the views, initialize all of the restrictions.
	 */
	private void initializeAllViewRestrictions(){
		
	    if (securityViewDefinitions == null || securityViewDefinitions.size() == 0){
			return;
		}
		
		for (ROLAPMetaView metaSecView : securityViewDefinitions.values()){
			
			initializeSecViewRestriction(metaSecView);
			              
         }
	}
	/**
     * Using the stored definitions of the views, initialize a restriction for a single view passed in.
     * initializeAllViewRestrictions iterates through all the views and calls this method. 
     */	
	public void initializeSecViewRestriction(ROLAPMetaView metaSecView){
		Map<ROLAPSecurityDimHierarchy, ArrayList<ROLAPMetaRule>> hierToRuleMap = new HashMap<ROLAPSecurityDimHierarchy, ArrayList<ROLAPMetaRule>>();
        
        for (ROLAPMetaRule metaRule : metaSecView.getRules()){
            // An unresolved rule reference gives a null entry; it holds no rule to apply.
            if (metaRule == null)
                continue;
        	
            ROLAPSecurityDimHierarchy dimHierarchy = metaRule.getDimensionHierarchy();
            
            ROLAPMetaHierarchy metaHierarchy = dimHierarchy.getHierarchy();
            // Rules on hierarchies with relative-time members are rejected outright, which fails
            // construction of the whole manager.
            if (metaHierarchy != null && metaHierarchy.hasRelativeTimeMembers())
                throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidSecurityOnRelativeTimeHierarchy, metaHierarchy.getName());
            
            ArrayList<ROLAPMetaRule> rels = hierToRuleMap.get(dimHierarchy);
            if (rels == null) {
            	rels = new ArrayList<ROLAPMetaRule>();
            	hierToRuleMap.put(dimHierarchy,rels);
            }
            rels.add(metaRule);
         }
		
		SecViewRestriction restriction = initializeSecViewRestriction( metaSecView, hierToRuleMap);
		if (restriction != null){
			// Views are keyed by name, so a later view with the same name replaces the earlier
			// one.
			viewRestrictions.put(restriction.getName(), restriction);
			
			StringBuilder allRuleNames = new StringBuilder();
			List<ROLAPMetaRule> rules = metaSecView.getRules();
			for (ROLAPMetaRule rule : rules){
				if (rule == null)
					continue;
				if (allRuleNames.length() != 0){
					allRuleNames.append(", ");
				}
				allRuleNames.append("[").append(rule.getName()).append("]");
			}
			ROLAPLog.log("ROLAPCubes.Security", "Added security view \"" + metaSecView.getName() + " with corresponding rules: "
				+ allRuleNames.toString());
		}else{
			// a null is returned when some of the objects are missing from the cube, 
			// so the view is ignored.
			ROLAPLog.log("ROLAPCubes.Security", "Skipping security view \"" + metaSecView.getName() + "\"" +
			    IN_CUBE + UniqueNameGenerator.createUniqueName(cube.getName()));
		}
	}
	
	/**
     * Builds the restriction of the view from its rules grouped by hierarchy.
     * Returns null when a dimension or hierarchy of the rules is missing in the cube.
     */	
	private SecViewRestriction initializeSecViewRestriction(ROLAPMetaView metaSecView, 
	        Map<ROLAPSecurityDimHierarchy, ArrayList<ROLAPMetaRule>> hierToRuleMap){
		
        String viewName = metaSecView.getName();
            
		ROLAPLog.log("ROLAPCubes.Security", "Building security view \"" + viewName +
		    "\" for cube " + UniqueNameGenerator.createUniqueName(cube.getName()));
		SecViewRestriction restriction = new SecViewRestriction(viewName);
		Collection<ArrayList<ROLAPMetaRule>> metaRules = hierToRuleMap.values();
		for(ArrayList<ROLAPMetaRule> rules : metaRules)
		{
			ROLAPSecurityDimHierarchy securityDimensionHierarchy = rules.get(0).getDimensionHierarchy();
			
            IROLAPDimension dimension = getRuleDimension(securityDimensionHierarchy);
			
            if (dimension == null){
				ROLAPLog.log("ROLAPCubes.Security", "Dimension [" + securityDimensionHierarchy.getDimensionName() +
					"] missing in running cube " + UniqueNameGenerator.createUniqueName(cube.getName()));
				// A single dimension missing in the running cube drops the whole view, and the
				// caller logs it as skipped. Users with only that view then fall back to the
				// deny-all view.
				return null;
			}
			
			if(securityDimensionHierarchy.isDimension())
			{
				for (ROLAPMetaRule rule : rules) {
					ROLAPMetaGrant grant = rule.getGrant();
					if (grant != null) {
						String expression = grant.getExpression();
						// A dimension-level rule takes effect only when its expression is exactly
						// the dimension's V5 unique name, compared ignoring case.
						if(dimension.getV5UniqueName(cube.getName()).equalsIgnoreCase(expression)){
						restriction.addDimensionGranted(dimension);
						}
					}
						
					ROLAPMetaDeny deny = rule.getDeny();
					if(deny  != null){
						String expression = deny.getExpression();
						
						if(dimension.getV5UniqueName(cube.getName()).equalsIgnoreCase(expression)){
							//denied dimension
							restriction.addDimensionDenied(dimension);
						}
					}
				}
			}
			else
			{
                IROLAPHierarchy hierarchy = getRuleHierarchy(dimension, securityDimensionHierarchy);
                if (hierarchy == null){
					ROLAPLog.log("ROLAPCubes.Security", "Hierarchy [" + securityDimensionHierarchy.getHierarchyName() +
							"] in dimension [" + securityDimensionHierarchy.getDimensionName() +
							"] is missing in running cube " + UniqueNameGenerator.createUniqueName(cube.getName()));
                    return null;
                }
                buildCalcMemberMap(hierarchy);
                
                HashSet<IMember> grantedSelves = new HashSet<IMember>();
                HashSet<IMember> grantedAncestors = new HashSet<IMember>();
                HashSet<IMember> deniedSelves = new HashSet<IMember>();
                HashSet<IMember> deniedAncestors = new HashSet<IMember>();
                HashSet<IMember> grantedValueSelves = new HashSet<IMember>();
                HashSet<IMember> grantedValueAncestors = new HashSet<IMember>();
                HashSet<IMember> deniedValueSelves = new HashSet<IMember>();
                HashSet<IMember> deniedValueAncestors = new HashSet<IMember>();
                HashSet<IMember> visibleAncestors = new HashSet<IMember>();
                HashSet<IProperty> deniedAttributes = new HashSet<IProperty>();
                HashSet<IProperty> grantedAttributes = new HashSet<IProperty>();
                
                //List to hold security lookup tables queries
                List<SecurityLookupQuery> grantSecLookupQueries = new ArrayList<SecurityLookupQuery>();
                List<SecurityLookupQuery> denySecLookupQueries = new ArrayList<SecurityLookupQuery>();
                
                
				SecViewHierarchyRestriction.GrantType membersGrantType = SecViewHierarchyRestriction.GrantType.NONE;
				SecViewHierarchyRestriction.GrantType valuesGrantType = SecViewHierarchyRestriction.GrantType.NONE;
                SecViewHierarchyRestriction.GrantType attributesGrantType = SecViewHierarchyRestriction.GrantType.NONE;
				
				// flag is set to true if any exception occurs during
                // the expression evaluation or application of rules
				boolean isAllMembersDenied = false;
				
				// flag is set to true if any exception occurs during the
                // expression evaluation for value security rules
				boolean isAllValuesDenied = false;
				
				// SecurityLookupTable rule flag used for checking if only Security
    			// Lookup Table Rules are present so that hierarchy based restriction
    			// is added without actually Members being denied for the user.
				boolean onlyMemberSecLookupRules = true;
				
				String expression = null;
				String ruleName = null;
                ROLAPMetaRule rule = null;
				try {
					ROLAPMetaRule.Scope scope;
					RuleType ruleType;
					for (int ruleIdx = 0; ruleIdx < rules.size(); ruleIdx++) 
                    {
						rule = rules.get(ruleIdx);
						ruleName = rule.getName();
						
						// Scope can be different for each rule 
						// but basic rules are always self scope 
                        
						ROLAPMetaGrant grant = rule.getGrant();
						if (grant != null) 
                        {
							// is member scoped rule
                            // Or none security type, defaulted to member type,  when the rule 
                            // has none returned by isSecurityLookupRule()
                            if ( (ROLAPMetaRule.SecurityType.member == rule.getSecurityType()) 
                                || (ROLAPMetaRule.SecurityType.none == rule.getSecurityType()))
                            {
                                ruleType = RuleType.grant_member;
                                
                                // Once any rule grants all members, granted members and grant lookup
                                // queries gathered so far are dropped. Later grant rules for this
                                // hierarchy keep the ALL state, and later denies still apply.
                                if (membersGrantType == SecViewHierarchyRestriction.GrantType.ALL || grant.isAllGranted()) 
                                {
                                    // granting ALL allow all and if have any denies then 
                                    // we need to process them later
                                    onlyMemberSecLookupRules = false;
                                    membersGrantType = SecViewHierarchyRestriction.GrantType.ALL;
                                    
                                    grantedSelves.clear();
                                    visibleAncestors.clear();
                                    // Deny lookup queries are kept, so deny lookup rules still
                                    // apply with an all-grant.
                                    grantSecLookupQueries.clear();
                                   
                                } 
                                else 
                                {
                                    membersGrantType = SecViewHierarchyRestriction.GrantType.EXPR;
                                    
                                    // Add members/lookup tables to intermediate variables
                                    List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems = null;
                                    lookupTableQueryItems = grant.getLookupTableQueryItems();
                                    if (lookupTableQueryItems != null){
                                        addSecurityLookupQuery((ROLAPHierarchy) hierarchy, grantSecLookupQueries, 
                                            grant.getLookupTableFilter(), lookupTableQueryItems, grant.getScope());
                                    }
                                    else
                                    {   //then Member rule type is expression
                                    	onlyMemberSecLookupRules = false;
                                    	scope = grant.getScope();
                                    	addMembers(grantedSelves, grantedAncestors, grant.getExpression(),
                                    		hierarchy, scope, ruleType);
                                    }
                                }
                            }
                            else if (ROLAPMetaRule.SecurityType.value == rule.getSecurityType()) 
                            {
                                // is a value scope rule
                                onlyMemberSecLookupRules = false;
                                ruleType = RuleType.grant_value;
                                
                                // A value grant of all clears earlier value grants. As with
                                // members, denies gathered in this pass still apply.
                                if (valuesGrantType == SecViewHierarchyRestriction.GrantType.ALL || grant.isAllGranted()) 
                                {
                                    // granting ALL allows all and if have any denies then 
                                    // process them later
                                    valuesGrantType = SecViewHierarchyRestriction.GrantType.ALL;
                                    
                                    // if allow all values matched then we clear the grantedSelves
                                    grantedValueSelves.clear();
                                    grantedValueAncestors.clear();
                                } 
                                else 
                                {
                                    valuesGrantType = SecViewHierarchyRestriction.GrantType.EXPR;
                                    
                                    addMembers(grantedValueSelves, grantedValueAncestors,
                                        grant.getExpression(), hierarchy, // this is the hierarchy current working on
                                        grant.getScope(), ruleType);
                                }
                            } 
                            else if (ROLAPMetaRule.SecurityType.attribute == rule.getSecurityType())
                            {
                            	// is attributes base rule.
                                ruleType = RuleType.grant_attribute;
                                attributesGrantType = SecViewHierarchyRestriction.GrantType.EXPR;
                                addAttributes(grantedAttributes, grant.getExpression(),
                                              hierarchy, grant.getScope(), ruleType);
                            }
						} //if (grant...
						
						ROLAPMetaDeny deny = rule.getDeny();
						if (deny != null) 
                        {
							// using self scope by default for basic rules
							scope = ROLAPMetaRule.Scope.self;
							
                            // is member scoped rule
                            if ( (ROLAPMetaRule.SecurityType.member == rule.getSecurityType())||
                            	 (ROLAPMetaRule.SecurityType.none == rule.getSecurityType()))
                            {	
							    ruleType = RuleType.deny_member;
							    // Member denies always use self and descendants scope, whatever
							    // scope the rule declares, so denying a member hides its whole
							    // subtree.
							    scope = ROLAPMetaRule.Scope.self_and_descendants;
							    
							    expression = deny.getExpression();
							    
                                // Add members/lookup tables to intermediate variables
                                List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems = null;
                                lookupTableQueryItems = deny.getLookupTableQueryItems();
                                if (lookupTableQueryItems != null){
                                    addSecurityLookupQuery((ROLAPHierarchy) hierarchy, denySecLookupQueries, 
                                            deny.getLookupTableFilter(), lookupTableQueryItems, scope);
                                }
                                else
                                {   //then Member rule type is expression
                                	onlyMemberSecLookupRules = false;
									// we are always adding to the ancestors for deny that is why not passing any 
									// self only array
									addMembers(deniedSelves, deniedAncestors, expression, 
									           hierarchy, scope, ruleType);
                                }
                            }
                            else if (ROLAPMetaRule.SecurityType.attribute == rule.getSecurityType())
                            {
                                ruleType=RuleType.deny_attribute;
                                scope = ROLAPMetaRule.Scope.self;
                                expression = deny.getExpression();
                                
                                addAttributes(deniedAttributes, expression,
                                              hierarchy, scope, ruleType);
							}
                            else 
                            {
                                onlyMemberSecLookupRules = false;
                                //rule type will be either basic or value.
                                if (ROLAPMetaRule.RuleType.basic != rule.getType()) {
                                    scope = ROLAPMetaRule.Scope.self_and_descendants;
                                } else {
                                    scope = ROLAPMetaRule.Scope.self;
                                }
                                ruleType = RuleType.deny_value;
                                expression = deny.getExpression();
                                
                                addMembers(deniedValueSelves, deniedValueAncestors,
                                           deny.getExpression(), hierarchy, // this is the hierachy we currently working on                                  
                                           scope,
                                           ruleType);
                            } 
						} //if (deny...
					} //for (ROLAPMetaRule rule : rules)
					
					ruleName = null;
				} 
			    catch (Exception ex) 
        			{
					if (rule != null && ruleName != null) {
						String errorMessage = DENYING_MEMBERS + hierarchy.getUniqueName() + IN_SECURITY_VIEW +
						    UniqueNameGenerator.createUniqueName(viewName) + IN_CUBE +
						    UniqueNameGenerator.createUniqueName(cube.getName());
						if (rule.isSecurityLookupRule()){
							errorMessage += " because of error setting up lookup table rule \"" + ruleName + QUOTE_CHAR +
							    PERIOD + SPACE;
						}else{
							errorMessage += " because of error evaluating expression in rule \"" + ruleName + QUOTE_CHAR +
							    PERIOD + "  Expression text " + expression;
						}
						ROLAPLog.logError("ROLAPCubes.Security", errorMessage, ex);
					} else {
						ROLAPLog.logError("ROLAPCubes.Security", DENYING_MEMBERS +
						        hierarchy.getUniqueName() + IN_SECURITY_VIEW + UniqueNameGenerator.createUniqueName(viewName) +
						        IN_CUBE + UniqueNameGenerator.createUniqueName(cube.getName()) + PERIOD + SPACE, ex);
					}
			        XQEDebugLog.err.printStackTrace(ex);
					
					// Any failure while evaluating a rule denies the whole hierarchy in this view,
					// for both members and values, rather than leaving it partly applied.
					// Attribute sets and lookup queries are not cleared.
					grantedSelves.clear();
					grantedAncestors.clear();
					deniedSelves.clear();
					deniedAncestors.clear();
					grantedValueSelves.clear();
					grantedValueAncestors.clear();
					deniedValueSelves.clear();
					deniedValueAncestors.clear();
					
					isAllMembersDenied = true;
					isAllValuesDenied = true;
                                        cube.getMessages().addMessage(XQEMessageKeys.RLU_SecurityViewHierarchyDenied, viewName, hierarchy.getUniqueName());
					
				}
				
                // only lookup table rules: the hierarchy gets just a lookup table restriction
                if (onlyMemberSecLookupRules && 
                    (!grantSecLookupQueries.isEmpty() || !denySecLookupQueries.isEmpty()))
                {   
                    SecViewHierarchyLookupTableRestriction hierarchyLookupTablerestriction = 
                            new SecViewHierarchyLookupTableRestriction( grantSecLookupQueries, denySecLookupQueries, 
                                                                        (ROLAPHierarchy) hierarchy,  isAllMembersDenied, 
                                                                        membersGrantType);
                    restriction.addRestriction(hierarchy, hierarchyLookupTablerestriction);
                }
                else
                {   
                    SecViewHierarchyRestriction hierarchyMembersRestriction = 
                            new SecViewHierarchyRestriction( grantedSelves, grantedAncestors, deniedSelves, deniedAncestors,
                                    isAllMembersDenied, membersGrantType);
                    restriction.addRestriction(hierarchy, hierarchyMembersRestriction, SecurityType.member);
                    
                    // case: there are lookup table rules and the hierarchy is restricted.
                    if (!(grantSecLookupQueries.isEmpty() && denySecLookupQueries.isEmpty())){
                        // With an ALL member grant, the grant lookup queries were already cleared
                        // above, so a lookup restriction is added only for deny lookup queries.
                        if(membersGrantType != SecViewHierarchyRestriction.GrantType.ALL
                                || !denySecLookupQueries.isEmpty())
                        {
                            SecViewHierarchyLookupTableRestriction hierarchyLookupTablerestriction = 
                                new SecViewHierarchyLookupTableRestriction( grantSecLookupQueries, denySecLookupQueries, 
                                                                            (ROLAPHierarchy) hierarchy,  isAllMembersDenied, 
                                                                            membersGrantType);
                            restriction.addRestriction(hierarchy, hierarchyLookupTablerestriction);
                        }
                    }
                }
			
				SecViewHierarchyRestriction hierarchyValuesRestriction = new SecViewHierarchyRestriction(
                    grantedValueSelves, grantedValueAncestors, deniedValueSelves, deniedValueAncestors,
                    isAllValuesDenied, valuesGrantType);
				restriction.addRestriction(hierarchy,hierarchyValuesRestriction, SecurityType.value);
                
                SecViewHierarchyRestriction hierarchyAttributesRestriction = new SecViewHierarchyRestriction(
                                                    grantedAttributes, deniedAttributes,
                                                    isAllMembersDenied, attributesGrantType);
                restriction.addRestriction(hierarchy, hierarchyAttributesRestriction, SecurityType.attribute);

				if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO)) {
                    
                    String memberRestLogMsg = "";
                    String secLookupTableRestLogMsg = "";
                    String attributeRestLogMsg = "";
                    SecViewHierarchyRestriction hierarchyMembersRestriction = restriction
                            .getRestriction(hierarchy, SecurityType.member);
                    if (hierarchyMembersRestriction != null
                            && (grantedSelves.size() > 0 || grantedAncestors.size() > 0
                                    || deniedSelves.size() > 0 || deniedAncestors.size() > 0)) {
                        memberRestLogMsg = " that has isMembersAllAccess: " + hierarchyMembersRestriction.isAllAccess()
                                + ", isAllMembersDenied: " + isAllMembersDenied
                                + ", number self granted members: " + grantedSelves.size()
                                + ", number granted ancestors: "  + grantedAncestors.size()
                                + ", number self denied members: " + deniedSelves.size()
                                + ", number denied ancestors: " + deniedAncestors.size()
                                + ", membersGrantType: " + membersGrantType;
                    }
                    
                    SecViewHierarchyLookupTableRestriction hierarchyMemberSecLookupRest = 
                            restriction.getLookupTableRestriction(hierarchy);
                    if (hierarchyMemberSecLookupRest != null
                            && !denySecLookupQueries.isEmpty() || !grantSecLookupQueries.isEmpty()) {
                        secLookupTableRestLogMsg = " And security lookup table restriction";
                    }
                    
                    SecViewHierarchyRestriction hierarchyAttributeRestriction = restriction
                            .getRestriction(hierarchy, SecurityType.attribute);
                    if (hierarchyAttributeRestriction != null
                            && (grantedAttributes.size() > 0 || deniedAttributes.size() > 0)) {
                        attributeRestLogMsg = " Secutity attributes restriction, number granted attributes: "
                                                                                  + grantedAttributes.size()
                                        + ", number denied attributes: " + deniedAttributes.size();
                    }
					
					String logMsg = "Created restriction for hierarchy " + hierarchy.getUniqueName() +
					    IN_SECURITY_VIEW + UniqueNameGenerator.createUniqueName(viewName) + IN_CUBE +
					    UniqueNameGenerator.createUniqueName(cube.getName()) + memberRestLogMsg +
					    ", isValuesAllAccess: " +
					    hierarchyValuesRestriction.isAllAccess() + ", isAllValuesDenied: " + isAllValuesDenied +
    					", number granted Values: " + grantedValueSelves.size() +
    					", number granted Value Ancestors: " + grantedValueAncestors.size() +
    					", number denied Values: " + deniedValueAncestors.size() +
    					", valuesGrantType: " + valuesGrantType +
                        secLookupTableRestLogMsg + attributeRestLogMsg;
					ROLAPLog.log("ROLAPCubes.Security", logMsg); 
				}
			}
			
		}
		
        //add info about security views with no rules
        if( ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO) && hierToRuleMap.size() == 0){
            String logMsg = "Security view " + viewName + " in cube " + UniqueNameGenerator.createUniqueName(cube.getName())
            + " has no rules, so all access.";
            ROLAPLog.log("ROLAPCubes.Security", logMsg);                     
        }
        
		return restriction;
	}

    /**
     * Adds Lookup tables to intermediate grantSecLookupQueries and denySecLookupQueries variables.
     * 
     * @param hier
     * @param secLookupQueries
     * @param lookupFilterExp
     * @param lookupTableQueryItems
     * @param scope
     */
    private void addSecurityLookupQuery(ROLAPHierarchy hier, List<SecurityLookupQuery> secLookupQueries, String lookupFilterExp, 
    									List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems, ROLAPMetaRule.Scope scope)
	{
        SecurityLookupQuery lookupQuery = new SecurityLookupQuery(hier, lookupTableQueryItems, lookupFilterExp, scope);
        secLookupQueries.add(lookupQuery);
    }
    
    /**
     * Maps each non calculated parent to the calculated members of the hierarchy below it.
     * 
     * @param hierarchy
     * @return
     */
    public Map<IMember, List<IMember>> buildCalcMemberMap(IROLAPHierarchy hierarchy)
    {
        Map<IMember, List<IMember>> calcMemberMap = new HashMap<IMember, List<IMember>>();
        for (ROLAPCalculatedMember calcMember : hierarchy.getROLAPCalculatedMembers(cube.getName())) {
            IMember parent = calcMember.getParent();
            // Only calculated members under a non-calculated parent are mapped. Calculated members
            // under calculated parents are reached through their parents' children.
            if (parent != null && !parent.isCalculatedMember()) {
                List<IMember> memberList = calcMemberMap.get(parent);
                if (memberList == null) {
                    memberList = new ArrayList<IMember>();
                    calcMemberMap.put(parent, memberList);
                }
                memberList.add(calcMember);
            }
        }
        return calcMemberMap;
    }
    
    /**
     * Returns the dimension of the cube the rules apply to, or null when the category of the
     * dimension does not match.
     */
    private IROLAPDimension getRuleDimension(ROLAPSecurityDimHierarchy securityDimensionHierarchy)
    {
        IROLAPDimension dimension = (IROLAPDimension) cube.getDimension(securityDimensionHierarchy.getDimensionName());
        // The category check applies only to ordinary dimensions. Measures and internal dimensions
        // are returned without comparing categories.
        if (dimension != null && !dimension.isMeasuresDimension() && dimension.getType() != DimensionTypeEnum.INTERNAL) {
            if (dimension.getMetaDimension().getCategory().equals(securityDimensionHierarchy.getDimensionCategory())) {
                return dimension;
            }
            return null;
        }
        return dimension;
    }
    
    /**
     * Returns the hierarchy of the dimension the rules apply to, or null when it is missing.
     */
    private IROLAPHierarchy getRuleHierarchy(IROLAPDimension dimension,
            ROLAPSecurityDimHierarchy securityDimensionHierarchy)
    {
        IROLAPHierarchy hierarchy = null;
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        Iterator<IHierarchy> it = hierarchies.iterator();
        while (it.hasNext() && hierarchy == null) {
            ROLAPHierarchy h = (ROLAPHierarchy) it.next();
            ROLAPMetaHierarchy metaHier = h.getMetaHierarchy();
            // Hierarchies without model metadata are matched by their own name, and the rest by
            // the metadata name. The first match ends the search.
            if (metaHier == null && h.getName().equals(securityDimensionHierarchy.getHierarchyName())) {
                hierarchy = h;
                continue;
            }
            if (metaHier != null && metaHier.getName().equals(securityDimensionHierarchy.getHierarchyName())) {
                hierarchy = h;
            }
        }
        return hierarchy;
    }
    
    /**
     * Kind of a security rule
     */
    public enum RuleType {
        deny_value,
        deny_member,
        deny_attribute,
        grant_value,
        grant_member,
        grant_attribute;

        boolean isValue() {
            return deny_value == this || grant_value == this;
        }

        boolean isMember() {
            return deny_member == this || grant_member == this;
        }

        boolean isGrant() {
            return grant_member == this || grant_value == this;
        }

        boolean isDeny() {
            return deny_member == this || deny_value == this;
        }
    }
    
    /**
     * Evaluates the expression and adds the resulting members to the sets. Denied members are
     * always added to the ancestors; other members go to the ancestors when the scope adds
     * descendants and to the selves otherwise.
     * 
     * @param selves
     * @param ancestors
     * @param expression
     * @param hierarchy
     * @param scope
     * @param ruleType
     * @throws Exception
     */
    public void addMembers(HashSet<IMember> selves, HashSet<IMember> ancestors, String expression,
            IROLAPHierarchy hierarchy, ROLAPMetaRule.Scope scope, RuleType ruleType) throws Exception
    {
        if (expression == null || expression.length() == 0) {
            return;
        }
        ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Security",
                "Started fetching members from cube [" + cube.getName() + "] for expression: \"" + expression + "\"");
        HashSet<IMember> hierarchyMembers;
        try {
            hierarchyMembers = V5ExpressionUtils.executeAndFetchMembers(hierarchy, cube, expression);
            ROLAPLog.log("ROLAPCubes.Security", "Expression returned " + hierarchyMembers.size() + " members.");
        } catch (XQERuntimeException e) {
            ROLAPLog.logError("ROLAPCubes.Security", "Expression evaluation had an error", e);
            throw e;
        } finally {
            ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Security", "Finished fetching members.");
        }
        for (IMember member : hierarchyMembers) {
            // Every returned member must belong to the rule's hierarchy. A mismatch throws, and
            // the caller then denies the hierarchy.
            if (!member.getHierarchy().equals(hierarchy)) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_MembersForWrongHierarchyInSecurityExpression,
                        hierarchy.getName(), member.getUniqueName(), member.getHierarchy().getName(), expression);
            }
        }
        // Denied members always go into the ancestors set, which covers their descendants,
        // regardless of the scope passed in.
        if (ruleType == RuleType.deny_member) {
            for (IMember member : hierarchyMembers) {
                ancestors.add(member);
            }
        } else {
            for (IMember member : hierarchyMembers) {
                if (scope.addDescendants()) {
                    ancestors.add(member);
                } else {
                    selves.add(member);
                }
                // For ascending scopes the parent chain goes into the selves set, so ancestors of
                // granted members are visible as themselves.
                if (scope.addAscendants()) {
                    addAscendantsTo(selves, member.getParent());
                }
            }
        }
    }
    
    /**
     * Adds the properties of the hierarchy levels named by the last identifier of the expression.
     */
    private void addAttributes(HashSet<IProperty> attributesSet, String expression, IROLAPHierarchy hierarchy,
            ROLAPMetaRule.Scope scope, RuleType ruleType) throws Exception
    {
        if (expression == null || expression.length() == 0) {
            return;
        }
        HashSet<IProperty> workingAttributesSet = null;
        // Deny rules add properties straight to the caller's set. Grant rules collect into a
        // separate set that is merged at the end.
        if (ruleType == RuleType.deny_attribute) {
            workingAttributesSet = attributesSet;
        } else {
            workingAttributesSet = new HashSet<IProperty>();
        }
        String propertyName = UniqueNameParser.parseLastIdentifier(expression);
        List<ILevel> rolapLevels = hierarchy.getLevels();
        for (ILevel level : rolapLevels) {
            List<IProperty> propertyList = level.getMemberProperties();
            Iterator<IProperty> propertyIter = propertyList.iterator();
            while (propertyIter.hasNext()) {
                IProperty property = propertyIter.next();
                // Only the first matching property per level is taken, matched by the exact last
                // identifier of the expression.
                if (propertyName != null && propertyName.equals(property.getName())) {
                    workingAttributesSet.add(property);
                    break;
                }
            }
        }
        if (ruleType != RuleType.deny_attribute) {
            attributesSet.addAll(workingAttributesSet);
        }
    }
    
    private void addDescendantsTo(HashSet<IMember> hashSet, List<IMember> members,
            Map<IMember, List<IMember>> calcMemberMap)
    {
        if (members != null) {
            for (IMember member : members) {
                // Recursion goes only through members newly added, so shared subtrees are visited
                // once. Calculated children mapped by non-calculated parents are added as
                // descendants too.
                boolean memberNotInSet = hashSet.add(member);
                if (memberNotInSet) {
                    addDescendantsTo(hashSet, member.getChildren(), calcMemberMap);
                    if (calcMemberMap.size() > 0 && !member.isCalculatedMember()) {
                        addDescendantsTo(hashSet, calcMemberMap.get(member), calcMemberMap);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the member and its ancestors to the set.
     */
    public static void addAscendantsTo(HashSet<IMember> hashSet, IMember member)
    {
        if (member != null) {
            // Recursion stops at the first ancestor already in the set, since its own ancestors
            // were added with it.
            boolean memberNotInSet = hashSet.add(member);
            if (memberNotInSet) {
                addAscendantsTo(hashSet, member.getParent());
            }
        }
    }
    
    private class AncestorsSecurityCheckResult{
          private IMember[] ancestors;
          private boolean checkResult;
          
          AncestorsSecurityCheckResult(int ancestorLevelNumber){
              ancestors = new IMember[ancestorLevelNumber]; 
          }          
          
          public void setAncestor(int ancestorIdx, IMember ancestor){
              ancestors[ancestorIdx] = ancestor;
          }
          public IMember getAncestor(int ancestorIdx){
              return ancestors[ancestorIdx];
          }
          public void setCheckResult(boolean resultOfCheck){
              checkResult = resultOfCheck;
          }
          public boolean getCheckResult(){
              return checkResult;
          }          
      }
      
      public class MostRecentlyCheckedAncestors{
          
          private Map<SecViewHierarchyRestriction, AncestorsSecurityCheckResult> mrcAncestors;
          private int ancestorLevelNumber;
          private AncestorsSecurityCheckResult currentCheckStatus;
          private SecViewHierarchyRestriction currentViewHierRest;
        
          public MostRecentlyCheckedAncestors(int ancLevelNumber){
            // one check result per hierarchy restriction
            mrcAncestors = new HashMap<SecViewHierarchyRestriction, AncestorsSecurityCheckResult> ();          
            ancestorLevelNumber = ancLevelNumber;
          }
        
          public void initAncestorCheckResult(IMember ancestor, SecViewHierarchyRestriction viewHierRestriction){                
              // This compares references. The cached result is switched only when the hierarchy
              // restriction object changes, and a missing entry is created lazily.
              if(viewHierRestriction != currentViewHierRest){
                  currentCheckStatus = mrcAncestors.get(viewHierRestriction);
                  currentViewHierRest = viewHierRestriction;
              }    
              if(currentCheckStatus == null){
                  currentCheckStatus = new AncestorsSecurityCheckResult(ancestorLevelNumber);
                  mrcAncestors.put(viewHierRestriction, currentCheckStatus);                              
              }
          }
          
          /**
           * Returns the result of the last check if the ancestor is the most recently checked one
           * at that index, otherwise null.
           * @param ancestor
           * @param ancestorIdx
           * @return
           */
          public Boolean getAncestorCheckResult(IMember ancestor, int ancestorIdx){                                  
              // This also compares references, so only the identical member object counts as
              // already checked.
              if(ancestor == currentCheckStatus.getAncestor(ancestorIdx)){
                  return currentCheckStatus.getCheckResult();
              }else{
                  return null;
              }
          }
          
          public void setCheckedAncestor(int ancestorIdx, IMember ancestor){              
              currentCheckStatus.setAncestor(ancestorIdx, ancestor);                              
          }
         
          public void setCheckedAncestorResult(int lastAncestorIdx, boolean checkResult){
              currentCheckStatus.setCheckResult(checkResult);
              // Entries below the last checked ancestor are cleared, so a later member with a
              // different deeper ancestor never matches a stale entry.
              for(int i = lastAncestorIdx + 1; i< ancestorLevelNumber; i++){
                  currentCheckStatus.setAncestor(i, null);
              }          
          }    
      }
      
     /**
      * 
      * @param secContext  the context of the user requesting to see the tuple
      * @param tupleList ITupleList containing all tuples
      * @return
      */
     public boolean areAllTuplesValuesVisible(
             ROLAPUserSecurityContext secContext,
             ITupleList tupleList) {
         ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Security",
                     "Begin areAllTuplesValuesVisible() call on a tuplelist of size: " + tupleList.size()); 
          try {
              if (secContext.getIsAllAccess()) {
                  return true;
              }
              SecViewCombinationRestriction viewComboRestriction = secContext
                      .getViewCombinationRestriction();
              // With one view and no value security, member filtering has already removed anything
              // hidden, so values need no per-tuple check.
              if (viewComboRestriction.isSingleView()
                      && viewComboRestriction.getSecuredValueHierarchies().size() == 0) {
                  // a single view with no value security
                  return true;
              }
              
              List<SecViewRestriction> viewsForUser = viewComboRestriction.getViews();
              Set<IHierarchy> hierarchies = viewComboRestriction.getMemberOrValueRestrictedHierarchies();
  
              IHierarchy[] securedHierarchies = hierarchies.toArray(new IHierarchy[hierarchies.size()]);
              IMember[][] possibleSecuredMembers = tupleList.getMembers(securedHierarchies);
              CrossJoinedSet cjs = BlockTupleStorageUtil.createCjsFromMemberSelections(possibleSecuredMembers);
              ITupleList possibleSecuredTupleList = cjs.getTupleList();
              
              //null cjs TupleList 
              if(possibleSecuredTupleList != null) {
                  
                  // Every distinct combination of restricted-hierarchy members is checked. If that
                  // cross join has at least as many tuples as the input, checking it is no cheaper
                  // than checking each tuple, so the method gives up and returns false. For
                  // example, 3 members by 4 members gives 12 combinations, and an input of 10
                  // tuples returns false without any checks.
                  if(possibleSecuredTupleList.size() >= tupleList.size() ) {
                      
                      ROLAPLog.logTrace("ROLAPCubes.Security", "Skipping all visible check for possible secured tuplelist of size: " + possibleSecuredTupleList.size());
                      return false;
                  }
                  
                  ROLAPLog.logTrace("ROLAPCubes.Security", "Checking visiblity of possible secured tuplelist of size: " + possibleSecuredTupleList.size());
                  ITupleIterator iterator = possibleSecuredTupleList.iterator();
                  while(iterator.hasNext()) {
                      ITuple tuple = iterator.next();
                      if(!isTupleValueVisibleHelper(secContext, tuple, viewComboRestriction, viewsForUser, hierarchies)) {
                          ROLAPLog.logTrace("ROLAPCubes.Security", "Tuple: " + tuple.toString() + " is not visible.");            
                          return false;
                      }
                  }
              } 
              
              ROLAPLog.logTrace("ROLAPCubes.Security", "All tuple values are visible.");
              return true;
         } finally {
             ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Security",
                     "Finished areAllTuplesValuesVisible() call on a tuplelist of size: " + tupleList.size());
         }
     }
     
     /**
      * 
      * @param secContext  the context of the user requesting to see the tuple
      * @param tupleList ITupleList containing all tuples
      * @return
      */
     public boolean areAllTuplesNotRestricted(ROLAPUserSecurityContext secContext,
                                                      ITupleList tupleList) {
         
         ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Security", 
                 "Begin areAllTuplesNotRestricted() call on a tuplelist of size: " + tupleList.size());
          try {
              if (secContext.getIsAllAccess()) {
                  return true;
              }
              SecViewCombinationRestriction viewComboRestriction = secContext
                      .getViewCombinationRestriction();

              Set<IHierarchy> hierarchies = viewComboRestriction.getMemberOrValueRestrictedHierarchies();
  
              IHierarchy[] securedHierarchies = hierarchies.toArray(new IHierarchy[hierarchies.size()]);
              IMember[][] possibleSecuredMembers = tupleList.getMembers(securedHierarchies);
              CrossJoinedSet cjs = BlockTupleStorageUtil.createCjsFromMemberSelections(possibleSecuredMembers);
              ITupleList possibleSecuredTupleList = cjs.getTupleList();
              
              //null cjs TupleList 
              if(possibleSecuredTupleList != null) {
                  
                  // Same size cut-off as areAllTuplesValuesVisible: when the member cross join is
                  // not smaller than the input, false is returned, which sends the caller to the
                  // per-tuple check.
                  if(possibleSecuredTupleList.size() >= tupleList.size() ) {
                      
                      ROLAPLog.logTrace("ROLAPCubes.Security", "Skipping all tuples not restricted check on a possible secured tuplelist of size: " + possibleSecuredTupleList.size());
                      return false;
                  }
                  
                  ROLAPLog.logTrace("ROLAPCubes.Security", "Checking isRestricted of possible secured tuplelist of size: " + possibleSecuredTupleList.size());
                  ITupleIterator iterator = possibleSecuredTupleList.iterator();
                  // Every entry is true because the tuples here contain only the restricted
                  // hierarchies, so every position must be checked.
                  boolean[] tupleHierarchyHasSecuredMember = new boolean[securedHierarchies.length];
                  for(int index = 0; index < tupleHierarchyHasSecuredMember.length; index++){
                      tupleHierarchyHasSecuredMember[index] = true;
                  }
                  while (iterator.hasNext()) {
                      ITuple tuple = iterator.next();
                      if (isRestricted(tuple, tupleHierarchyHasSecuredMember, viewComboRestriction)) {
                          ROLAPLog.logTrace("ROLAPCubes.Security", "Tuple:" + tuple.toString() + " is restricted");
                          return false;
                      }
                  }         
              } 
              ROLAPLog.logTrace("ROLAPCubes.Security", "All tuples are not restricted.");
              return true;
         } finally {
             ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Security",
                     "Finished areAllTuplesNotRestricted() call on a tuplelist of size: " + tupleList.size());  
         }
     }
    
    /**
     * This method applies the security views for the specified context. If
     * the value of the tuple is visible then returns true else false
     * @param secContext
     * @param tuple
     * @return
     */
    @Override
    public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext,
            ITuple tuple) {

        if (tuple == null || secContext.getIsAllAccess()) {
            return true;
        }
        SecViewCombinationRestriction viewComboRestriction = secContext.getViewCombinationRestriction();
        

        if (viewComboRestriction.isSingleView()
                && viewComboRestriction.getSecuredValueHierarchies().size() == 0) {
            // a single view with no value security
            return true;
        }

        List<SecViewRestriction> viewsForUser = viewComboRestriction.getViews();
        Set<IHierarchy> hierarchies = viewComboRestriction.getMemberOrValueRestrictedHierarchies();
        
        return isTupleValueVisibleHelper(secContext, tuple, viewComboRestriction, viewsForUser, hierarchies);

    } 
    
    private boolean isTupleValueVisibleHelper(ROLAPUserSecurityContext secContext,
            ITuple tuple, SecViewCombinationRestriction viewComboRestriction,
            List<SecViewRestriction> viewsForUser, Set<IHierarchy> hierarchies){
        // One flag per view. A tuple stays visible if at least one of the user's views does not
        // restrict any of its members, which matches the union semantics of multiple views.
        boolean[] tupleNotVisibleInView = new boolean[viewsForUser.size()];
        
        for(IHierarchy hierarchy : hierarchies){
            IMember member = tuple.getMember(hierarchy);
            member = checkAndGetRolapCalculatedMember(member);
            
            // A member whose value is secured in the combined restriction hides the tuple
            // outright, whatever the individual views say.
            if (viewComboRestriction.isSecuredValueMember(member)) {
                return false;
            }
            int viewIdx = 0;
            for( SecViewRestriction view : viewsForUser){
                // Once a view has hidden the tuple, it is not asked again for later hierarchies.
                if(!tupleNotVisibleInView[viewIdx] && 
                        view.isMemberAndOrValueRestricted(member, secContext.getSecViewCombinationKey()) ){
                    tupleNotVisibleInView[viewIdx] = true;
                }
                viewIdx ++;
            }            
        }
        
        // visible when at least one view does not restrict it
        for (int viewIdx = 0; viewIdx < tupleNotVisibleInView.length; viewIdx++) {
            if (!tupleNotVisibleInView[viewIdx]) {
                return true;
            }
        }
        return false;        
    }

    /**
     * Indicates whether we should check tuple values for visibility or not.
     * Returns false when the user has all access, all access is granted by the view combination,
     * or a single view without value restrictions applies.
     * @return
     */
    @Override
    public boolean getCheckTupleValueVisbility() {
        if (hasNoRestrictions() || isUserSysAdmin()) {
            return false;
        } else {

            SecViewCombinationRestriction viewCombinationRestriction =
                                                    getViewCombinationRestriction();
            // If the combination grants all access, no tuple visibility checks are needed.
            if (viewCombinationRestriction.isAllAccessGranted()) {
                return false;
            } else if (viewCombinationRestriction.isSingleView()
                            && viewCombinationRestriction.getSecuredValueHierarchies().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indicates whether we rollup aggs or not. Returns false only when the hierarchy has
     * member or value restrictions and the view combination does not give all access to
     * non calculated members.
     * @return
     */
    @Override
    public boolean getMembersRollup(IHierarchy hierarchy) {
        if (hasNoRestrictions() || isUserSysAdmin()) {
            return true;
        } else {

            SecViewCombinationRestriction viewCombinationRestriction =
                                                    getViewCombinationRestriction();
            
            // All access to non-calculated members allows rollup even when the hierarchy is
            // restricted.
            if (viewCombinationRestriction.isAllAccessToNonCalcMembers()){
                return true;    
                } else if (viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.member) 
                        || viewCombinationRestriction.hasRestriction(hierarchy, SecurityType.value)){
                    return false;
                } 
        }
        return true;
    }

	/**
     * Returns the security padding members for the member, or null when there are none.
     * @param hierarchy
     * @param member
     * @return
     */
	@Override
	public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy, IMember member) {
		if (isAllAccess())
			return null;
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		// The returned padding members come from the combined member restriction of the hierarchy.
		// Null means no restriction or all access.
		SecViewCombinationHierarchyRestriction hiearachyCombination = viewCombinationRestriction.getRestriction(hierarchy,SecurityType.member);
		if (hiearachyCombination != null)
			return hiearachyCombination.getSecurityPaddingMembers(member);
		return null;
	}

	/**
     * Returns the security status of the member for the current user.
     * @param member
     * @return
     */
	@Override
	public IROLAPSecurityManager.MemberStatus getMemberStatus(IMember member) {
		if (isAllAccess())
			return IROLAPSecurityManager.MemberStatus.GRANTED;
		if (member == null)
			return IROLAPSecurityManager.MemberStatus.GRANTED;
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		// if the entire view is denied
		if (viewCombinationRestriction == null || viewCombinationRestriction.isAllDenied())
			return IROLAPSecurityManager.MemberStatus.DENIED;
		SecViewCombinationHierarchyRestriction hierachyCombination = viewCombinationRestriction.getRestriction(member.getHierarchy(), SecurityType.member);
		if (hierachyCombination != null)
			return hierachyCombination.getMemberStatus(member, true);
		return IROLAPSecurityManager.MemberStatus.GRANTED;
	}

	/**
     * Indicates whether the level has security padding members.
     * @param level
     */
	@Override
	public boolean hasSecurityPaddingMembers(ILevel level) {
		if (isAllAccess())
			return false;
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		if(viewCombinationRestriction != null){
			SecViewCombinationHierarchyRestriction hiearachyCombination = 
				viewCombinationRestriction.getRestriction(level.getHierarchy(), SecurityType.member);
			if (hiearachyCombination != null){
				if (hiearachyCombination.hasSecurityPaddingMembers(level) == true)
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasTupleSecurity() {
		return getCheckTupleValueVisbility();
	}

	/**
     * Indicates whether the hierarchy has security padding members.
     * @param hierarchy
     * @return
     */
	@Override
	public boolean hasSecurityPaddingMembers(IHierarchy hierarchy) {
		if (isAllAccess())
			return false;
		SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
		if(viewCombinationRestriction != null){
			SecViewCombinationHierarchyRestriction hiearachyCombination = viewCombinationRestriction.getRestriction(hierarchy, SecurityType.member);
			if (hiearachyCombination != null){
				if(hiearachyCombination.hasSecurityPaddingMembers() == true)
					return true;				
			}
		}
		return false;
	}
	
	/**
	 * sets the all denied flag if the passed in view combination denies everything
	 * @param viewCombinationRestriction
	 */
	public void setIsAllDenied(SecViewCombinationRestriction viewCombinationRestriction){
		if (viewCombinationRestriction.isAllDenied()){
			isAllDenied = true;
		}
	}
	
	/**
     * Indicates whether a view combination with everything denied has been used
     * @return boolean indicating whether the cube is all denied
     */
    @Override
    public boolean isAllDenied(){
		return isAllDenied;
	}
	
	/**
     * This method applies the security for all user views and returns the attributes which are
     * not secured. Returns original list if no filtering was done
     * 
     * @param properties   attributes list to be applied security
     * @return
     */
    @Override
    public List<IProperty> applySecurity(List<IProperty> properties){
        if (properties == null || properties.size() == 0 || isAllAccess()){
            return properties;
        }
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();
        List<IProperty> outputProperies = new ArrayList<IProperty>(properties.size());

        for(IProperty property : properties){       
               
            if(!viewCombinationRestriction.isSecuredAttribute(property)){
                outputProperies.add(property);
            }
        }
        
        if (properties.size() == outputProperies.size()){
            // input was not modified
            return properties;
        }else{
        
            return outputProperies;
        }
    }
    
    /**
     * Checks if the named attribute of the hierarchy is secured for the current user.
     * @param propertyName
     * @param hierarchy
     * @return
     */
    @Override
    public boolean isAttributeSecured(String propertyName, IHierarchy hierarchy){
        if (propertyName == null || isAllAccess()){
            return false;
        }
        SecViewCombinationRestriction viewCombinationRestriction = getViewCombinationRestriction();

        if(viewCombinationRestriction.isSecuredAttribute(propertyName, hierarchy)){
            return true;
        }else
            return false;
    }
    
    @Override
    public boolean isDimensionSecured(IDimension dimension){
        SecViewCombinationRestriction viewComboRestriction = getViewCombinationRestriction();
        // A null combination means the user has all access.
        if (viewComboRestriction == null) {
            //all access
            return false;
        }
        if (dimension.isMeasuresDimension()){
            //measure dimension is never secured
            return false;
        }
        List<SecViewRestriction> viewsForUser = viewComboRestriction.getViews();
        HashSet<IDimension> grantedDimensions = new HashSet<IDimension>();
        HashSet<IDimension> deniedDimensions = new HashSet<IDimension>();
        for (SecViewRestriction view : viewsForUser) {
            grantedDimensions.addAll(view.getDimensionsGranted());
            deniedDimensions.addAll(view.getDimensionsDenied());
        }
        // Granted dimensions act as an allow list. With no grants, only denied dimensions are
        // secured. With grants, any dimension not granted, or granted and also denied, is secured.
        // Grants and denies are pooled across all of the user's views.
        if (grantedDimensions.isEmpty()) {
            // we only have denies
            return deniedDimensions.contains(dimension);
        }else if (!grantedDimensions.contains(dimension)) {
            // we have granted dimensions but this dimension is not in the list
            return true;
        } else if(deniedDimensions.contains(dimension)){
            //we have the dimension both granted and denied
            return true;
        }
        
        return false;
    }
    
    private String getExpandedFilterExpressions(SecViewRestriction restriction){
        
        if(!restriction.isLookupRuleDefined()){
            return "";
        }

        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        if(execEnv == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();

        // The request PAC must be initialized before macro expansion, because the filter macros
        // are expanded against this request's planning environment.
        reqEnv.initializeRequestPAC(execEnv.getConnectionElement());
        
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
        planEnv.setMetdataConnection(cube.getConnection());
        StringBuilder expandedFilterExp = new StringBuilder();
        
        MacroExpander expander = new MacroExpander();
        
        Collection<SecViewHierarchyLookupTableRestriction> ltRestrictions = restriction.getLookupTableRestrictions();
        for(SecViewHierarchyLookupTableRestriction ltRestriction : ltRestrictions){
            List<String> filterExpressions = ltRestriction.getFilterExpressions();
            for (String filterExp : filterExpressions){
                String expandedFilter = expander.expand(null, planEnv, filterExp);
                expandedFilterExp.append(expandedFilter);
            }
        }
        
        return expandedFilterExp.toString();
    }
    
    public SecurityLookupQueryCache getLookupQueryCache(){
        return mLookupQueryCache;
    }
    
    /**
     * While auditing, the user context is recomputed on each request instead of being taken from
     * the cube reservation.
     */
    public void setIsSecurityAudit(boolean pIsSecurityAudit) {
        isSecurityAudit=pIsSecurityAudit;       
    }
    
    public boolean getIsSecurityAudit() {
        return isSecurityAudit;
    }
    
	public ConcurrentHashMap<String, SecViewCombinationRestriction> getViewCombinationsToRestrictionMap() {
        return viewCombinationsToRestrictionMap;
    }
	
	public Map<String, SecViewRestriction> getViewRestrictions() {
		return viewRestrictions;
	}

    @Override
	public ROLAPCube getCube() {
		return cube;
	}

	public Map<String, ROLAPMetaView> getSecurityViewDefinitions() {
		return securityViewDefinitions;
	}

	public SecViewRestriction getDenyAllView() {
        return denyAllDimensionsView;
    }

	@Override
	public String getAuthorizationKeyForCurrentUser() {
		ROLAPUserSecurityContext userSecurityContext = getUserSecurityContext();
		return userSecurityContext.getSecViewCombinationKey();
	}

    @Override
    public boolean isUserSysAdmin()
    {
        ROLAPUserSecurityContext userSecurityContext = getUserSecurityContext();
        return userSecurityContext.isSystemAdministrator();
    }
    
    /**
     * Returns the combined restriction of the views of the current user, building and caching it on first use.
     * Returns null when the user has all access.
     */
    public SecViewCombinationRestriction getViewCombinationRestriction()
    {
		List<SecViewRestriction> restrictions = null;
		
		ROLAPUserSecurityContext userSecurityContext = getUserSecurityContext();
		
		if (userSecurityContext.getIsAllAccess())
		{
			// no restrictions for an all access user
		    return null;
		}
		else
		{
			String viewsForUserAsCacheKey = userSecurityContext.getSecViewCombinationKey();
			// The cache key is the user's view-combination key. Users whose sorted view names, and
			// expanded lookup filters, produce the same key share one combined restriction.
			SecViewCombinationRestriction viewCombinationRestriction = this.viewCombinationsToRestrictionMap.get(viewsForUserAsCacheKey);
			if (viewCombinationRestriction == null){
				if (isLogging()){
			    	ROLAPLog.log("ROLAPCubes.Security", "Creating new view combination \"" + viewsForUserAsCacheKey + "\" for current user" +
			    	    IN_CUBE + UniqueNameGenerator.createUniqueName(cube.getName()));
			    }
				
				String logMsg = "New view combination \"" + viewsForUserAsCacheKey + "\"" + IN_CUBE +
    			    UniqueNameGenerator.createUniqueName(cube.getName());
                // restrictions is always null at this point. The views are only read here, on a
                // cache miss, so cache hits avoid the model-view lookup.
                if (restrictions == null)
                {
        			Set<String> viewsForUser = getSecurityViewNamesForUserInContext();
        			restrictions = getViewRestrictionsInSortedOrder(viewsForUser);
                }
    			// The combination is built outside any lock, so two threads can each build one for
    			// the same key. putIfAbsent keeps only the first one stored, and the loser
    			// switches to the stored instance below, so every caller with this key shares one
    			// object and the per-level counts cached on it.
    			viewCombinationRestriction = new SecViewCombinationRestriction( viewsForUserAsCacheKey, restrictions, cube);
    			// if this is not added to the cachemap because another thread added it then use that restriction
    			SecViewCombinationRestriction restrictionFromMap = 
    				viewCombinationsToRestrictionMap.putIfAbsent(viewsForUserAsCacheKey, viewCombinationRestriction);
    			// A non-null result means another thread stored its combination first; using that
    			// one keeps the cache and all callers on a single instance.
    			if (restrictionFromMap != null) {
    				viewCombinationRestriction = restrictionFromMap;
    			}
    			if(isLogging()){
    				
    				if(restrictions.size() == 1 && restrictions.get(0) == this.denyAllDimensionsView)
    				{
    					ROLAPLog.log("ROLAPCubes.Security", logMsg + " has all hierarchies marked as denied.");
    				}
    				else
    				{
    					List<String> deniedHierarchies = findAllDeniedHierachies(viewCombinationRestriction);
    					if(deniedHierarchies.size() == 0)
    					{
    						ROLAPLog.log("ROLAPCubes.Security", logMsg + " has all hierarchies at least partially available.");
    					}
    					else
    					{
    						ROLAPLog.log("ROLAPCubes.Security",logMsg + 
    							" has the following hierarchies marked as all denied: " + deniedHierarchies);
    					}
    				}
    			}
    			if (ROLAPLog.isOn("ROLAPCubes.SecurityAudit", LogLevel.INFO)){
                    ROLAPLog.log("ROLAPCubes.SecurityAudit", viewCombinationRestriction.getAuditString());
				}
			}
			// This runs on every call, whether the combination was cached or built here. The
			// manager-wide flag only ever goes from false to true, so once any user's combination
			// denies everything, isAllDenied() stays true for the life of this manager.
			setIsAllDenied( viewCombinationRestriction);
			return viewCombinationRestriction;
		}
    }

    /**
     * Creates the security context from the security views of the current user.
     */
    private ROLAPUserSecurityContext createUserSecurityContextForNonSysAdmin() {  
        // Every call reads the views and expands lookup filters again. Callers on a hot path go
        // through the reservation's cached context.
        ROLAPUserSecurityContext userSecurityContext = null;
        Set<String> viewsForUser = getSecurityViewNamesForUserInContext();
        List<SecViewRestriction> restrictions = getViewRestrictionsInSortedOrder(viewsForUser);
        String securityKey = buildSecurityKey(restrictions);
        userSecurityContext = 
            new ROLAPUserSecurityContext(this, securityKey);
        
        return userSecurityContext;
    }
    
            
    /**
     * Creates the user Security Context for the current Process.
     */
    @Override
    public ROLAPUserSecurityContext createUserSecurityContext() { 
        ROLAPUserSecurityContext userSecurityContext = null;

        ROLAPContext rolapContext = ROLAPContext.get();
        // Internal use always gets the system-administrator context, before the all-access check
        // and before any Content Manager lookup.
        if(rolapContext.isInternalUse()){
            return ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_SYSADMIN;                
        }
        // When no views are defined, every user gets the shared all-access context and the Content
        // Manager is never contacted.
        if ((hasAllAccess) ){
            userSecurityContext = ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_ALLACCESS;            
            return userSecurityContext;
        }
        
        boolean isSysAdmin = getIsSysAdminForUserInContext();
        
        if(!isSysAdmin){
            userSecurityContext = 
                createUserSecurityContextForNonSysAdmin();            
        }else{
            userSecurityContext = ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_SYSADMIN;
        }

        if(isLogging()){
            ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
            if(env == null) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
            }
            ROLAPLog.log("ROLAPCubes.Security", "Caching security view combination key " + userSecurityContext.getSecViewCombinationKey() + " isSysAdmin: " + userSecurityContext.isSystemAdministrator() + " for user : " + ContentManager.getUserName(env.getRequestEnvironment()));
        }
        return userSecurityContext;        
    }
    
    public ROLAPUserSecurityContext getUserSecurityContext() { 
        // check override user security context
        if(overrideIsSysAdmin){
            return ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_SYSADMIN;
        }
        
        // With no overrides and no audit, the context comes from the cube reservation and is
        // computed once per reservation. Overrides and audits bypass it so a context cached for
        // the real user is never reused.
        if(overrideModelViews == null && !isSecurityAudit){
            ROLAPContext rolapContext = ROLAPContext.get();
            ROLAPCubeReservation cubeReservation = rolapContext.getReservation(cube);
            
            // Without a reservation there is no cached user context, so this fails rather than
            // silently applying a different user's security.
            if (cubeReservation == null) {
    	        throw new IllegalStateException(String.format(
    	        		"Cannot retrieve user security context, ROLAP cube \"%s\" has not been reserved.",
    	        		cube.getName()));
            }
            return cubeReservation.getUserSecurityContext();
        }else{
            // if model views are overriden or security is audited then always
            // calculate the user security context
            return createUserSecurityContextForNonSysAdmin();
        }
    }
    
	/**
	 * Build a list of view restrictions, sorted by view name, for the model view names of the user.
	 * @param viewsForUser
	 * @return
	 */
	private List<SecViewRestriction> getViewRestrictionsInSortedOrder(Set<String> viewsForUser)
	{
		List<String> viewNames = new ArrayList<String>(viewsForUser.size());
		viewNames.addAll(viewsForUser);
		// The names are sorted so that the same set of views always gives the same order.
		// buildSecurityKey depends on that order to produce one key per view set, for example
		// {"B","A"} and {"A","B"} both give the key for "A","B".
		Collections.sort(viewNames);

		List<SecViewRestriction> restrictions = new ArrayList<SecViewRestriction>();
        for(String viewName : viewNames){
            SecViewRestriction restriction = this.viewRestrictions.get(viewName);        
            if(restriction != null){
                restrictions.add(restriction);
            }
        }
        // If none of the user's views is loaded in this manager, the deny-all view is used so the
        // user sees nothing rather than everything. An empty list would otherwise mean no
        // restriction at all.
        if(restrictions.size() == 0)
        {
            restrictions.add(denyAllDimensionsView);
        }        
		return restrictions;
	}
	
    private String buildSecurityKey(List<SecViewRestriction> restrictions){
        ArrayList<String> names = new ArrayList<String>();
        for(SecViewRestriction restriction: restrictions)
        {
            names.add(restriction.getName());
            // Views with lookup-table rules can filter differently per user, so the expanded
            // filter text is appended to the key. Two users with the same view names but different
            // expanded filters then get different cache entries.
            if(restriction.isLookupRuleDefined()){
                names.add(getExpandedFilterExpressions(restriction));
            }
        }
        return UniqueNameGenerator.createUniqueName(names.toArray(new String[0]));
    }

    /**
     * Marks for each member whether it is visible, with its value, to the current user.
     * 
     * @param members
     * @param compositions
     */
    @Override
    public void getLeafMemberCompositions(List<IMember> members, CompositionBuilder[] compositions)
    {
        for(int i = 0; i < members.size(); i ++)
        {
            IMember member = members.get(i);
            CompositionBuilder composition = compositions[i];
            
            if(member == null)
            {
                composition.setNext(true);
            }
            else
            {
                IMember [] memsOut = applySecurity(new IMember []{member}, member.getHierarchy());
                // A null member is always marked visible. Otherwise the member must survive member
                // security and its value must not be secured.
                composition.setNext(memsOut != null && memsOut.length > 0 && !isValueSecured(member));
            }
        }
    }
    
    private boolean getIsSysAdminForUserInContext(){
        boolean isSysAdmin = false;
        // The overrides short-circuit the identity lookup. An explicit model-view override means
        // the user is never treated as a system administrator.
        if(overrideIsSysAdmin){
            return true;
        }else if(overrideModelViews != null) {
            return false;
        }
        
        //get the identities of the user in this process
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(env == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        IRequestEnvironment reqEnv = env.getRequestEnvironment();
        
        List<ICMSessionIdentity> sessionIdentities = ContentManager.getIdentitiesList(reqEnv);
        for (ICMSessionIdentity sessionIdentity : sessionIdentities) {
            String identity = sessionIdentity.getIdentity();
            // The match is an exact, case-sensitive string comparison against the session
            // identities. The first match stops the scan.
            if (identity.equals("CAMID(\"::System Administrators\")")) {
                isSysAdmin = true;
                if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE)) {
                        ROLAPLog.logTrace("ROLAPCubes.Security", "{user: " + ContentManager.getUserName(reqEnv) + " is System Administrator and has all access");
                }
                break;
            } 
        }
        return isSysAdmin;
    }
    
    private Set<String> getSecurityViewNamesForUserInContext(){

        Set<String> userModelViews = null;
        // An overridden set is returned as is, without reading model views from the Content
        // Manager.
        if(overrideModelViews != null) {
            return overrideModelViews;
        }
        try{
            //get the list of accessible model views in this process
            ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
            if(env == null) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
            }
            IRequestEnvironment reqEnv = env.getRequestEnvironment();
           
            userModelViews = ContentManager.getModelViews(reqEnv, cube.getName(), this.securityModelViewSearchKey);

            if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE)) {
                ROLAPLog.logTrace("ROLAPCubes.Security", "{user : " + ContentManager.getUserName(reqEnv) + 
                    " - accessible model views : " +
                    java.util.Arrays.toString(userModelViews.toArray()) + "}");
            }
            return userModelViews;
        } catch(Exception e){
            ROLAPLog.logError("ROLAPCubes.Security", "Error reading model view list for user from CM for cube " + 
                UniqueNameGenerator.createUniqueName(cube.getName()) + ".",  e);
            // Any failure reading the model views is logged and rethrown, so a user whose views
            // cannot be read gets an error rather than unrestricted data.
            throw XQERuntimeException.wrap(e);
        }
    }
    
    private static boolean isLogging(){
    	return ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO);
    }
    
    /**
     * produce list of all hierarchies that are denied for all members
     * 
     * @param viewCombinationRestriction
     * @return
     */
    private List<String> findAllDeniedHierachies(SecViewCombinationRestriction viewCombinationRestriction)
    {
        // This lists hierarchies the combination marks as restricted. It is used only for logging.
        List<String> deniedHierarchyNames = new ArrayList<String>();
        List<IDimension> dimensions = cube.getDimensions();
        for(IDimension dimension:dimensions){
            for(IHierarchy hierarchy : dimension.getHierarchies())
            {
                if (viewCombinationRestriction.isRestricted(hierarchy))
                {
                    deniedHierarchyNames.add(hierarchy.getUniqueName());
                }
            }
         }
        return deniedHierarchyNames;
    }    
    
    /**
     * Overrides the model views of the current user and clears the system administrator override.
     * @param modelViews
     */
    public void setOverrideModelViews(Set<String> modelViews){
    	// Setting model views also clears the system-administrator override, so the given views
    	// are actually applied.
    	overrideModelViews = modelViews;
    	overrideIsSysAdmin = false;
    }
    
    /**
     * Overrides whether the current user is a system administrator.
     */
    public void setOverrideIsSysAdmin(boolean isSysAdmin){
        // While this is set, every context request returns the system-administrator context,
        // whatever model views are set.
        overrideIsSysAdmin = isSysAdmin;
    }

}
