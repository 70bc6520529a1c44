package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCalculatedMeasure;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCalculatedMeasureRef;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCalculatedMember;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCubeFacts;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.security.SecManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the Hierarchy described in the Cubing Services spec.
 * 
 * Hierarchy performs XQE-required functionality (Operations) and provides 
 * CS methods shared by Cubing Services API, note each method has prefix cs
 * 
 */
public class CSHierarchy extends Hierarchy implements IServerHierarchy 
{
	CSMetaHierarchy csHierarchy ;  
	int [] mLevelNameColIdx = null; 
	int [][] mLevelKeyColIdx = null;
	CSMetaLevel recursiveMemberMetaLevel = null;
	CSMetaLevel recursiveParentMetaLevel = null;
	
	private CubeException ex = null;

	/**
	 * A Hierarchy's constructor accepts a dimension to initialise the tree of Level objects.
	 *
	 * @param name                  the name of the Hierarchy
	 * @param d                     the dimension object
	 * @param hier                  the explicit hierarchy, or null for the measures hierarchy
	 */
	public CSHierarchy(String name, Dimension d, CSMetaHierarchy hier) {
		super(name, d);
		Debug.println("Initialising Hierarchy "+name);
		if( hier != null ){
			csHierarchy = hier;
			initialiseHierarchies();
			this.description = hier.getName();
		} else {
			//TODO should probably remove this level code, replace with single measure level member...
			new CSLevel("Values", this);
		}
	}

	/**
	 * populate the CS level objects.
	 */
	private void initialiseHierarchies() {
		CSBaseCube csBaseCube = (CSBaseCube)getDimension().getCube();
		//First create the All member (if appropriate).
		if( csHierarchy == null )
			return;
		CSMetaLevel[] csMetaLevels = csHierarchy.getLevels();
		int levelCount = csMetaLevels.length;
		// The All level is created before any other level so that it becomes level 0.
		// getCSAllMember relies on that position.
		if (csHierarchy.hasAllLevel()) {
			String name = csHierarchy.getAllMemberName();
			new CSAllLevel("(All)", this, name);
		}
		
		// A recursive hierarchy gets no CSLevel objects from its meta levels. Exactly two meta
		// levels are expected: index 0 is the parent level and index 1 the member level. The
		// assert only runs when assertions are enabled.
		if (isRecursive()) {			
			// assumed order is Parent (source ID) then child (Target ID) OK??
			assert(csMetaLevels.length == 2 );			
			recursiveMemberMetaLevel = csMetaLevels[1];
			recursiveParentMetaLevel = csMetaLevels[0];
		} else {
			for (int i = 0; i < levelCount; i++) {
				CSMetaLevel csMetaLevel = csMetaLevels[i];
				String levelName = csMetaLevel.getName();
				if (ServerInfo.useBusinessName(csBaseCube.getName())) {
					levelName = csMetaLevel.getBusinessName();
				}
				//A duplicated level name is recorded as an error, see getInitLevelError()
				if(getLevel(levelName) == null)
						new CSLevel(levelName, this, csMetaLevels[i]); 
				else
					ex = new CubeException.DuplicateLevelNameException(levelName);
			}
		}
	}
	public CubeException getInitLevelError() {
		return ex;
	}

	/**
	 * A function to return the first level members from the tree of level member objects
	 */
	public OrderedMap fetchFirstLevelMembers() throws MetadataException, ProviderException 
	{
		//Retrieve members for first level. returns map. 
		return ((CSLevel)getLevel(0)).fetchMembers();
	}
	
	/**
	 * populates the tree of member objects.
	 *
	 * @throws MetadataException if an error occurs.
	 */
	protected void Members() throws MetadataException, ProviderException
	{
		// Fetch members for every level in the hierarchy
		int numLevels = getLevelCount();
		// Levels are loaded in index order, from the top of the hierarchy down.
		for (int levelIdx = 0; levelIdx < numLevels; levelIdx++)
		{
			ILevel level = getLevel(levelIdx);
			level.getMembers();
		}
	}

