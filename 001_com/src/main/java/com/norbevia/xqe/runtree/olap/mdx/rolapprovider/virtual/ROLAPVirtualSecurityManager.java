package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.FilteredTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite.ICompositionCalculator;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ROLAPVirtualSecurityManager implements IROLAPSecurityManager, ICompositionCalculator
{
    public static final long DEFAULT_COMPOSITION = -1L; 
    private final ROLAPCube[] mSourceCubes;
    private final IROLAPSecurityManager[] mSecurityManagers;
    private final boolean                                    hasNoDimensionalSecurityBool;
    private       ConcurrentHashMap<String, ROLAPVirtualSecurityCombinationInfo> authKeyToSecurityInfo; //authorization key -> security info
    private       final boolean isAllDenied; 
    private       final ROLAPCube virtualCube;       //associate security manager with the virtual cube to get dimensions shareability

    @Override
    public ROLAPCube getCube(){
        return virtualCube;
    }

    public ROLAPVirtualSecurityManager(ROLAPVirtualCube theVirtualCube, ROLAPCube[] sourceCubes)
    {
        virtualCube = theVirtualCube;
        mSourceCubes = sourceCubes;
        mSecurityManagers = new IROLAPSecurityManager[mSourceCubes.length];
        authKeyToSecurityInfo = new ConcurrentHashMap<String, ROLAPVirtualSecurityCombinationInfo>();

        // The virtual cube has no dimensional security only when every source cube either has no
        // security manager or one that reports no restrictions.
        boolean tmpAllAccess = true;
        for ( int i=0 ; i<mSourceCubes.length; i++ )
        {
            mSecurityManagers[i] = (IROLAPSecurityManager)mSourceCubes[i].getSecurityManager();
            if ( !( mSecurityManagers[i]==null || mSecurityManagers[i].hasNoRestrictions() ) )
                tmpAllAccess = false;
        }

        hasNoDimensionalSecurityBool = tmpAllAccess;

        // This must run after mSecurityManagers is filled, because calculateIsAllDenied reads it.
        isAllDenied = calculateIsAllDenied();
    }
    
    /**
    * Returns a list of IMember containing all the members of 
    * members but not allowed.
    * @param members - Original list of members.
    * @param allowed - List of allowed members (subset of members).
    * @return An array of members being on the member list but not on the allowed list.
    */
    public  IMember[] except(IMember[] members, IMember[] allowed) 
    {
        HashSet<IMember> allowedMembers = new HashSet<IMember>(); 
        for ( int i=0; i<allowed.length; i++) {
            allowedMembers.add(allowed[i]);
        }
        
        ArrayList<IMember> result = new ArrayList<IMember>();
        for ( int i=0; i<members.length; i++) {
            if ( !allowedMembers.contains(members[i]) ) {
                result.add(members[i]);
            }
        }
        return result.toArray(new IMember[result.size()]);
    }    
    /** 
     * Is the given baseMember in the base cube of the security object allowed?
     * @param security
     * @param baseMember
     * @return true if member is allowed, false otherwise
     */
    private boolean isAllowed(SecurityManagerInterface security, IMember baseMember)
    {
        IMember[] membersOut = security.applySecurity(new IMember[] { baseMember }, baseMember.getHierarchy());
        if ( membersOut!=null && membersOut.length>0 )
            return true;
        return false;
    }
    
    /** 
     * Is the given baseProperty in the base cube of the security object allowed?
     * @param security
     * @param baseProperty
     * @return true if property is allowed, false otherwise
     */
    private boolean isAllowed(SecurityManagerInterface security, IProperty baseProperty)
    {
        List<IProperty> propertyIn = new ArrayList<IProperty>();
        propertyIn.add(baseProperty);
        List<IProperty> propertyOut = security.applySecurity(propertyIn);
        if ( propertyOut!=null && propertyOut.size()>0 )
            return true;
        return false;
    }
    
    /** 
     * Is the given baseDimension in the base cube of the security object allowed?
     * @param security
     * @param baseDimension
     * @return true if dimension is allowed, false otherwise
     */
    private boolean isAllowed( SecurityManagerInterface security, IDimension baseDimension )
    {
        Dimension[] dimensionsOut = security.applySecurity(new Dimension[]{(Dimension)baseDimension});        
        if ( dimensionsOut!=null && dimensionsOut.length>0 )
            return true;
        return false;
    }
    
    /** 
     * Is the given baseHierarchy in the base cube of the security object allowed?
     * @param security
     * @param baseHierarchy
     * @return true if hierarchy is allowed, false otherwise
     */
    private boolean isAllowed( SecurityManagerInterface security, IHierarchy baseHierarchy )
    {
        Hierarchy[] hierarchiesOut = security.applySecurity(new Hierarchy[]{(Hierarchy)baseHierarchy});        
        if ( hierarchiesOut!=null && hierarchiesOut.length>0 )
            return true;
        return false;
    }
    /** 
     * Is the given baseLevel in the base cube of the security object allowed?
     * @param security
     * @param baseLevel
     * @return true if level is allowed, false otherwise
     */
    private boolean isAllowed( SecurityManagerInterface security, ILevel baseLevel )
    {
        Level[] levelsOut = security.applySecurity(new Level[]{(Level)baseLevel});        
        return ( levelsOut!=null && levelsOut.length>0 );
    }

    /**
     * A virtual member is allowed if any of its source members is allowed in its source cube.
     */
    public boolean isAllowed( IMember virtualMember )
    {
        // If we have a Null member, then always allow.
        if (virtualMember instanceof NullMember) {
            return true;
        }
        if ( virtualMember == null )
            return false;
        
        // A calculated member is replaced by its ROLAP calculated form. When it has none, there
        // are no base members that could be denied.
        if ( virtualMember.isCalculatedMember() )
        {
            //if calc member is not backed by original property then no basemembers and no one can be denied
            virtualMember = getRolapCalculatedMember(virtualMember);
            if (virtualMember == null) {
                return true;
            }
            
        }
        
        //step up from a query calculated member to its parent
        if ( virtualMember.getType()==MemberTypeEnum.QUERY_CALCULATION ||
                virtualMember.getType()==MemberTypeEnum.SESSION_CALCULATION ||
                virtualMember.getType()==MemberTypeEnum.GLOBAL_CALCULATION )
        {
            IMember virtualParentMember = virtualMember.getParent();
            if ( virtualParentMember==null )                    //have reached root level calculated member
                return true; 
            virtualMember = virtualParentMember;
        }
        
        Pair<IMember, Integer>[] baseMembers = null;
        
        // A member that is not an IROLAPMember, or a non-shareable plain ROLAPMember, leaves
        // baseMembers null. The for loop below then fails with a NullPointerException.
        if ( virtualMember instanceof IROLAPMember )
        {
            if ( ((IROLAPMember)virtualMember).isPaddingMember() )
                return true;

            // A security padding member is allowed only if it belongs to the padding set built for
            // the current user's authorization key.
            if (((IROLAPMember)virtualMember).isSecurityPaddingMember() )
                return getOrCreateSecInfo().belongsToThisSecurityInfo(virtualMember.getHierarchy(), virtualMember);

            if ( virtualMember instanceof IROLAPVirtualMember )
            {
                baseMembers = ((IROLAPVirtualMember)virtualMember).getSourceMembers();
            }
            else // (virtualMember) is a shareable ROLAPMember in which case the dimension is shared from each cube
            {
                if ( virtualMember.getDimension().isShareable() )
                {
                    // A shareable dimension is the same object in every source cube, so the
                    // virtual member itself stands in as the base member once per cube index.
                    baseMembers = new Pair[mSourceCubes.length];
                    for ( int index=0; index<mSourceCubes.length; index++ )
                    {
                        Pair<IMember, Integer> pair = new Pair<IMember, Integer>(virtualMember, XQEIntegerPool.getInteger(index));
                        baseMembers[index] = pair;
                    }
                }
            }
        }
        
        boolean result = false;
        // Each pair holds a source member and the index of its source cube in mSourceCubes. The
        // member is allowed as soon as one source cube allows it, so the loop returns on the first
        // grant.
        for ( Pair<IMember, Integer> baseMemberPair : baseMembers )
        {
            IMember baseMember = baseMemberPair.getFirst();
            if ( baseMember == null )
                continue;       //can be null if we are comparing dimensions
            
            // A source member that is a security padding proxy denies the whole virtual member,
            // even if an earlier pair would have allowed it, because the method returns false here
            // at once.
            if (baseMember instanceof ROLAPSecurityPaddingMemberProxy) {
                return false;   // This is matching a security padding member 
            }
            // The second element of the pair indexes mSourceCubes directly. The inner loop then
            // finds that same cube again to reach the matching security manager at the same
            // position.
            ICube baseMemberCube = mSourceCubes[baseMemberPair.getSecond()];
            boolean matchedBaseMemberCube = false;
            for ( int i=0 ; i<mSourceCubes.length && !matchedBaseMemberCube; i++ )
            {
                if ( baseMemberCube == mSourceCubes[i] )
                {
                    // A source cube with no security manager has no restrictions, so any member
                    // mapped into it is allowed.
                    if ( mSecurityManagers[i]==null )
                        return true;
                    
                    if ( isAllowed( mSecurityManagers[i], baseMember) ){                        
                        // Since this is a disjunction, if one the mapped member is allowed we return true
                        return true;
                    }

                    // Don't need to loop anymore
                    matchedBaseMemberCube = true;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MemberStatus getMemberStatus( IMember virtualMember )
    {
        /*
         * Fast path for when the whole SecurityManager has no restrictions.
         */
        if ( isAllAccess() )
            return MemberStatus.GRANTED;
            
        // If we have a Null member, then always allow.
        if (virtualMember instanceof NullMember){
            return MemberStatus.GRANTED;
        }
        if ( virtualMember == null )
            return MemberStatus.DENIED;
        
        if ( virtualMember.isCalculatedMember() )
        {
            //if calc member is not backed by original property then no basemembers and no one can be denied
            virtualMember = getRolapCalculatedMember(virtualMember);
            if (virtualMember == null) {
                return MemberStatus.GRANTED;
            }
        }
        
        //unwind up the query calculated member hierarchy
        boolean isCalculatedMember = false;
        // Unlike isAllowed(IMember), this climbs through every level of nested query, session and
        // global calculations until it reaches a non-calculated member or the root.
        while ( virtualMember.getType()==MemberTypeEnum.QUERY_CALCULATION ||
                virtualMember.getType()==MemberTypeEnum.SESSION_CALCULATION ||
                virtualMember.getType()==MemberTypeEnum.GLOBAL_CALCULATION )
        {
            isCalculatedMember = true;
            IMember virtualParentMember = virtualMember.getParent();
            if ( virtualParentMember==null )                    //have reached root level calculated member
                return MemberStatus.GRANTED; 
            virtualMember = virtualParentMember;
        }
        
        Pair<IMember, Integer>[] baseMembers = null;
        
        if ( virtualMember instanceof IROLAPMember )
        {
            if ( ((IROLAPMember)virtualMember).isPaddingMember() )
                return MemberStatus.GRANTED;
            if ( ((IROLAPMember)virtualMember).isSecurityPaddingMember() ){
                if ( getOrCreateSecInfo().belongsToThisSecurityInfo(virtualMember.getHierarchy(), virtualMember) ) {
                    return MemberStatus.GRANTED;
                }
                return MemberStatus.DENIED;
            }
            
            if ( virtualMember instanceof ROLAPVirtualMember )
            {
                baseMembers = ((ROLAPVirtualMember)virtualMember).getSourceMembers();
            }
            else // (virtualMember) is a shareable ROLAPMember in which case the dimension is shared from each cube
            {
                if ( virtualMember.getDimension().isShareable() )
                {
                    baseMembers = new Pair[mSourceCubes.length];
                    for ( int index=0; index<mSourceCubes.length; index++ )
                    {
                        Pair<IMember, Integer> pair = new Pair<IMember, Integer>(virtualMember, XQEIntegerPool.getInteger(index));
                        baseMembers[index] = pair;
                    }
                }
            }
        }
        
        MemberStatus memberStatus = MemberStatus.NONE;
        
        // Statuses from the source cubes combine with a fixed precedence. VISIBLE_ANCESTOR returns
        // at once, then GRANTED, then SECURED_PADDING_MEMBER, then DENIED. If no pair has a
        // non-null member, the result stays NONE. For example, DENIED from cube A and GRANTED from
        // cube B gives GRANTED.
        for ( Pair<IMember, Integer> baseMemberPair : baseMembers )
        {
            IMember baseMember = baseMemberPair.getFirst();
            if ( baseMember == null )
                continue;       //can be null if we are comparing dimensions
                        
            ICube baseMemberCube = mSourceCubes[baseMemberPair.getSecond()];
            
            boolean matchedBaseMemberCube = false;
            for ( int i=0 ; i<mSourceCubes.length && !matchedBaseMemberCube; i++ )
            {
                if ( baseMemberCube == mSourceCubes[i] )
                {
                    matchedBaseMemberCube = true;
                    MemberStatus tempMemberStatus;
                    if ( mSecurityManagers[i]!=null )
                        tempMemberStatus = mSecurityManagers[i].getMemberStatus( baseMember );
                    else
                        tempMemberStatus = MemberStatus.GRANTED;
                    
                    // A calculated member whose non-calculated ancestor is only a visible ancestor
                    // is still shown as granted. The calculation itself is not secured.
                    if ( tempMemberStatus == MemberStatus.VISIBLE_ANCESTOR )
                    {
                        if (isCalculatedMember) {
                            return MemberStatus.GRANTED;
                        }
                        return MemberStatus.VISIBLE_ANCESTOR;
                    }
                    
                    if ( tempMemberStatus==MemberStatus.GRANTED )
                    {
                        memberStatus = MemberStatus.GRANTED;
                    }
                    else if ( memberStatus!=MemberStatus.GRANTED )
                    {
                        if ( tempMemberStatus==MemberStatus.SECURED_PADDING_MEMBER )
                            memberStatus = MemberStatus.SECURED_PADDING_MEMBER;
                        else if ( memberStatus!=MemberStatus.SECURED_PADDING_MEMBER && tempMemberStatus==MemberStatus.DENIED )
                            memberStatus = MemberStatus.DENIED;
                    }
                }
            }
        }
        return memberStatus;
    }
    

    /**
     * A tuple is allowed if none of its members is in the disallowed set.
     * 
     * @param t
     * @param disallowedMembers
     * @return
     */
    private  boolean isAllowed(ITuple t, HashSet<IMember> disallowedMembers)
    {
        boolean allowed = true;
        int i = 0;
        IMember m;
        while ( allowed && i < t.size() ) {
            m = t.getMember(i);            
            allowed = !disallowedMembers.contains(m);
            i++;
        }
        return allowed;
    }
    
    /**
     * See comments in isAllowed(IMember) regarding calculated members.
     * @param set
     * @return
     */
    private Set applySecurity(ISet set, InterpreterContext interpreterContext)
    {
    	IHierarchy hiers[] = set.getHierarchies();

	    HashSet<IMember> disallowedMembers = new HashSet<IMember>();
	 
    	// members[i] holds the distinct members of the set on hierarchy hiers[i]. A member denied
    	// on any hierarchy removes every tuple that contains it.
    	IMember[][] members = ((Set)set).getMembers(hiers);
    	
	    for (int i=0; i<hiers.length; i++ ) {
            IMember allowed[] = applySecurity(members[i], (IHierarchy) null);
            if ( allowed.length < members[i].length ) {
                IMember notAllowed[] = except(members[i], allowed);
                for ( int k=0; k<notAllowed.length; k++ ) { 
                    disallowedMembers.add(notAllowed[k]);
                }
            }
	    }
	    
	    // When nothing is denied, the original set object is returned unchanged, so callers may
	    // get back their own instance.
	    if ( disallowedMembers.isEmpty() ) {
	        return (Set)set;
	    }
	    
		/*
		 * Validate that the new set is not larger than the maximum cross join
		 * size
		 */
		ResourceMonitor.checkMaxSetSize( set.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize );
	    
	    // Denied tuples are not copied out. The filter marks the surviving tuple positions over
	    // the original tuple list.
	    ITupleListFilter filter = new TupleListFilter(set.size());
	    
	    for ( int i = 0; i < set.size(); i++ )
	    {
	    	Tuple tuple = (Tuple)set.getTuple(i);
    		if ( isAllowed(tuple, disallowedMembers) ) {
    			filter.enable(i);
    		}
    	}
	    
	    ITupleList tl = FilteredTupleList.construct(((Set)set).getTupleList(), filter);
	    
	    return new Set(tl);
    }

    /**
     * Determines the isAllDenied value for the ROLAPVirtualSecurityManager by getting the isAllDenied
     * value for each source cube.
     */
    public boolean calculateIsAllDenied()
    {
        // The virtual cube is all denied only if every source cube with a security manager is all
        // denied. Source cubes without a manager are skipped, so an array with only null managers
        // also yields true.
        boolean tempIsAllDenied = true;
        for ( int i=0; i<mSecurityManagers.length; i++ )
        {
            if ( mSecurityManagers[i]!= null && !mSecurityManagers[i].isAllDenied() )
            {
                tempIsAllDenied = false;  // if one cube is not all denied isAllDenied will be false
                break;
            }
        }
        return tempIsAllDenied;
    }

    @Override
    public boolean isAllDenied()
    {
        return isAllDenied;
    }

    @Override
    public boolean isAllAccess()
    {
        return ( hasNoRestrictions() || isUserSysAdmin() );
    }
    
    /**
     * Security info is cached per combined authorization key, so users with the same keys in every
     * source cube share one entry.
     */
    private ROLAPVirtualSecurityCombinationInfo getOrCreateSecInfo() 
    { 
        String authKey = getAuthorizationKeyForCurrentUser();
        ROLAPVirtualSecurityCombinationInfo secInfo = authKeyToSecurityInfo.get(authKey);
        if (secInfo == null) {
            secInfo = new ROLAPVirtualSecurityCombinationInfo(authKey, this);
            // Two threads can build an entry for the same key at once. putIfAbsent keeps only the
            // first, and the re-read makes every caller return that stored instance rather than
            // its own copy.
            authKeyToSecurityInfo.putIfAbsent(authKey, secInfo);
            //thread that installed secInfo must return secInfo that is installed in map structure
            //therefore this cannot be a simple else condition
            secInfo = authKeyToSecurityInfo.get(authKey);
        }
        return secInfo;
    }

    @Override
    public boolean isUserSysAdmin()
    {
        // Only the first non-null security manager decides whether the user is a system
        // administrator. The others are not consulted.
        for ( int i=0; i<mSecurityManagers.length; i++ )
        {
            if ( mSecurityManagers[i]!= null )
            {
                return mSecurityManagers[i].isUserSysAdmin();
            }
        }
        return false; 
    }

    @Override
    public boolean hasNoRestrictions()
    {
        return hasNoDimensionalSecurityBool;
    }

    @Override
    public ISet[] applySecurity(ISet[] axes, InterpreterContext interpreterContext)
    {
        if ( axes == null )
            return null;
        
        Set[] result = new Set[axes.length];
        for ( int i = 0; i < axes.length; i++ )
        {
            ISet set = axes[i];
            // Short-cut: If we have no restrictions, skip over the apply security code
            if (!isAllAccess()) {
                // The current-member dimensions and hierarchies are copied from the input axis
                // onto the result, because a filtered set is a new Set that does not carry them.
                set = applySecurity(set, interpreterContext);
            }
            ((Set)set).addCurrentMemberDimensions(((Set)axes[i]).getCurrentMemberDimensions());
            ((Set)set).addCurrentMemberHierarchies(((Set)axes[i]).getCurrentMemberHierarchies());
            result[i] = (Set)set;
        }
        return result;
    }

    @Override
    public IMember[] applySecurity( IMember[] virtualMembers, IHierarchy virtualHierarchy )
    {
        // Short-cut 1: if empty, return
        if ( virtualMembers == null || virtualMembers.length == 0 || isAllAccess() ) {
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(virtualMembers);            
            return visibleMembers;   
        }
        
        // Short-cut 2: If no restrictions in this hier, we can still filter the SPs
        if ( virtualHierarchy != null && !hasRestrictions( virtualHierarchy ) ) {
            IMember[] visibleMembers = filterSecurityPaddingMembersFromOriginalArray(virtualMembers);            
            return visibleMembers;   
        }

        ArrayList<IMember> output  = new ArrayList<IMember>();
        for ( IMember member : virtualMembers )
        {
            if ( isAllowed(member) )
                output.add(member);
        }
        // Return allowed members if there are any denied ones
        if ( virtualMembers.length==output.size() )
            return virtualMembers;
        return output.toArray(new IMember[output.size()]);
    }
    
    /**
     * Filter out SPs from membersOriginal if there are any to filter out.
     * If there are none to filter, return the original value (or you can think of it as:
     *   If there are any SPs, we create and fill an array (more expensive to create the List, but fully dynamic).
     *   If none are SPs, it will result in the same array.)
     * @param originalMembers The members from which to filter
     * @return Original members or filtered members
     */
    public IMember[] filterSecurityPaddingMembersFromOriginalArray(IMember[] originalMembers) {
        if (originalMembers == null) {
            return null;
        }
        List<IMember> visibleMembers = new ArrayList<IMember>(originalMembers.length);
        boolean wasModified = false;
        for ( int i=0 ; i<originalMembers.length ; i++ ) {
            IMember member = originalMembers[i];
            // Only IROLAPMember instances can be security padding members. Every other member type
            // is kept.
            if (!(member instanceof IROLAPMember && ((IROLAPMember)member).isSecurityPaddingMember())) {
                visibleMembers.add(member);   
            }
            else {
                wasModified = true;
            }
        }
        // The original array is returned when it held no padding members, so callers must not
        // assume they have a fresh array.
        if (wasModified) {
            return visibleMembers.toArray(new IMember[visibleMembers.size()]);     
        }
        return originalMembers;
    }
    
    
    @Override
    public ISet filterSecureValueMembers(ISet set)
    {
        // Shortcut
        // if the set is empty, or if the user has full access, just return the starting set
        if ( set == null || set.size()==0 || isAllAccess() )
            return set;
        
        
        
        boolean selectionWasModified = false;
        // Only hierarchies that have security padding members for this user need filtering. With
        // none, the set is returned unchanged.
        java.util.Set<IHierarchy> securityPaddingMemberHierarchies = getOrCreateSecInfo().getSecurityPaddingMemberHierarchies();
        if(securityPaddingMemberHierarchies == null || securityPaddingMemberHierarchies.size() == 0) {
            return set;
        }
        
        IHierarchy[] setHierarchies = set.getHierarchies();
        // Each entry is the set of selected members for one hierarchy. Padding members are removed
        // from it in place, and the cross join is then rebuilt from these selections.
        java.util.Set<IMember>[] selections = ((Set) set).selectionsInHierarchies(setHierarchies);
        
        for ( int i = 0; i < setHierarchies.length; i++ ) {
            if ( securityPaddingMemberHierarchies.contains(setHierarchies[i]) ) {
                java.util.Set<IMember> hierarchyMembers = selections[i];
                Iterator<IMember> hierarchyMemberIter = hierarchyMembers.iterator();
                while ( hierarchyMemberIter.hasNext() ) {
                    IMember nextMember = hierarchyMemberIter.next();
                    if (nextMember instanceof IROLAPMember && ((IROLAPMember)nextMember).isSecurityPaddingMember()) {
                        hierarchyMemberIter.remove();
                        selectionWasModified = true;
                    }
                }
                // Removing every member of a hierarchy leaves an empty cross join, so null is
                // returned instead of a set.
                if (hierarchyMembers.isEmpty()) { //nothing left in this hierarchy, so no set remains
                    return null;
                }
            }
        }
        
        if (selectionWasModified) {
            return BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
        }
        return set;
    }

    @Override
    public IMember[] filterSecureValueMembers(IMember[] members)
    {
        if (members == null || members.length == 0 || isAllAccess() ) {
            return members;
        }
        
        ROLAPVirtualSecurityCombinationInfo securityInfo = getOrCreateSecInfo();
        // there is no need to loop through the members of a hierarchy if there are no security padding members for that hierarchy
        if (securityInfo.getSecurityPaddingMemberHierarchies().size() == 0) {
            return members;
        }

        List<IMember> outputMembers = new ArrayList<IMember>(members.length);
        for ( int i=0 ; i<members.length ; i++ ) {
            // The cast assumes every member here is an IROLAPMember. Any other type throws
            // ClassCastException.
            IROLAPMember member = (IROLAPMember)members[i];  //A member coming inside here always comes from an existing hierarchy and not from a calculated level/dimension
            if ( ! member.isSecurityPaddingMember() )
                outputMembers.add(member);
        }
        if ( members.length==outputMembers.size() ) //Return if all allowed members or if nothing is sec padding
            return members;
        return outputMembers.toArray(new IMember[outputMembers.size()]);
    }

    @Override
    public HashMapObjectLong<IMember> calculateMemberCompositions(List<IMember> members)
    {
        HashMapObjectLong<IMember> compositions = new HashMapObjectLong<IMember>();
        // Each member gets a builder. Each source cube adds one position to it, in the order of
        // mSecurityManagers.
        CompositionBuilder[] tmpCompositions = new CompositionBuilder[members.size()];

        for (int i = 0; i < members.size(); i++) {
            tmpCompositions[i] = new CompositionBuilder();
        }

        getLeafMemberCompositions(members, tmpCompositions);

        for (int i = 0; i < members.size(); i++) {
            compositions.put(members.get(i), tmpCompositions[i].getComposition());
        }

        return compositions;
    }

    @Override
    public void getLeafMemberCompositions(List<IMember> members, CompositionBuilder[] compositions)
    {
        if (members.isEmpty()) return;

        List<IROLAPSecurityManager> sourceSecManagers = getSourceSecurityManagers();
        // The per-cube member lists line up by index with sourceSecManagers, and inside each list
        // with members. Index j in any list refers to members.get(j).
        List<List<IMember>> sourceMembersBySecurityManager = getSourceMembersByCube(members);

        //at this point sourceMembersBySecurityManager
        //and sourceSecManagers are in same order
        //so they can be iterated in parallel

        for (int i = 0; i < sourceSecManagers.size(); i++)
        {
            IROLAPSecurityManager sourceSecManager = sourceSecManagers.get(i);

            //cube without security manager has no restrictions, so every member gets its position set
            if (sourceSecManager == null) {

                for (int j = 0; j < members.size(); j++) {
                    compositions[j].setNext(true);
                }

                continue;

            }

            List<IMember> sourceMembers = sourceMembersBySecurityManager.get(i);
            sourceSecManager.getLeafMemberCompositions(sourceMembers, compositions);

        }
    }

    private List<IROLAPSecurityManager> getSourceSecurityManagers() {
        return Arrays.asList(mSecurityManagers);
    }

    private List<IMember> getOrderedSourceMembers(IMember member)
    {
        List<IMember> sourceMembers = new ArrayList<IMember>();

        // A null or padding member gets a null slot for every cube, so the per-cube lists keep
        // their alignment.
        if (member != null && (!(member instanceof IROLAPMember) || !((IROLAPMember) member).isPaddingMember())) {

            if (member instanceof IROLAPVirtualMember)
            {
                IROLAPVirtualMember vm = (IROLAPVirtualMember) member;
                IMember[] orderedSourceMembers = vm.getOrderedSourceMembers();
                sourceMembers.addAll(Arrays.asList(orderedSourceMembers));
            }
            else
            {
                // A member that is neither virtual nor shareable gets an empty list.
                // getSourceMembersByCube then needs a shareable dimension to avoid indexing an
                // empty list.
                if (member.getDimension().isShareable())
                {
                    for (int index = 0; index < mSourceCubes.length; index++)
                    {
                       sourceMembers.add(member);
                    }
                }
            }

        } else {
            for (int i = 0; i < mSecurityManagers.length; i++) {
                sourceMembers.add(null);
            }
        }

        return sourceMembers;
    }

    /**
     * returns list of members split by cube, it is guaranteed to return list in same order as member originally in member list
     */
    private List<List<IMember>> getSourceMembersByCube(List<IMember> members) {

        List<List<IMember>> allSourceMembers = new ArrayList<List<IMember>>();

        for (int i = 0; i < mSourceCubes.length; i++)
        {
            allSourceMembers.add(new ArrayList<IMember>());
        }

        for (IMember member : members)
        {
            List<IMember> sourceMembers = getOrderedSourceMembers(member);

            // An empty source list for a shareable member falls back to repeating the member for
            // every cube. A non-shareable member with an empty list throws
            // IndexOutOfBoundsException on get(i).
            if (sourceMembers.size() == 0 && member.getDimension().isShareable())  {
                for (int i = 0; i < mSourceCubes.length; i++)
                {
                    allSourceMembers.get(i).add(member);
                }
            }
            else {
                for (int i = 0; i < mSourceCubes.length; i++)
                {
                    allSourceMembers.get(i).add(sourceMembers.get(i));
                }
            }
        }

        return allSourceMembers;
    }

    @Override
    public long calculateTupleComposition(Tuple tuple, HashMapObjectLong<IMember> memberCompositions)
    {
        // An empty tuple has no members to combine, so it gets DEFAULT_COMPOSITION, which is -1
        // with all bits set.
        if (tuple.size() == 0) {
            return ROLAPVirtualSecurityManager.DEFAULT_COMPOSITION;
        }

        long tupleComposition = 0;

        IMember[] members = tuple.getMembers();

        // The tuple composition is the bitwise AND of its members' compositions. A bit survives
        // only if every member has it. For example, 0b110 & 0b011 gives 0b010. The loop stops
        // early once the result reaches 0.
        tupleComposition = memberCompositions.get(members[0]);

        for (int i = 1; i < members.length; i++)
        {
            if (tupleComposition == 0) {
                return 0;
            }

            long memberComposition = memberCompositions.get(members[i]);

            tupleComposition = tupleComposition & memberComposition;
        }

        return tupleComposition;
    }

    /**
     * A dimension is allowed if it is allowed in one of its source cubes.
     */
    private boolean isAllowed( Dimension dimension )
    {
        // A shareable dimension is checked only against the first cube in its index list, because
        // the flag ends the loop after one pass. That cube's verdict decides the result.
        if ( dimension.isShareable() )
        {
            // The indexes map this virtual cube's source cubes into mSecurityManagers. The loop
            // bound is mSourceCubes.length, not the length of this index array.
            int[] sourceCubeIndices = ((ShareableROLAPDimension)dimension).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
            boolean matchedBaseDimensionCube = false;
            for ( int i=0 ; i<mSourceCubes.length && !matchedBaseDimensionCube ; i++ )
            {
                if ( mSecurityManagers[sourceCubeIndices[i]] == null )
                {
                    return true;    //No security manager for this cube allows all for the dimension
                }
                
                if ( isAllowed( mSecurityManagers[sourceCubeIndices[i]], dimension ) )
                {
                    return true;    // Allowed in a source cube, so the dimension is visible across the virtual cube
                }
                
                matchedBaseDimensionCube = true;
            }
        }
        else if ( dimension instanceof ROLAPVirtualDimension )
        {
            IDimension[] baseDimensions = ((ROLAPVirtualDimension)dimension).getSourceDimensions();
            int sourceCubeIndex = 0;
            // Source dimensions line up by position with mSourceCubes. A null entry means that
            // cube lacks the dimension, but the index still advances.
            for ( IDimension baseDimension : baseDimensions )
            {
                if ( baseDimension != null )
                {
                    ICube baseDimensionCube = mSourceCubes[sourceCubeIndex];

                    // Get the matching security manager
                    boolean matchedBaseDimensionCube = false;
                    for ( int i=0 ; i<mSourceCubes.length && !matchedBaseDimensionCube; i++ )
                    {
                        if ( baseDimensionCube == mSourceCubes[i] )
                        {
                            
                            if ( mSecurityManagers[i] == null ) {
                                return true;    //No security manager for this cube allows all for the dimension
                            }

                            if ( isAllowed( mSecurityManagers[i], baseDimension ) ) {
                                return true;   
                            }
                                
                            matchedBaseDimensionCube = true;
                        }
                    }
                    
                } 
                sourceCubeIndex++;
            }   // end for(baseDimension : baseDimensions)
        }

        return false;
    }

    /**
     * A hierarchy is allowed only if every secured source cube allows it.
     */
    private boolean isAllowed( Hierarchy hierarchy )
    {

        // A hierarchy is allowed only when every consulted source cube with a security manager
        // allows it. This is a conjunction, unlike dimensions and levels. For a shareable
        // dimension, the loop flag limits this to the first listed cube.
        if ( hierarchy.getDimension().isShareable() )
        {
            int[] sourceCubeIndices = ((ShareableROLAPDimension)hierarchy.getDimension()).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
            boolean matchedBaseHierarchyCube = false;
            for ( int i=0 ; i<sourceCubeIndices.length && !matchedBaseHierarchyCube; i++ )
            {
                if ( mSecurityManagers[sourceCubeIndices[i]] != null )
                {
                    if ( !isAllowed( mSecurityManagers[sourceCubeIndices[i]], hierarchy ) )
                        return false;   //All security managers must agree on allowing the hierarchy to be fully visible
                }
                matchedBaseHierarchyCube = true;
            }
        }
        else if ( hierarchy instanceof ROLAPVirtualHierarchy )
        {
            IHierarchy[] baseHierarchies = ((ROLAPVirtualHierarchy)hierarchy).getSourceHierarchies();
            int sourceCubeIndex = 0;
            for ( IHierarchy baseHierarchy : baseHierarchies )
            {
                if ( baseHierarchy != null )
                {
                    ICube baseHerarchyCube = mSourceCubes[sourceCubeIndex];

                    // Get the matching security manager
                    boolean matchedBaseHierarchyCube = false;
                    for ( int i=0 ; i<mSourceCubes.length && !matchedBaseHierarchyCube; i++ )
                    {
                        if ( baseHerarchyCube == mSourceCubes[i] )
                        {
                            if ( mSecurityManagers[i] != null )
                            {
                                
                                if ( !isAllowed( mSecurityManagers[i], baseHierarchy ) ) {
                                    return false; 
                                }
                            }
                            matchedBaseHierarchyCube = true;
                        }
                    }
                } 
                sourceCubeIndex++;
            }
        }
        return true;

    }

    /**
     * A level is allowed if it is allowed in one of its source cubes.
     */
    private boolean isAllowed( Level level )
    {

        // A level is allowed if any listed source cube has no security manager or allows it.
        if ( level.getHierarchy().getDimension().isShareable() ) {
            int[] sourceCubeIndices = ((ShareableROLAPDimension)level.getHierarchy().getDimension()).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
            for ( int i=0 ; i<sourceCubeIndices.length; i++ ) {
                if ( mSecurityManagers[sourceCubeIndices[i]] == null ) { 
                    return true;
                } 
                if ( isAllowed( mSecurityManagers[sourceCubeIndices[i]], level ) ) {
                    return true;
                }
            }
        } else if ( level instanceof ROLAPVirtualLevel ) {
            ILevel[] baseLevels = ((ROLAPVirtualLevel)level).getSourceLevels();
            int sourceCubeIndex = 0;
            for ( ILevel baseLevel : baseLevels )
            {
                if ( baseLevel != null )
                {
                    ICube baseLevelCube = mSourceCubes[sourceCubeIndex];
                    boolean matchedBaseLevelCube = false;
                    for ( int i=0; i<mSourceCubes.length && !matchedBaseLevelCube; i++ ) {
                        if ( baseLevelCube == mSourceCubes[i] ) {
                            if ( mSecurityManagers[i] == null ) {
                                return true; 
                            }
                            if ( isAllowed( mSecurityManagers[i], baseLevel ) ) {
                                return true;
                            }
                            matchedBaseLevelCube = true;
                        }
                    }
                } 
                sourceCubeIndex++;
            }
        }
        return false;
    }

    @Override
    public Dimension[] applySecurity(Dimension[] dims){

        ArrayList<Dimension> result = new ArrayList<Dimension>();
        for ( int i=0 ; i<dims.length ; i++ ) {
            Dimension dimension = dims[i];
            if ( isAllowed(dimension) ) {
                // If any of the source dimensions is allowed, we can treat the dimension as visible across the virtual cube. 
                result.add(dimension);
            }
        }
        // Return allowed members if there are any denied ones
        if ( dims.length==result.size() )
            return dims;
        return result.toArray(new Dimension[result.size()]);
    }
    

    @Override
    public Hierarchy[] applySecurity(Hierarchy[] hiers)
    {
        ArrayList<Hierarchy> result = new ArrayList<Hierarchy>();
        for ( Hierarchy hier : hiers )
        {
            if ( isAllowed(hier) )
                result.add(hier);
        }
        // Return allowed members if there are any denied ones
        if ( hiers.length==result.size() )
            return hiers;
        return result.toArray(new Hierarchy[result.size()]);
    }
    

    @Override
    public Level[] applySecurity(Level[] levels)
    {
        ArrayList<Level> result = new ArrayList<Level>();
        for ( Level level : levels )
        {
            if ( isAllowed(level) )
                result.add(level);
        }
        // Return allowed members if there are any denied ones
        if ( levels.length==result.size() )
            return levels;
        return result.toArray(new Level[result.size()]);
    }
    
    @Override
    public IMember getDefaultMember(IDimension dim) throws MetadataException
    {
       //get the default hierarchy first
       IHierarchy hier = dim.getDefaultHierarchy();
       return getDefaultMember(hier);
    }


    @Override
    public IMember getDefaultMember(IHierarchy hier) throws MetadataException
    {
        IMember originalDefaultMember = hier.getDefaultMember();
        // The unsecured default member is kept when the user has full access or this hierarchy has
        // no restrictions.
        if ( isAllAccess() || !hasRestrictions( hier ) )
            return originalDefaultMember;
        
        ROLAPVirtualSecurityCombinationInfo secInfo = getOrCreateSecInfo();
        
        IMember defaultMember = secInfo.getDefaultMember(hier);
        // With no secured default member, an error is raised. It names the first all-denied
        // measures hierarchy when every source cube denies everything, and otherwise names this
        // hierarchy.
        if ( defaultMember==null ) 
        {
            if ( isAllDenied() )
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_AllHierarchiesDenied, getAllDeniedHierarchy());
            }
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidDefaultMember, hier.getName());
        }
        return defaultMember;
    }


    @Override
    public boolean hasRestrictions( IHierarchy hierarchy )
    {
        if ( isAllAccess() )    //save the pernickety work below
            return false;
        
        // A hierarchy has restrictions if any source cube's security manager restricts it. A
        // hierarchy that is neither shareable nor virtual has none.
        if ( hierarchy.getDimension().isShareable() )
        {
            int[] sourceCubeIndices = ((ShareableROLAPDimension)hierarchy.getDimension()).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
            for ( int i=0 ; i<sourceCubeIndices.length; i++ )
            {
                if ( mSecurityManagers[sourceCubeIndices[i]] != null )
                {
                    if ( mSecurityManagers[sourceCubeIndices[i]].hasRestrictions( hierarchy ) ) {
                        return true;
                    }
                }
            }
        }
        else if ( hierarchy instanceof ROLAPVirtualHierarchy )
        {
            IHierarchy[] sourceHierarchies = ((ROLAPVirtualHierarchy)hierarchy).getSourceHierarchies();
            int sourceCubeIndex = 0;
            for ( IHierarchy sourceHierarchy : sourceHierarchies )
            {
                if ( sourceHierarchy != null )
                {
                    ICube hierarchyCube = mSourceCubes[sourceCubeIndex];
                    boolean matchedHierarchyCube = false;

                    // Get the matching security manager
                    for ( int i=0 ; i<mSourceCubes.length && !matchedHierarchyCube ; i++ ) { 
                        if ( hierarchyCube == mSourceCubes[i] ) {
                            
                            if ( mSecurityManagers[i] != null ) {
                                if ( mSecurityManagers[i].hasRestrictions( sourceHierarchy ) ) {
                                    return true;
                                }
                            }
                            
                            matchedHierarchyCube = true;
                        }
                    }

                } 
                sourceCubeIndex++;
            }   // end foreach sourceHierarchy
        }
        return false;
    }

    @Override
    public String getAuthorizationKeyForCurrentUser()
    {
        // Key structure = "CubeA:(Cube A Key) CubeB:(Cube B Key)"
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mSecurityManagers.length; i++) {
            
            if (sb.length() != 0) {
                sb.append(' ');
            }
            
            sb.append("Cube").append((char)('A'+i)).append(":(");
            if (mSecurityManagers[i] != null) {
                sb.append(mSecurityManagers[i].getAuthorizationKeyForCurrentUser());
            }
            sb.append(')');
        }        
        return sb.toString();
    }

    @Override
    public boolean isValueSecured(IMember member)
    {
        if ( isAllAccess() )
            return false;

        if (member instanceof IROLAPMember && ((IROLAPMember)member).isSecurityPaddingMember())
            return true;
        return false;
    }

    @Override
    public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext, ITuple tuple)
    {
        if ( isAllAccess() )
            return true;

        // A tuple value is hidden if, on any hierarchy that has padding members, the tuple's
        // member is a security padding member.
        java.util.Set<IHierarchy> securityPaddingMemberHierarchies = getOrCreateSecInfo().getSecurityPaddingMemberHierarchies();
        if(securityPaddingMemberHierarchies.size() == 0) {
            return true;
        }

        for (IHierarchy hierarchy : securityPaddingMemberHierarchies) {
            IMember member = tuple.getMember(hierarchy);
            if (member instanceof IROLAPMember) {
                if (((IROLAPMember)member).isSecurityPaddingMember()) {
                    return false;
                }
            }
        }
        
        return true;
    }

    @Override
    public boolean getMembersRollup(IHierarchy hierarchy)
    {
        if ( isAllAccess() )    //save work below
            return true;
        
        if ( hasRestrictions( hierarchy ) )
        {
            // For shareable dimensions, only the first source cube is consulted, because the flag
            // ends the loop after one pass.
            if ( hierarchy.getDimension().isShareable() )
            {
                boolean matchedHierarchyCube = false;
                for ( int i=0 ; i<mSourceCubes.length && !matchedHierarchyCube ; i++ )
                {
                    if ( mSecurityManagers[i]!=null )
                    {
                        if ( !mSecurityManagers[i].getMembersRollup( hierarchy ) )
                        {
                            return false;
                        }
                    }
                    matchedHierarchyCube = true;
                }
            }
            else if ( hierarchy instanceof ROLAPVirtualHierarchy )
            {
                IHierarchy[] baseHierarchies = ((ROLAPVirtualHierarchy)hierarchy).getSourceHierarchies();
                int sourceCubeIndex = 0;
                for ( IHierarchy baseHierarchy : baseHierarchies )
                {
                    if ( baseHierarchy != null )
                    {
                        ICube baseHerarchyCube = mSourceCubes[sourceCubeIndex];

                        boolean matchedBaseHierarchyCube = false;
                        for ( int i=0 ; i<mSourceCubes.length && !matchedBaseHierarchyCube ; i++ )
                        {
                            if ( baseHerarchyCube == mSourceCubes[i] )
                            {
                                if ( mSecurityManagers[i] != null )
                                {
                                    if ( !mSecurityManagers[i].getMembersRollup( baseHierarchy ) )
                                    {
                                        return false;
                                    }
                                }
                                matchedBaseHierarchyCube = true;
                            }
                        }
                    } 
                    sourceCubeIndex++;
                }
            }
            return true;
        }
        
        return true;
    }

    @Override
    public boolean getCheckTupleValueVisbility()
    {
        if ( isAllAccess() )
            return false;
        
        return ( getOrCreateSecInfo().getSecurityPaddingMemberHierarchies().size() > 0 );
    }

    @Override
    public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy, IMember member)
    {
        if ( isAllAccess() )
            return null;

        return getOrCreateSecInfo().getSecurityPaddingMembers(hierarchy, member);
    }

    @Override
    public boolean hasSecurityPaddingMembers(ILevel level)
    {
        if ( isAllAccess() )
            return false;
        
        return getOrCreateSecInfo().hasSecurityPaddingMembers(level);
    }

    @Override
    public boolean hasTupleSecurity()
    {
        if ( isAllAccess() )
            return false;

        // Padding members alone show that tuple security is needed. Otherwise any source manager
        // that checks tuple visibility turns it on. Source cubes without a manager are skipped.
        if ( getOrCreateSecInfo().getSecurityPaddingMemberHierarchies().size() > 0 )
            return true;          //security padding members exist somewhere (so skip the looping through security managers)
        
        for ( IROLAPSecurityManager security : mSecurityManagers )
        {
            if ( security != null && security.getCheckTupleValueVisbility() )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * <p>If the member is a ROLAP virtual calculated member, return it; if it is a
     * calculated member backed by an original calculated member, return that one;
     * otherwise return null.</p>
     * 
     * @see ROLAPVirtualCalculatedMember
     * @see CalculatedMember
     * 
     * @param member
     * @return
     */
    private IMember getRolapCalculatedMember(IMember member) 
    {
        // This returns the member only for ROLAP virtual calculated members, and the original
        // calculated member for backed ones. Anything else gives null, which callers treat as
        // granted.
        if (!member.isCalculatedMember()) {
            return null;
        }
        if (member instanceof ROLAPVirtualCalculatedMember) {
            return member;
        }
        if (!(member instanceof CalculatedMember)) {
            return null;
        }
        IMember originalCalcMember;
        originalCalcMember = ((CalculatedMember)member).getOriginalCalculatedMember();
        if (originalCalcMember == null) {
            return null;
        }
        return originalCalcMember;
    }

    @Override
    public ROLAPUserSecurityContext createUserSecurityContext() {
       
        ROLAPContext rolapContext = ROLAPContext.get();
        
        // Internal engine use runs as system administrator and skips all user security.
        if( rolapContext.isInternalUse() ){
            return ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_SYSADMIN;
        }
      
        /*
        * Fast path for sysadmin
        */
        if ( isUserSysAdmin() )
        {
            return ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_SYSADMIN;
        }
        
        /*
         * Fast path when the user has no restrictions on any hierarchy in any source cube...
         */
        if ( hasNoRestrictions() )
            return ROLAPUserSecurityContext.USER_SECURITY_CONTEXT_ALLACCESS;
        
        ROLAPUserSecurityContext userSecurityContext = new ROLAPUserSecurityContext(
                this, getAuthorizationKeyForCurrentUser());
        
        /*
         * Now that we know we need to apply security, prime the cache
         */
        getOrCreateSecInfo();
        
        return userSecurityContext;
    }

	
	@Override
	public boolean hasSecurityPaddingMembers(IHierarchy hierarchy) {
		if ( isAllAccess() )
            return false;
        
        return getOrCreateSecInfo().hasSecurityPaddingMembers(hierarchy);
	}

	public IHierarchy getAllDeniedHierarchy () {
		
		IHierarchy allDeniedHierarchy = null;
		for (int i = 0; i < mSecurityManagers.length; i ++ ) {
			if ( mSecurityManagers[i] != null &&
			     mSecurityManagers[i].isAllDenied() ) {
				
				// The measures hierarchy of the first all-denied source cube identifies the denial
				// in the error message.
				allDeniedHierarchy = mSourceCubes[i].getMeasuresHierarchy();
				break;
			}
		}
		return allDeniedHierarchy;
	}

	public boolean isAllowed(IProperty virtualProperty) {
		if ( virtualProperty instanceof NullMember )
            return true;
        
        if ( virtualProperty == null )
            return false;
        
        List<IProperty> baseProperties = null;
        
        // Virtual properties list one source property per source cube. A shareable property
        // repeats itself once per listed cube index. Any other kind leaves baseProperties null,
        // and the loop below then fails.
        if ( virtualProperty instanceof ROLAPVirtualProperty )
        {
        	baseProperties = ((ROLAPVirtualProperty)virtualProperty).getAllSourceProperties();
        }
        else // (virtualProperty) is a shareable ROLAPMember in which case the dimension is shared from each cube
        {
            if ( virtualProperty.getDimension().isShareable() )
            {
            	baseProperties = new ArrayList<IProperty>();
                int[] sourceCubeIndices = ((ShareableROLAPDimension)virtualProperty.getDimension()).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
                for ( int index=0; index<sourceCubeIndices.length; index++ )
                {
                	baseProperties.add(virtualProperty);
                }
            }
        }
        
        boolean result = false;
        int sourceCubeIndex = 0;
        for ( IProperty baseProperty : baseProperties )
        {
        	ICube baseMemberCube = null;
        	if ( virtualProperty instanceof ROLAPVirtualProperty )
            {
        		// The cube at the same position as this property is mapped back to the instance
        		// held in mSourceCubes, so the identity comparison below can find its security
        		// manager.
        		baseMemberCube = getSourceCube(((ROLAPVirtualProperty)virtualProperty).getAllSourceCubes().get(sourceCubeIndex));
            }
            else 
            {
                if ( virtualProperty.getDimension().isShareable() )
                {
              		int[] sourceCubeIndices = ((ShareableROLAPDimension)baseProperty.getDimension()).getVirtualCubeSourceCubeIndexes(virtualCube.getName());
            		baseMemberCube = mSourceCubes[sourceCubeIndices[sourceCubeIndex]];
                }
            }
        	
        	if ( baseProperty != null )
        	{
        		boolean matchedBasePropertyCube = false;
        		for ( int i=0 ; i<mSourceCubes.length && !matchedBasePropertyCube; i++ )
        		{
        			if ( baseMemberCube == mSourceCubes[i] )
        			{
        				if ( mSecurityManagers[i]==null )
        					return true;
                            
        				if ( isAllowed( mSecurityManagers[i], baseProperty) ){                        
                              // Since this is a disjunction, if one the mapped member is allowed we return true
        					return true;
        				}

                          // Don't need to loop anymore
        				matchedBasePropertyCube = true;
        			}
        		}
        	}
        	sourceCubeIndex++;
        }
        return result;
	}

	/**
	 * The match is by object identity. A cube that is not one of this manager's source cubes is an
	 * internal error.
	 */
	private ROLAPCube getSourceCube(IROLAPCube rolapCube) {
    	
    	for (ROLAPCube cube : mSourceCubes) { 
    		if (cube == rolapCube) {
    			return cube;
    		}
    	}
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot find source cube with name: " + rolapCube.getName());
    }

    @Override
	public List<IProperty> applySecurity(List<IProperty> properties) {
		// Short-cut: if empty or full access, return
        if ( properties == null || properties.size() == 0 || isAllAccess() ) {
        	return properties;   
        }
        
        List<IProperty> output  = new ArrayList<IProperty>();
        for ( IProperty property : properties)
        {
            if ( isAllowed(property) )
                output.add(property);
        }
        // Return allowed properties if there are any denied ones
        if ( properties.size()==output.size() )
            return properties;
        return output;
	}

	@Override
	public boolean isDimensionSecured(IDimension dimension) {
		
		boolean isDimSecured = false;
    	// A dimension counts as secured only if every source cube holding it secures it. One cube
    	// with no manager, or one not securing it, makes the whole dimension unsecured.
    	if ( dimension.isShareable() ) {
    		for (int i = 0; i < mSourceCubes.length; i ++) {
    			if ( mSourceCubes[i] != null ) {
    				ROLAPCube cube = mSourceCubes[i];
    				SecurityManagerInterface secManager = cube.getSecurityManager();
    				if ( secManager == null) {
    					return false;
    				}
    				if ( !secManager.isDimensionSecured(dimension)) {
    					return false;
    				}
    				isDimSecured = true;
    			}
    		}
    	} else if (dimension instanceof ROLAPVirtualDimension ) {
    		IDimension[] baseDimensions = ((ROLAPVirtualDimension)dimension).getSourceDimensions();
    		for (int i = 0; i < baseDimensions.length; i ++) {
    			if ( baseDimensions[i] != null ) {
    				ROLAPCube cube = mSourceCubes[i];
    				SecurityManagerInterface secManager = cube.getSecurityManager();
    				if ( secManager == null) {
    					return false;
    				}
    				if ( !secManager.isDimensionSecured(baseDimensions[i])) {
    					return false;
    				}
    				isDimSecured = true;
    			}
    		}
    	}
		return isDimSecured;
	}

    @Override
    public boolean isAttributeSecured(String property, IHierarchy hierarchy) {

        return false;
    }


}
