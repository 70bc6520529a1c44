/*
 * Runs an MDX select as a dummy pass against a cube that builds placeholder metadata. It then
 * turns each cross-joined set that the pre-cell-loading strategy gathered into a precise load
 * definition. The cube mirrors the model cube's dimensions, hierarchies and levels with dummy
 * wrappers. Each level yields a fixed placeholder member: the root, a single "all members" member,
 * or one member per involved measure. Further children are made lazily by name and cached on their
 * parent. Every member made through the cube's factory method is recorded in one shared set.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategyPreCellLoading;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DMRCubeForPreciseLoading extends DMRCube {

	/**
	 * Captions, which are also used as business keys, for the synthesized members on non-root
	 * levels, for the default member under an embedded filter, and for the single child returned
	 * by fetchChildMembers.
	 */
	public static final String LEVEL_ALL_MEMBERS    = "Level_All_Members";
	public static final String HIERARCHY_DEFAULT_MEMBER = "Hierarchy_Default_Member";
	public static final String MEMBER_ALL_CHILDREN = "Member_All_Children";
	/**
	 * Captured once from the MDX query at construction; createMeasures turns each entry into one
	 * dummy measure.
	 */
	private final List<IMeasure> measures;
	/**
	 * Filled by createNewDMRDummyMember with every placeholder member made through it, including
	 * default-member, all-members, all-children and named child members.
	 */
	private final HashSet<DMRDummyMember> createdMembers = new HashSet<DMRDummyMember>();

	private static final String MSG1 = "Collect precise fact driven load information";
	private static final String MSG2 = " fails: ";
	
	/**
	 * Executes the select in dummy mode inside a freshly pushed data context, then appends one
	 * definition per cross-joined set to loadInfos. It adds nothing if the provider reported
	 * external aggregation. Cancellation and runtime failures are logged and not rethrown, so
	 * loadInfos can be left partly filled when a failure hits mid-loop.
	 */
	public static void collectInformationForPreciseCubeLoading(XMdxLocal xmdxlocal,
					List<PreciseCubeLoadInfo> loadInfos){
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
				.getExecutionEnvironment();
		XDataContext subDataContext = execEnv.pushDataContext();
		XMdxSelect selectNode = (XMdxSelect) xmdxlocal.getChild(0);
		try {
			
			// The flag is set before execute and reset in finally, so the shared select node runs
			// normally afterwards even when execution fails.
			selectNode.setIsDummyRun(true);
			selectNode.execute(subDataContext);
			DMRProviderForPreciseLoading theProvider =
					(DMRProviderForPreciseLoading)subDataContext.getInterpreterContext().getProvider();
			// The provider sets this flag from its external aggregate strategy during the execute
			// above, so it is only meaningful after that call.
			if(theProvider.useExternalAggregate()){
				LoadDMRCubeSingleV5Query.logSingleLoading(MSG1, MSG2, "needs external aggregation.");
				return;
			}
			// These casts rely on the sub context having been set up with the precise-loading
			// provider and cube; a mismatch raises ClassCastException, which the RuntimeException
			// handler logs.
			DMRCubeForPreciseLoading cube =(DMRCubeForPreciseLoading)subDataContext.getInterpreterContext().getCube(); 
			DMRQueryStrategyPreCellLoading strategy = (DMRQueryStrategyPreCellLoading) theProvider
					.getQueryStrategy();
			List<CrossJoinedSet> cjs =	strategy.getCrossJoinedSet();
			for(CrossJoinedSet joinedSet: cjs){
				PreciseCubeLoadInfo.createFactDrivenPreciseLoadingDefinition(cube, joinedSet, loadInfos);
			}
			
				
		} catch(OperationCanceledException oce){
			LoadDMRCubeSingleV5Query.logSingleLoading(MSG1, MSG2, oce.getMessage());
		} catch(RequestCanceledException rce){
			LoadDMRCubeSingleV5Query.logSingleLoading(MSG1, MSG2, rce.getMessage());
		}catch(RuntimeException re){
			LoadDMRCubeSingleV5Query.logSingleLoading(MSG1, MSG2, re.getMessage());
		}finally {
			// Cleanup runs on every path: the per-thread local cache is dropped, the dummy flag is
			// cleared and the pushed context is popped, which keeps the context stack balanced.
			XMdxLocal.removeLocalCache(Thread.currentThread().getName());
			selectNode.setIsDummyRun(false);
			execEnv.popDataContext(subDataContext);		
		}
	
		
	}
	
	/**
	 * Maps a dummy level or dummy measure back to the model object it wraps; any other metadata is
	 * cast to a dummy measure and fails with ClassCastException.
	 */
	public static IMetadata getFMMetadata(IMetadata metadata){
		if(metadata instanceof DMRDummyLevel)
			return ((DMRDummyLevel)metadata).getFMLevel();
		else
			return ((DMRDummyMeasure)metadata).getFMMeasure();
	}
	
	
	/**
	 * Takes name and connection from the model cube and passes empty strings and a null last
	 * argument to the base constructor.
	 */
	public DMRCubeForPreciseLoading(ICube theModelCube,XMdxLocal xmdxlocal) throws ProviderException {
		super(theModelCube.getName(), "", "", theModelCube.getConnection(),theModelCube, null);
		
		measures = xmdxlocal.getMDXQuery().getInvolvedMeasuresAndMeasuresFactDrivenCustomValue();
		
	}
	
	/**
	 * All placeholder members go through here so that each is recorded in createdMembers.
	 */
	private DMRDummyMember createNewDMRDummyMember(Value caption,Value key,DMRDummyLevel level){
		DMRDummyMember member = new DMRDummyMember(caption,key,level);
		createdMembers.add(member);
		return member;
	}
	
	/**
	 * Builds one dummy measure per captured measure and registers the model-measure-to-dummy
	 * mapping; called lazily when the measures level first lists its members.
	 */
	protected List<IMember> createMeasures(DMRDummyLevel level) {
		List<IMember> result = new ArrayList<IMember>();
		for (IMeasure measure : measures) {
			String name = measure.getName();

			final DMRDummyMeasure dmrMeasure = new DMRDummyMeasure(name, level, measure);
			addDMRMetadataObject(measure, dmrMeasure);
			result.add(dmrMeasure);

		}
		return result;
	}
	
	/** Creates a dummy dimension for each dimension of the model cube. */
	protected void initialiseDimensions() {
		if (modelCube != null) {
			List<IDimension> otherDims = modelCube.getDimensions();
			for (int i=0; i<otherDims.size(); i++) {
				IDimension dim = otherDims.get(i);
				DMRDummyDimension dummyDim = new DMRDummyDimension(dim.getName(),this,dim);
				this
						.addDMRMetadataObject(dim,
								dummyDim);
			}
		}

	}
	
	/**
	 * Dimension whose hierarchies are dummy copies; child lookup never fails, because unknown
	 * names create new members.
	 */
	private final class DMRDummyDimension extends DMRDimension {


		private DMRDummyDimension(String name, DMRCubeForPreciseLoading c, IDimension dim) {
			super(name, c, dim);
		}
		
		/**
		 * The measures dimension gets one hierarchy named "Measures" with no wrapped model
		 * hierarchy; any other dimension gets one dummy per model hierarchy, in model order.
		 */
		protected void initialiseHierarchies() {
			if (getWrappedDimension().isMeasuresDimension()) {
				new DMRDummyHierarchy("Measures", this, null);
			} else {
				int hierarchyCount = getWrappedDimension().getHierarchyCount();
				for (int i = 0; i < hierarchyCount; ++i) {
					IHierarchy fmHierarchy = getWrappedDimension().getHierarchy(i);
					new DMRDummyHierarchy(fmHierarchy.getName(), this, fmHierarchy);
				}
			}
		}
		
		/**
		 * Assumes parent is a dummy member; caseSensitive is ignored and any name yields a child,
		 * created on first request.
		 */
		public IMember findDescendant(IMember parent, String memberNamePart,
				boolean caseSensitive) {
			return ((DMRDummyMember) parent).getChildMember(memberNamePart);
		}
	}
	
	
	/**
	 * Hierarchy that mirrors the model levels and registers itself and each dummy level with the
	 * cube.
	 */
	private final class DMRDummyHierarchy extends DMRHierarchy {

		
		private DMRDummyHierarchy(String name, DMRDummyDimension d, IHierarchy hierarchy) {
			super(name, d, hierarchy);
		}

		@Override
		protected void initialiseHierarchy(){

			// The hierarchy is registered before its levels. The flags then mark it as balanced,
			// not ragged and not parent-child, whatever the model says.
			DMRCubeForPreciseLoading.this.addDMRMetadataObject(fmHierarchy,this);
			int levelCount = fmHierarchy.getLevelCount();
			for (int i = 0; i < levelCount; ++i) {
				ILevel level = fmHierarchy.getLevel(i);
				DMRDummyLevel dmrLevel = new DMRDummyLevel(level.getName(), this, level);
				DMRCubeForPreciseLoading.this.addDMRMetadataObject(level, dmrLevel);
			}
			setUnbalanced(false);
			setRagged(false);
			setParentChild(false);
		}

		@Override
		protected void initialiseMeasureHierarchy() {
			
			// The name "MeasuresLevel" is what DMRDummyLevel.getMembers and getMember match on to
			// produce measure members.
			new DMRDummyLevel("MeasuresLevel", this,null);
		
		}
		
		public IMember getFMRootMember(){
			
			return this.fmHierarchy.getRootMember();
		}
		
		
		/**
		 * Cached after the first call. Without an embedded filter it is the first member of level
		 * 0, which is the root member or the first measure. When the model cube has an embedded
		 * filter on this dimension, that first member is marked with type 1 and replaced by a new
		 * HIERARCHY_DEFAULT_MEMBER member on level 0. The replacement is not added to the level's
		 * member list. The measures hierarchy has a null fmHierarchy and skips the filter check.
		 */
		public IMember getDefaultMember() throws MetadataException {
			if (defaultMember != null) {
				return defaultMember;
			}

			// use first member of first level
			List<IMember> members = getLevel(0).getMembers();
			defaultMember = members.get(0);
			if(fmHierarchy != null 
					&& PreLoadDMRCubeUtil.dimensionHasEmbeddedFilter(  DMRCubeForPreciseLoading.this.getModelCube(), fmHierarchy.getDimension())
					){
				((DMRDummyMember)defaultMember).setHierarchyMemberType((byte) 1);
 				Value memberCaption = DataValueFactory.createStringValue();
 				memberCaption.set(HIERARCHY_DEFAULT_MEMBER);
 				Value businessKey = DataValueFactory.createStringValue();
 				businessKey.set(memberCaption);
 				defaultMember = DMRCubeForPreciseLoading.this.createNewDMRDummyMember(memberCaption,businessKey,(DMRDummyLevel) getLevel(0));
            	
			}
			return defaultMember;
		}

		/**
		 * The name must start with "[" and with this hierarchy's unique name; that prefix plus one
		 * separator character is stripped. The first parsed part must match the default member's
		 * name, otherwise null is returned. Each further part is resolved as a child of the
		 * previous one, created if unseen. For example, if the remainder parses into Root, A and
		 * B, and Root is the default member's name, the result is child B of child A of the
		 * default member.
		 */
		public IMember findMember(String memberNamePart )  throws MetadataException {
		
				String trimmedName = memberNamePart.trim();
				if (!trimmedName.startsWith("[")) {
					throw new MetadataException(memberNamePart);
				}

				String uniqueName = getUniqueName();
				if (!trimmedName.startsWith(uniqueName)) {
					throw new MetadataException(memberNamePart);
				}

				trimmedName = trimmedName.substring(uniqueName.length() + 1);

				IMember result = null;

				String[] parts= null;
				try{
					parts = UniqueNameParser.parse(trimmedName);
				}catch (Exception e){
					throw new MetadataException(e.getMessage());
				}
				
				if (parts == null || parts.length == 0) {
					throw new MetadataException(memberNamePart);
				}
                IMember rmb = getDefaultMember();
				if (!parts[0].equals(rmb.getName())) {
					return null;
				}
                result = rmb;
				for (int i = 1; i < parts.length; ++i) {
					result = findDescendant(result, parts[i], true);
				}
				return result;	
			}
		
		public IMember findDescendant(IMember parent, String memberNamePart, boolean caseSensitive) {
			return ((DMRDummyMember) parent).getChildMember(memberNamePart);
		}
		
		/**
		 * Returns the first member of each level, in level order; calling it forces every level to
		 * build its placeholder members.
		 */
		public IMember[] getMembers(){
			List<ILevel> levels = getLevels();
			IMember[] result = new IMember[levels.size()];
			for(int i=0; i < levels.size();i++){
				List<IMember> levelMembers = levels.get(i).getMembers();
				result[i] = levelMembers.get(0);
			}
			// the first member of each level
			return result;
		}
	}

	/**
	 * Level that synthesizes its member list once, on first request.
	 */
	private final class DMRDummyLevel extends DMRLevel{
		
		/**
		 * Stays empty until getMembers runs; an empty measures list leaves it empty, so creation
		 * is retried on every call.
		 */
		private List<IMember> allMembers = new ArrayList<IMember>();
		
		private DMRDummyLevel(String name, DMRDummyHierarchy hierarchy, ILevel level) {
			super(name, hierarchy, level);
		}
		
		/**
		 * The measures level gets one member per measure and the root level gets one root member.
		 * Any deeper level gets a single LEVEL_ALL_MEMBERS member hung under the previous level's
		 * first member.
		 */
		public List<IMember> getMembers() throws MetadataException{
			if (allMembers.isEmpty()) {
				if ("MeasuresLevel".equals(getName())) {
					allMembers.addAll(DMRCubeForPreciseLoading.this.createMeasures(this));
				} else {				
					if(isRootLevel()){
					    DMRDummyMember rootMember = createRootMember();
				
					    allMembers.add(rootMember);		    
					}else{
					    
					 	DMRDummyMember memberForallMembers =  createAllMembersMember();
					 	allMembers.add(memberForallMembers);
					}
		    		 
		    	}
				
			}
			return allMembers;
		}
		
		
		/**
		 * Only the root level resolves names. On the measures level the match is by exact name,
		 * otherwise an exception is thrown. Any other root level returns its single member
		 * whatever name is asked for. Non-root levels always throw.
		 */
		public IMember getMember(String memberName) throws MetadataException {
			if(isRootLevel()){
			    List<IMember> members = getMembers();			
			    if ("MeasuresLevel".equals(getName())) {
				    for (IMember m : members) {
				    	if (m.getName().equals(memberName)) {
						    return m;
				    	}
			    	}
				   throw new MetadataException(memberName);
			    } else {
				    return members.get(0);
			    }
		    		
			}else{
				throw new MetadataException(memberName);
			}
		
		
		}
		
		/*
		 * create one member all members belonging to the level (only one member at 
		 * this level, but has all the members at the next level 
		 * regardless the join attributes and fact combinations 
		*/
		private DMRDummyMember createAllMembersMember(){
            // Asking the previous level for its members builds it first, so creating a deep level
            // creates the chain of placeholders up to the root.
            List<IMember> members  = getPreviousLevel().getMembers();
            DMRDummyMember parentMember =  (DMRDummyMember) members.get(0);
            Value memberCaption = DataValueFactory.createStringValue();
            memberCaption.set(LEVEL_ALL_MEMBERS);
            Value businessKey = DataValueFactory.createStringValue();
            businessKey.set(memberCaption); 
            DMRDummyMember member =  DMRCubeForPreciseLoading.this.createNewDMRDummyMember(memberCaption,businessKey,this);
            // The link is made both ways so that parent and child navigation agree.
            parentMember.addMemberToChildrenOrderedMap(member);
 	        member.setParentMember(parentMember);          
		    return member;
		    
			
	    }
		/**
		 * Caption and business key come from the model root member when there is one; a missing
		 * business key is logged and repaired below. Without a model root, both are set to "all".
		 */
		private DMRDummyMember createRootMember(){	
			DMRDummyHierarchy hier = (DMRDummyHierarchy)getHierarchy();
			IMember rootMember = hier.getFMRootMember();
			Value memberCaption = null;
			Value businessKey = null;
		    if(rootMember != null){
		    	memberCaption = rootMember.getCaptionValue();			            
		        try{
		        	businessKey = rootMember.getBusinessKeyValue();
		        }catch(UnsupportedOperationException e) {
		        	XQEDebugLog.err.println("Root member has no business key: "
		        			+ rootMember.getUniqueName());
		        }                  
	        }else{		            
		    	memberCaption =DataValueFactory.createStringValue();
		        memberCaption.set("all"); 	
		        businessKey = DataValueFactory.createStringValue();
		     	businessKey.set(memberCaption); 
		     }
	        	   
	        // This branch is only reached with a non-null rootMember, because the no-root path
	        // always sets a non-null key. The key becomes the last parsed part of the root's
	        // unique name, e.g. parts X and Y give Y. A parse failure is swallowed and leaves the
	        // key unset.
	        if(businessKey == null || businessKey.isNull()){
               	 String rootName = rootMember
                		.getUniqueName();
                 rootName = UniqueNameGenerator
                          		.extractRightPartFromNorbeviaMUN(rootName);
                if (rootName == null) {
                           rootName = rootMember.getUniqueName();
                 }
                 String[] parts = null;
                 try {
                           parts = UniqueNameParser
                              			.parse(rootName);
                  } catch (UniqueNameParserException e) {
                 }
                 if (parts != null && parts.length > 0) {
                    businessKey = DataValueFactory.createStringValue();
                	businessKey.set(parts[parts.length-1]); 
             	
                 }
            }
	         	
        	// Fallback caption built from the level name, e.g. level "Region" gives "All Region".
        	if(memberCaption == null || memberCaption.isNull()){
                memberCaption = DataValueFactory.createStringValue();
                memberCaption.set("All "+getName());
            }
            return DMRCubeForPreciseLoading.this.createNewDMRDummyMember(memberCaption,businessKey,this);
			
		}
	
		
	}
	
    /**
     * Member that never loads real children; children are synthesized on request.
     */
    private final class DMRDummyMember extends DMRMember {
    	
    	/**
    	 * seenChild caches children created by name in getChildMember; allChildren holds at most
    	 * the one MEMBER_ALL_CHILDREN child from fetchChildMembers.
    	 */
    	private HashMap<String, DMRDummyMember> seenChild = new HashMap<String, DMRDummyMember>();
    	private OrderedMap<IMember> allChildren = new OrderedMap<IMember>();
        
    	DMRDummyMember(Value objectName, Value businessKeyObj, DMRDummyLevel level) {
    		super(objectName, businessKeyObj,level);		
    	}
    	
        public boolean isPopulateChildrenRequired() {
        	// this is a dummy member and no children population is required
       		return false;          
        }
    	
        /*
         * do nothing since no children required for the dummy loading
         */
        public void populateChildren() {
        }
        
        /**
         * Leaf members return the shared empty map. Otherwise one MEMBER_ALL_CHILDREN member is
         * created on the next level on first call and reused afterwards, so each non-leaf member
         * exposes exactly one child here.
         */
        public IOrderedMap<IMember> fetchChildMembers() throws MetadataException,ProviderException {
        	 
        	 
 			if(getLevel().getNextLevel() == null){           //leaf
 				return ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        	 } 
 			if(allChildren.size() == 0){
 				
 				Value memberCaption = DataValueFactory.createStringValue();
 				memberCaption.set(MEMBER_ALL_CHILDREN);
 				Value businessKey = DataValueFactory.createStringValue();
 				businessKey.set(memberCaption);
 				DMRDummyMember member = DMRCubeForPreciseLoading.this.createNewDMRDummyMember(memberCaption,businessKey,(DMRDummyLevel)getLevel().getNextLevel());
 				addMemberToChildrenOrderedMap(member);
 				member.setParentMember(this);
 				allChildren.add(member);
 			 
 			}
 			return allChildren;
        }
        
        @Override
        public Object getProperty(String propertyProviderUniqueName){
        	// Every property name yields DEFAULT_BUSINESSKEY.
        	return DEFAULT_BUSINESSKEY;
        }
        
        /**
         * Delegates to fetchChildMembers, so merely reading the children creates the placeholder
         * child.
         */
        public IOrderedMap<IMember> getChildrenOrderedMap() {
        		return fetchChildMembers();
        }


        
        /*
         * The child member is created on first request and cached by name.
         */
        public IMember getChildMember(String membername) throws MetadataException{
        	
 			// The new child is put on the next level, which is null for a member on the last
 			// level; it is also added to the base children map and linked back to this parent.
 			DMRDummyMember child = seenChild.get(membername);
			 if(child == null){
	       	           Value memberCaption = DataValueFactory.createStringValue();
	 				   memberCaption.set(membername);
	 				   Value businessKey = DataValueFactory.createStringValue();
	 				   businessKey.set(memberCaption);
			           DMRDummyMember member = DMRCubeForPreciseLoading.this.createNewDMRDummyMember(memberCaption,businessKey,(DMRDummyLevel)getLevel().getNextLevel());
		 		       addMemberToChildrenOrderedMap(member);
		 			   member.setParentMember(this);
	 			       seenChild.put(membername,member);	
	 			       child = member;
			 }
         	 
 			return child;
        }
    }  
    
    
    /**
     * Measure member that remembers its model measure and knows the tables behind it.
     */
    private final class DMRDummyMeasure extends DMRMeasure {
    	DMRDummyMeasure(String name, DMRDummyLevel level,IMeasure measure){
    	   super(name,level,measure);
    	}
    	
       public IMeasure getFMMeasure(){
    	  return fmMeasure;
       }
       
   	/**
   	 * Identity equality, with a hash taken from the member id cut to int; the same object always
   	 * gives the same hash, which keeps it consistent.
   	 */
   	@Override
   	public boolean equals(Object other) {
       return this==other;
  	}

  	@Override
  	public int hashCode() {
       return  (int) this.getMemberId();
    	
  	}
  	/**
  	 * The custom-value lookup by measure name wins when it returns tables. Otherwise the tables
  	 * come from the model cube's pre-plan for the measure's query item. A QueryItemWrapper is
  	 * unwrapped, the two other known wrapper types are used directly, and any other type, a null
  	 * item or a missing pre-plan yields an empty set.
  	 */
  	@Override
    public SetOfTables getInvolvedTables(){
    	SetOfTables tables = PreLoadDMRCubeUtil.getInvolvedTablesForMeasureForCustomValue(getName());
    	if(tables != null){
    		return tables;
    	}else{
    		CubeWrapper cubeWrapper = DMRCubeForPreciseLoading.this.getModelCube();
    		RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
    		
    		if(prePlan != null){
        	    IMetadata qItem = null;
        	    if(fmMeasure instanceof QueryItemWrapper){
        	    	qItem = ((QueryItemWrapper)fmMeasure).getQueryItem();
        	    } else if (fmMeasure instanceof V5DataItemToMeasureWrapper){
        	    	qItem = ((IMetadata)fmMeasure);
        	    } else if (fmMeasure instanceof MeasureWrapper){
        	    	qItem = ((IMetadata)fmMeasure);
        	    } else {
        	    	return new SetOfTables();
        	    }
        	    
        	    if(qItem == null){
        	    	return new SetOfTables();
        	    }
        		List<IMetadata> queryItems = new ArrayList<IMetadata>();
        		queryItems.add(qItem);
    		    return PrePlanUtilities.getInvolvedTables(prePlan, queryItems, false);
    		    
    		}else{
    			return new SetOfTables();
    		}

    	}
    }
    }

   
}