	protected void setDefaultMember() throws CubeException {
		String defaultMemberToLookUp = null;
		CSBaseCube csBaseCube = null; 
		try {
			// Any failure to reach the cube is wrapped, so callers only see CubeException.
			csBaseCube = (CSBaseCube)getCSDimension().getCSCube();
		} catch (Exception e) {
			throw new CubeException.UnexpectedException(e);
		}
		IMember defaultMemberToSet = null;
		if(csHierarchy == null){
			//implicit or measures hierarchy. So use default measure from model cube...
			CSMetaCube mc = csBaseCube.getModelCube();
			defaultMemberToLookUp = mc.getDefaultMeasureName();
		} else {
			// explicit hierarchy
			defaultMemberToLookUp = csHierarchy.getDefaultMemberName();
		}
		// A null default name leaves the default member unset. A name that does not resolve is
		// logged and then thrown.
		if( defaultMemberToLookUp != null ){
			// We look up member in the cube.
			defaultMemberToSet = (IMember)csBaseCube.lookupMember(defaultMemberToLookUp);	
			if( defaultMemberToSet == null ){
				Common.getLog().print(90243, csBaseCube.getName(), defaultMemberToLookUp);
				throw new CubeException.DefaultMemberException(defaultMemberToLookUp);
			}
			setDefaultMember(defaultMemberToSet);
		} 
	}

	
	/**
	 * A function to create a calculated member in the hierarchy
	 * Note: this can be called by QE code to create both session and globally scoped CalculatedMembers
	 * CSCalculatedMember.getUniqueName() method assumes this also creates uniqueName for global members 
	 * as "[Dim].[Hier].[Mem1].[Mem2].[CalcMem].[Calc]" but if parent is measure root member then 
	 * "[Dim].[CalcMem].[Calc]"
	 */
	public CalculatedMember createCalculatedMember(String name, String parent, String expression, int solveOrder) throws CubeException 
	{
		CSBaseCube csBaseCube =null; 
		CSCalculatedMember calcMem = null;
		try {
			csBaseCube = (CSBaseCube)getCSDimension().getCSCube();
		} catch (Exception e) {
			throw new CubeException.UnexpectedException(e);
		}
		//Get parent member
		IMember parentMember = null;
		ILevel newCalculatedMemLevel = null;
		IServerHierarchy hier = null;

		//try looking up by hierarchy name first (calc mem is child of a Root Member)... may fail.
		try {
			hier = csBaseCube.lookupHierarchy(parent);
		}catch (Exception e) {
			// not a hierarchy name, fall back to member lookup
		}
		// A parent that names a hierarchy leaves parentMember null. Otherwise the parent must
		// resolve to a member. A lookup exception is treated the same as a null result.
		if( hier == null ){
			try 
			{
				//Looks up parent member by unique name (as a string). This is
				//a non-localised (therefore unique) key.
				try{
				parentMember = (IMember)csBaseCube.lookupMember(parent);
				}catch (Exception e) 
				{
					// handled by the null check below
				}
				if( parentMember == null )
					throw new CubeException.InvalidCalculatedMemberParent(parent);
				//Must find next level down other wise we can't create a CubeMember object with correct level.
				newCalculatedMemLevel = parentMember.getLevel().getNextLevel();
				if( newCalculatedMemLevel == null )
					throw new CubeException.InvalidCalculatedMemberParent(parentMember.getUniqueName());
			} 
			catch (MetadataException mde) 
			{
				throw new CubeException.InvalidCalculatedMemberParent(parent);
			}
		} else {
			// A calculation under a hierarchy root goes on level 0 and has no parent member.
			newCalculatedMemLevel = (ILevel)hier.getCSLevel(0);
		}
		//we retrieve the fields to pass into calculated member base class
		try 
		{
			UniqueNameParser nameParser = new UniqueNameParser();
			// Parsing either replaces this empty array or throws, so the empty default never
			// reaches the constructor.
			String[] pCalcFields = new String[0]; //default to zero size array.
			try {
				pCalcFields = nameParser.parse(parent);
			} catch (UniqueNameParserException e) {
				throw new CubeException.InvalidCalculatedMemberParent(parent);
			}
			calcMem = new CSCalculatedMember(name, newCalculatedMemLevel, expression, pCalcFields);

			//QE class will try to resolve the parent from this member object.
			calcMem.setParentMember(parentMember);
			
			//to enable getProperty("DefinitionUniqueName") to work
			//This should be "[Dim].[Hie].[OptionalAncestor.. ].[CalcName]";
			StringBuffer calcMemUniqueName = new StringBuffer();
			// This is built from the parent string exactly as passed. For example, parent
			// "[Geo].[Geo].[Europe]" and name "Share" give "[Geo].[Geo].[Europe].[Share]". The
			// unique name below uses the resolved member's own unique name instead.
			calcMemUniqueName.append(parent).append(".[").append(name).append("]");
			calcMem.setProperty("DefinitionUniqueName", calcMemUniqueName.toString());
			//Unique name is built from the parent member, or from the hierarchy if there is no parent member.
			if( parentMember != null )
				calcMem.setUniqueName(parentMember.getUniqueName()+".[" + name + "]");
			else
				calcMem.setUniqueName(hier.getUniqueName()+".[" + name + "]");

			calcMem.setSolveOrder(solveOrder);
			calcMem.setType(MemberTypeEnum.GLOBAL_CALCULATION);
			// The id comes from the session counter even though the type is GLOBAL_CALCULATION.
			calcMem.setMemberId(csBaseCube.getNextSessionCalculatedMemberID());
			
			// The member is registered with the cube only after all its properties are set.
			csBaseCube.addCalculatedMember(calcMem);
			
		} catch (MetadataException me) {throw new RuntimeException("Error creating "+name+" Calculated Member.", me);}
		
		return calcMem; //will be CalculatedMember object
	}
	
