/*
 * Adapts a wrapped IHierarchy to the provider Hierarchy model by lazily copying its properties,
 * wrapping its levels through the owning CubeWrapper, and resolving the root and default members.
 * initialiseProperties copies the fields and then calls initDefaultMember, which in turn builds
 * the root member and wraps the children. Both synchronized initialisers are guarded by flags so
 * their work runs once, and initialiseChildren recomputes initialised from both flags. Member
 * unique names containing "->" are parsed as expressions in a freshly built planning environment
 * before the last name part is taken. Balance and raggedness are reported as fixed values, and a
 * nag is added to the current execution environment when the wrapped hierarchy says otherwise.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.macro.MXNodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;

public class HierarchyWrapper extends Hierarchy {

	/**
	 * Marks member unique names that must be parsed as expressions before they can be split into
	 * name parts.
	 */
	private static final String V5_MEMBER_SEPARATOR = "->";	
	private IHierarchy hierarchy;
		
	public HierarchyWrapper(IDimension dim, IHierarchy wrapped){
		this.dimension = dim;
		this.hierarchy = wrapped;
	}
	
	/**
	 * Passing true marks children as already initialised, so initialiseChildren returns without
	 * wrapping any levels.
	 */
	public HierarchyWrapper(IDimension dim, IHierarchy wrapped, boolean initChildren){
		this.dimension = dim;
		this.hierarchy = wrapped;
		this.initialisedChildren = initChildren;
	}
	
	public IHierarchy getWrappedHierarchy(){
		return this.hierarchy;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	protected synchronized void initialiseChildren(){

		if(initialisedChildren)
			return;

		// Only the first LEVEL child is checked for the "isManual" property; once one level is
		// seen, later levels skip the check, and a null value throws naming the hierarchy.
		boolean manualAllLevelFound = false;
		List<IMetadata> childs = this.hierarchy.getChildMetadataObjects();
		// Children that are not levels are ignored; each level is wrapped by the cube, which must
		// be a CubeWrapper or the cast fails.
		for(IMetadata level : childs)
		{
			if(level.getObjectType() == MetadataType.LEVEL){
				//wrap level object
				if(manualAllLevelFound == false){
					//check if the first level has the all level property
					Object allPropert = level.getProperty("isManual");
					if(allPropert == null){
						String hierarchyUN = this.hierarchy.getV5UniqueName();
						throw new XQERuntimeException(XQEMessageKeys.PLN_DMRHierarchyMissingManualAllMember, hierarchyUN);
					}
				}
				manualAllLevelFound = true;
				((CubeWrapper)this.getDimension().getCube()).createLevel(this, (ILevel)level);
			}
		}

		initialisedChildren = true; 
		// The hierarchy counts as initialised only when properties have also been copied.
		initialised = (initialisedProperties && initialisedChildren);
	}

	private void initDefaultMember(){

		// A non-null name means a default member was already resolved, so repeat calls do nothing.
		if( defaultMemberName != null ) {
			return;
		}

		try {
			defaultMember = hierarchy.getDefaultMember();
			if( defaultMember != null )
			{
				// For MFW members the name is taken from the last part of the parsed unique name
				// rather than from getName.
				if (defaultMember.isMFW()) {
					defaultMemberName = this.getMemberName(defaultMember);
				}else {
					defaultMemberName = defaultMember.getName();
				}
			}
		}
		catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}

		// get the root member and initialise the children
		initRootMember();
		initialiseChildren();

		// create the calculated unique name to ensure the default member 
		// can be looked up directly to give direct consistency if a calculated member
		// has the same uniquename but the actual member is named similarily to a level name
		if(defaultMemberName != null) {
			// The short name is turned into an escaped dimension/hierarchy/member unique name and
			// looked up again; if the lookup fails, defaultMember becomes null and the root
			// fallback below applies.
			defaultMemberName = UniqueNameGenerator.createEscapedUniqueName(getDimension().getName(), getName(), defaultMemberName);
			defaultMember = getMember(defaultMemberName);
		}

		//if no default member yet, set it to root (if it exists)
		if(defaultMember == null) {
			defaultMember = getRootMember();
		}

		// If no default member and no root member 
		// then assume the first member of the first level 
		if(defaultMember == null) {
			// Last fallback: the first member of the first level, or null when that level is
			// empty.
			ILevel level = getLevel(0);
			List<IMember> members = level.getMembers();
			if ( members.size() > 0 ) {
				defaultMember = members.get(0);
			}
		}
	}

	@Override
	public String getName() {
		// A null name means properties have not been copied yet.
		if (name == null) {
			initialiseProperties();
		}

		return name;
	}


	@Override
	public IMember getRootMember(){
		// Built on first use; it can stay null for a multi-root hierarchy whose first level does
		// not hold exactly one member.
		if( rootMember == null ) {
			initRootMember();
		}

		return rootMember;
	}

	private void initRootMember()
	{
		// A null root from the wrapped hierarchy means it has multiple roots.
		IMember wrappedRootMember = hierarchy.getRootMember();
		//ensure the root member exist
		if(wrappedRootMember != null){
			String rootMun = wrappedRootMember.getName();
			String rootCaption = wrappedRootMember.getCaptionValue().getString();
			if (wrappedRootMember.isMFW()){
				rootMun = getMemberName(wrappedRootMember);
			}
			String v5MemberName = null;

			// Check if the name is a level name
			for(ILevel level : getLevels()){
				// When the root name equals a level name, the plain name is kept as
				// "_v5MemberName" and the name part is wrapped so the unique name does not resolve
				// to the level.
				if( rootMun.equals(level.getName()))
				{
					v5MemberName = rootMun;
					rootMun = DMRMember.wrapNamePart(rootMun);
					break;
				}
			}

			// Get escaped unique name
			rootMun = UniqueNameGenerator.createEscapedUniqueName(getDimension().getName(), name, rootMun);

			List <ILevel> levelList = getLevels();
			Level rootLevel = null;

			// Get the level 	
			if(levelList.size() == 0) {
				rootLevel = new Level();
				rootLevel.setHierarchy(this);
			}
			else {
				rootLevel = (Level)levelList.get(0);
			}

			// Get the member
			IMember rootMember = rootLevel.getMember(rootMun);
			// An existing member with the same unique name is reused so the level is not populated
			// twice.
			if(rootMember == null) {
				//ensure the member wont be doubly populated
				rootMember = new com.norbevia.xqe.metadata.provider.Member(rootCaption);
				((Member)rootMember).setUniqueName(rootMun);

				if (v5MemberName != null){
					((Member)rootMember).setProperty("_v5MemberName", v5MemberName);
				}
				((Member)rootMember).setLevel(rootLevel);
				((Member)rootMember).setConnection(getConnection());
				((Member)rootMember).setInitialised();
			}
			setRootMember(rootMember);
		}
		else {
			//no root - the hierarchy has multiple root
			initialiseChildren();
			// The first member becomes the root only when the first level has exactly one member;
			// otherwise rootMember stays unset.
			ILevel level = getLevel(0);
			List<IMember> members = level.getMembers();
			if ( members.size() == 1 ) {
				setRootMember(members.get(0));
			}
		}
	}

	/**
	 * Returns the last part of the member's unique name, for example the third part when the
	 * parser yields three.
	 */
	private String getMemberName(IMember member){
		String memberName = null;
		String uniqueName = member.getUniqueName();
		if(uniqueName.contains(V5_MEMBER_SEPARATOR)){
			IXQEQueryNode node = parseUniqueName(uniqueName);
			// 201028: member unique name node, 201030: plain parse tree node
			if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME){
				// The logical form of the member unique name is what gets split below.
				uniqueName = ((V5MemberUniqueName)node).getLogical();
			}
			else {
				// Any node other than a member unique name or a plain multipart identifier is
				// rejected.
				if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER){
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid member name");
				}
			}
		}
		String[] nameParts = null;
		try {
			nameParts = UniqueNameParser.parse(uniqueName);
		}
		catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}	
		memberName = nameParts[nameParts.length-1];
		return memberName;
	}

	/**
	 * Each call builds a new planning environment from the current thread's execution environment;
	 * the trace is shared by the node factory and the environment.
	 */
	private IXQEQueryNode parseUniqueName(String uniqueName){
		MetadataConnection connection = this.hierarchy.getConnection();
		ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment());
		
		planEnv.setMetdataConnection(connection);
		XQETrace trace = new XQETrace();
		XQEIDGenerator idGenerator = new XQEIDGenerator();
		XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
		
		nodeFactory.addNodeFactory(new V5NodeFactory());
		nodeFactory.addNodeFactory(new V5ExpNodeFactory());
		nodeFactory.addNodeFactory(new MXNodeFactory());
	
		nodeFactory.setNodeIDGenerator(idGenerator);
		nodeFactory.setTrace(trace);
		nodeFactory.setPlanningEnvironment(planEnv);
		planEnv.setTrace(trace);
		planEnv.setNodeFactory(nodeFactory);

		IXQEQueryNode node = V5ExpressionProcessor.process(uniqueName, planEnv, connection.getDefaultLocale(hierarchy));
		return node;
	}




	@Override
	protected synchronized void initialiseProperties(){


		// Repeat calls return at once.
		if(initialisedProperties ) 
			return;

		setConnection(hierarchy.getConnection());
		dataType = hierarchy.getDataType();
		caption = hierarchy.getCaption();
		description = hierarchy.getDescription();
		dimensionUniqueName = getDimension().getUniqueName(); 
		multiRoot = hierarchy.isMultiRoot();
		parentChild = hierarchy.isParentChild();
		ragged = hierarchy.isRagged();

		autoGenerated = hierarchy.isAutoGenerated();
		v5UniqueName = hierarchy.getV5UniqueName();
		
		// These overwrite the values copied above with this class's fixed answers (false, true,
		// false); isBalanced and isRagged may add nags here.
		parentChild = isParentChild();
		balanced = isBalanced();
		ragged = isRagged();

		name = hierarchy.getName();
		uniqueName = UniqueNameGenerator.createEscapedUniqueName(getDimension().getName(), name);
		// Set before initDefaultMember so any nested call to initialiseProperties returns at once
		// instead of running again.
		initialisedProperties = true; 
		
		initDefaultMember();
	}

	@Override
	public synchronized IMember getDefaultMember(){
		if(defaultMember == null){
			// Resolved lazily, under this object's lock.
			initDefaultMember();
		}
		return defaultMember;
	}

	@Override
	public Level addLevel(String name){
		// The level must exist in the wrapped hierarchy by that name, or an internal error is
		// thrown.
		ILevel level = this.hierarchy.getLevel(name);
		if(level == null){
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot find level in wrapped hierarchy");
		}
		return ((CubeWrapper)this.getDimension().getCube()).createLevel(this, level);
	}	

	@Override
	public ILevel getLevel(String uniqueName){
		// Levels are wrapped on demand before the superclass lookup.
		if(!this.isInitialised())
			this.initialiseChildren();
		return super.getLevel(uniqueName);
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
	
	// ensure to return true
	@Override
	public boolean isDMR(){
		return true;
    }
	
	@Override
	public String createCalculatedMemberUniqueName(String suffix) {
		// Calculated member names are built on the dimension's unique name, not on this
		// hierarchy's.
		return UniqueNameGenerator.appendUniqueName(this.getDimension().getUniqueName(),suffix);
        }

    @Override
    public boolean isParentChild() {
    	// Always reported as not parent-child, whatever the wrapped hierarchy says.
    	return false;
    }
    
    public boolean isBalanced(){
    	// Always returns true; an unbalanced wrapped hierarchy only adds a nag that names it.
    	boolean tempUnbalanced = this.hierarchy.isUnbalanced();
		if(tempUnbalanced) {
			//issue nag
			IMessageKey.Param1 messageKey = XQEMessageKeys.PLN_DMRHierarchyBalancePropertyFalse;
			String nagMsg = XQEMessages.getMessage(messageKey, XQEMessages.getCurrProductLocale(), this.hierarchy.getName());
			ExecutionEnvironmentContext.getExecutionEnvironment().addNag(nagMsg);
		}
    	return true;
    	
    }
    
    @Override
    public boolean isRagged(){
    	// Always returns false; a ragged wrapped hierarchy only adds a nag that names it.
    	boolean tempRagged = this.hierarchy.isRagged();
    	if(tempRagged){
    		//issue nag
			IMessageKey.Param1 messageKey = XQEMessageKeys.PLN_DMRHierarchyRaggedPropertyTrue;
			String nagMsg = XQEMessages.getMessage(messageKey, XQEMessages.getCurrProductLocale(), this.hierarchy.getName());
			ExecutionEnvironmentContext.getExecutionEnvironment().addNag(nagMsg);
    	}
    	
    	return false;
    }
    
    @Override
    public List<IMember> getCalculatedMembers() {
        // Delegated to the wrapped hierarchy without wrapping the members.
        return this.hierarchy.getCalculatedMembers();
    }
}