	/**
	 * Creates a calculated member defined by the model, either a calculated
	 * measure or a calculated member of an explicit hierarchy.
	 */
	public void addModelDefinedCalculation(CSMetaObject cdesCalcObj)throws CubeException{
		String name = null;
		String parent = null;
		String expression = null;
		int solveOrder = 0;
		
	    if (cdesCalcObj instanceof CSMetaCalculatedMeasure) {
	    	CSMetaCalculatedMeasure meas = (CSMetaCalculatedMeasure)cdesCalcObj;
	    	name = meas.getName();
            CSBaseCube csBaseCube = (CSBaseCube)getDimension().getCube();
	    	parent = meas.getParentUniqueName();
	    	expression = meas.getMDXExpression();
	    	solveOrder = meas.getSolveOrder();
	    } else if (cdesCalcObj instanceof CSMetaCalculatedMember) {
	    	CSMetaCalculatedMember meas = (CSMetaCalculatedMember)cdesCalcObj;
	    	name = meas.getName();
	    	parent = meas.getParentUniqueName();
	    	expression = meas.getMDXExpression();
	    	solveOrder = meas.getSolveOrder();
	    }
	    // Objects of any other type, and those missing a name or an expression, are skipped
	    // without error.
	    if (name != null && expression != null)
	    	createCalculatedMember(name, parent, expression,solveOrder);
	}
		
	/**
	 * Initialise all calculations for this hierarchy enforced by the model.
	 *  
	 */
	public void initialiseCalculations() throws CubeException {

		/*
		 * We must look through the meta model to create any calculations
		 * that the model already knows about. A null meta hierarchy means
		 * we are dealing with the measures hierarchy.
		 */
		if (csHierarchy == null) {
			CSBaseCube csBaseCube = (CSBaseCube)getDimension().getCube();
			CSMetaCube mc = csBaseCube.getModelCube();
			// TODO: Need Unions and list of lists support
			CSMetaCubeFacts mcf = (CSMetaCubeFacts) mc.getFirstChildByType(CSMetaCubeFacts.class);
			// Only children of the first facts object are scanned. Measure references are resolved
			// against the cube's measure parent.
			int ct = mcf.getChildCount();
			for (int i = 0; i < ct; i++) {
				CSMetaObject cso = mcf.getChild(i);
				if (cso instanceof CSMetaCalculatedMeasureRef) {
					CSMetaCalculatedMeasureRef calcMeasRef = (CSMetaCalculatedMeasureRef) cso;
					CSMetaObject measParent = mc.getMeasureParent();
					CSMetaCalculatedMeasure meas = (CSMetaCalculatedMeasure)calcMeasRef.getMeasure(measParent);
					addModelDefinedCalculation(meas);
				} else if (cso instanceof CSMetaCalculatedMeasure) {
					addModelDefinedCalculation(cso);
				}
			}
		} else {
			int ct = csHierarchy.getChildCount();
			for (int i = 0; i < ct; i++) {
				CSMetaObject cso = csHierarchy.getChild(i); 
				if (cso instanceof CSMetaCalculatedMember) {
					addModelDefinedCalculation(cso);
				}
			}
		}
	}

	/**
	 * Tells whether the hierarchy is ragged (has dangling leaves), taking the
	 * security restrictions of the session user into account.
	 */
	public boolean isRagged() {
		return isRagged(true);
	}

	//Can use this internal method to avoid looking up user specific property if you don't
	//care about security effects
	private boolean isRagged(boolean applyUserSpecific) {
		if (applyUserSpecific) {
			// The session-aware path maps type 2 to ragged, so security restrictions can change
			// the answer.
			int hierType = this.getCSHierarchyType();
			return (hierType == 2); 
		} else {
			// The model-only path ignores security. A hierarchy without a meta hierarchy is never
			// ragged.
			if( csHierarchy == null )
				return false;
			return (csHierarchy.isRaggedType());
		}
	}

	/**
	 * Unbalanced refers to the case where the depth of the hierarchy varies.
	 * This is to be differentiated with raggedness, which is caused by
	 * dangling leaves. Takes the security restrictions of the session user
	 * into account.
	 */
	public boolean isUnbalanced() {
		return isUnbalanced(true);
	}

	private boolean isUnbalanced(boolean applyUserSpecific) 
	{
		if (applyUserSpecific) {
			// Type 4 also results from security restrictions, not only from the model.
			int hierType = this.getCSHierarchyType();
			return (hierType == 4);
		} else {
			if( csHierarchy == null )
				return false;
			return (csHierarchy.isUnbalancedType());
		}
	}

	public boolean isRecursive() {
		if( csHierarchy == null ) 
			return false;
		return csHierarchy.isRecursive();
	}

	public boolean isDataMemberHidden() {
		// if this is a measures hierarchy ?? apply logic in caller
		// then can just apply to the measures hier itself.
		return (csHierarchy.isDataMemberHidden());
	}

	/**
	 * This method tests if the hierarchy belongs to the cube measures.
	 * We utilise a String test on dimension name.
	 */
	public boolean isMeasure(){
		// This is an exact, case-sensitive comparison with the dimension name.
		return getDimension().getName().equals("Measures");
	}
	
	public CSMetaLevel getRecusiveMemberMetaLevel() {
		return recursiveMemberMetaLevel;
	}

	public CSMetaLevel getRecusiveParentMetaLevel() {
		return recursiveParentMetaLevel;
	}

	/**
	 * Retrieves the 'All' member in this hierarchy ,null is none.
	 * If it fails security test for specified user a null is
	 * returned.
	 */
	public IServerMember getCSAllMember(){
		//test if there is an All Level 
		Level l = (Level)getLevel(0);
		// Only level 0 is checked, so a hierarchy without an All level returns null. Member 0 of
		// the All level is taken as the All member.
		if( !l.isAllLevel() )
			return null;
		IMember allMember = l.getMember(0);
		String userId = getCSDimension().getCSCube().getSessionUserName();
		CSDimension dim = (CSDimension)getCSDimension();
		CSBaseCube cube = (CSBaseCube)dim.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
		if (userId != null && securityManager != null  )
		{
			IMember[] theMember = new IMember[1];
			theMember[0] = allMember;
			theMember =  securityManager.applySecurity(theMember, userId);
			// An empty array back from security means the user may not see the All member, so null
			// is returned.
			if( theMember.length == 0 )
				allMember = null;
		}
		return  (IServerMember)allMember;
	}

	/**
	 * convenience method
	 * Note this method does not calculate cardinality
	 * @param includeSessionScoped   whether to include session scoped calculations
	 * @return	Collection	Return ordered list of CSMember
	 * @throws Exception
	 */
	public ArrayList getCSCalculatedMembers(boolean includeSessionScoped) throws Exception {
        return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
	}

	public long getCSCardinality() 
	{
		long cardinality = 0;
		int numLevels = getLevelCount();
		for (int levelIdx = 0; levelIdx < numLevels; levelIdx++)
		{
			CSLevel level = (CSLevel)getLevel(levelIdx);
			// The result is the plain sum over all levels. For example, levels of 1, 5 and 40
			// members give 46.
			cardinality += level.getCSCardinality();
		}
		return cardinality;
	}


	/**
	 * Retrieves the default root member in this hierarchy,
	 * for this particular session, applying security for
	 * the session user if there is one.
	 */
	public IServerMember getDefaultCSMember() {
		IMember defMember = null;
		String userId = getCSDimension().getCSCube().getSessionUserName();
		if( userId != null ){
			// With a session user, the default is resolved through security. Without one, the
			// unsecured default is returned.
			defMember = getDefaultMemberWithSecurity(Common.getCubics(), userId);
		} else {
			defMember = getDefaultMember();
		}
		return (IServerMember)defMember;
	}


	/**
	 * Get the deployment type (a constant) of this hierarchy //TODO: split
	 * infrastructure from semantics.
	 * 
	 * @return  the deployment type
	 */
	public int getCSDeploymentType() {
		// The value depends only on the recursive flag: 32 when recursive, 16 otherwise.
		if (isRecursive())
			return 32;
		return 16;
	}

	/**
	 * get the position in dimensions.
	 *
	 * @return  its position
	 */
	public int getDimNumber() 
	{
		return getDimension().getIndex();
	}

	/*
	 * Begin Cubing Services methods.
	 */
	public IServerDimension getCSDimension(){
		return (IServerDimension)getDimension();
	}
	
	public int getCSDimensionType() {
		return getCSDimension().getCSType();
	}

	public int getCSHierarchyType() {
		String userId = getCSDimension().getCSCube().getSessionUserName();
		CSDimension dim = (CSDimension)getCSDimension();
		CSBaseCube cube = (CSBaseCube)dim.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
		// Security is checked first, so a user with restrictions and no all-allowed policy always
		// sees 4, whatever the model type is.
		if (userId != null && securityManager != null  )
		{
			// security restrictions without an all-allowed policy make the hierarchy unbalanced
			SecManager sm = (SecManager)securityManager;
			if (sm.hasRestrictions(this, userId) && !sm.hasAllAllowedPolicy(this, userId))
				return 4;
		}
		// Unbalanced is tested before ragged, so a hierarchy that is both reports 4, not 2.
		if (isUnbalanced(false))
			return 4;

		if (isRagged(false))
			return 2;

		return 1;
	}

	public IServerLevel getCSLevel(int idx) {
		return (IServerLevel)getLevel(idx);
	}
	
	public CSLevel getCSLevel(ICacheKey ck){
		Level [] levs = getLevels().toArray(new Level[0]);
		Level lev;
		for( int j = 0; j < levs.length; j++)
		{
			lev = levs[j];
			if( lev instanceof CSLevel )
			{
				// Only CSLevel instances are compared. The first level with an equal cache key
				// wins, and null is returned when none matches.
				if( ((CSLevel)lev).getCacheKey().equals(ck) )
					return (CSLevel)lev;
			}
		}
		return null;
	}
	
	
	//TODO: What about Calculations?
	public IServerLevel [] getCSLevels(){
		Level[] levels = getLevels().toArray(new Level[0]);
		String userId = getCSDimension().getCSCube().getSessionUserName();
		CSDimension dim = (CSDimension)getCSDimension();
		CSBaseCube cube = (CSBaseCube)dim.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
		if (userId != null && securityManager != null  )
		{
			// Security may remove levels, so the result can be shorter than getLevelCount().
			levels =  securityManager.applySecurity(levels, userId);
		}
		//the cast is for normal users to get a view on levels.
		IServerLevel[] serverLevels = new IServerLevel[levels.length];
		for (int i=0; i<levels.length; i++){
			serverLevels[i] = (IServerLevel)levels[i];
		}
		return serverLevels;
	}
	
	/*
	 * Collects into parentMemberList the first real, visible descendants of
	 * the given member, skipping filler and restricted members.
	 */
	private void getCSRootMembersRecursive(IMemberCubics member,
			List parentMemberList, boolean applyUserSpecific, String userId, SecurityManagerInterface securityManager) throws Exception
	{
		List children = member.getChildren(true);
		Iterator itr = children.iterator();
		IMemberCubics child;
		while (itr.hasNext())
		{
			child = (IMemberCubics)itr.next();
			
			/*
			Begin test for ragged hierarchies
			*/
			if (child.isFillerMember() || isRestricted(child, applyUserSpecific, userId, securityManager) ){
				// recurse further down cause this one not counted
				// actually this is very dodgy cause I could either be filler or just restricted and now
				// processing children with no logic for states.
				this.getCSRootMembersRecursive(child, parentMemberList, applyUserSpecific, userId, securityManager);
			} else {
				// count current because is real
				parentMemberList.add(child);
			}
		}
		//calculated members are not affected by ragged hierarchies which leads to the logic change
		children = ((IServerMember)member).getCSCalculatedMembers(true);
		itr = children.iterator();
		while (itr.hasNext())
		{
			child = (IMemberCubics)itr.next();
			if (!isRestricted(child, applyUserSpecific, userId, securityManager))
			{
				parentMemberList.add(child);
			}
		}
	}
	
	private boolean isRestricted(IMemberCubics member,  boolean applyUserSpecific, String userId, SecurityManagerInterface securityManager){
		// With no user, no security manager, or applyUserSpecific false, nothing is ever treated
		// as restricted.
		if (applyUserSpecific && userId != null && securityManager != null )
		{
			IMember[] theMember = new IMember[1];
			theMember[0] = member;
			theMember =  securityManager.applySecurity(theMember, userId);
			if( theMember.length == 0 ){
				// current did not survive security so is dropped
				// we can jump to recursion...
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Get root members from level 0
	 * NOTE NOT GUARANTEED TO USE OUR OWN ORDERING in corner cases -
	 * We do however try and preserve the order determined by caller.
	 */
	public IServerMember[] getCSRootMembers(boolean applyUserSpecific) throws Exception {
		// TODO: Cache these members. Members on All level require special handling
		String userId = getCSDimension().getCSCube().getSessionUserName();
		CSDimension dim = (CSDimension)getCSDimension();
		CSBaseCube cube = (CSBaseCube)dim.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
		ILevel level0 = getLevel(0);
		ArrayList rootMemberList = new ArrayList();
		List pMemberList = ((Level)level0).getMembers(true);				
		Iterator itr = pMemberList.iterator();
		IMemberCubics parentMember;
		while(itr.hasNext()){
			parentMember = (IMemberCubics)itr.next();
			// except we have concept of filler member
			if( parentMember.isFillerMember() || isRestricted(parentMember, applyUserSpecific, userId, securityManager)){
				// current is a filler or did not survive security so is dropped
				// we can jump to recursion...
				this.getCSRootMembersRecursive(parentMember, rootMemberList, applyUserSpecific, userId, securityManager);
			} else {
				// count current because is real
				rootMemberList.add(parentMember);
			}	
		}
		// Level 0 calculated members are appended after all regular roots. They are filtered by
		// security only and never by the filler test.
		List pLevelCalcs = ((CSLevel)level0).getCSCalculatedMembers(true);
		itr = pLevelCalcs.iterator();
		IMemberCubics mem;
		while (itr.hasNext())
		{
			mem = (IMemberCubics)itr.next();
			if(!isRestricted(mem, applyUserSpecific, userId, securityManager))
			{
				rootMemberList.add(mem);
			}
		}
		return (IServerMember[])rootMemberList.toArray(new IServerMember[rootMemberList.size()]);
	}
	

	/*
	 * END Cubing Services Methods.
	 */
	public int getCSValueType() {
		// FIXME: This must be set.
		return 0;
	}
	
	public CSMetaHierarchy getMetaHierarchy(){
		return csHierarchy;
	}

}
