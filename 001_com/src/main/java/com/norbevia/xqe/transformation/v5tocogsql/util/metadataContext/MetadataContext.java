/*
 * Gives each named context its own copies of query subjects, query items and relationships, so
 * that one source query subject can appear separately in each context, and holds the context's
 * string parameters read from JSON. wrapMetadata builds a query subject wrapper the first time any
 * of its items is wrapped. That step also wraps every item of the subject and each connection
 * relationship that touches it, all under the context's lock. The static addWrappers later copies
 * these wrapped subjects and relationships into a join graph and a metadata map. Wrapped objects
 * answer the property "metadataContext" with their context, and flagMetadataObjectIfRequired puts
 * the same property on V5 multi-part identifiers in a query tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.SimpleParameterValueItem;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The wrapper classes are inner, not static, so each wrapper reaches its owning context through
 * MetadataContext.this. The synchronized instance methods lock the same monitor that
 * getRelationships takes explicitly.
 */
public final class MetadataContext {
	
	/**
	 * Owner name: getName returns it, and toString uses it as the prefix.
	 */
	private final String uOwnerName;
	/**
	 * Context id: it appears in every wrapper name and ID as _MC_ plus the id, orders wrappers
	 * across contexts in compareTo, and keys the de-duplication in the static addWrappers.
	 */
	private final int id;
	/**
	 * Filled only by the constructor from createParameter, so every entry is a ParameterWrapper;
	 * compatibleWithPrimaryMetadataContext relies on this when it casts.
	 */
	private final Parameters parameters = new Parameters();
	/**
	 * Subject wrappers keyed by the source subject's V5 unique name, so each source subject is
	 * wrapped at most once per context; guarded by this context's monitor.
	 */
	private final HashMap<String,QuerySubjectWrapper> wrappedQuerySubject = new HashMap<String,QuerySubjectWrapper>();
	/**
	 * Relationship wrappers in creation order. One source join can add up to two entries here (see
	 * wrapIntoQuerySubject); read and written under the context's monitor.
	 */
	private final ArrayList<RelationshipWrapper> wrappedRelationship = new ArrayList<RelationshipWrapper>();
	/**
	 * Shared by all three wrapper kinds. uId values therefore follow creation order across the
	 * subjects, items and relationships of this context and are not contiguous for any one kind.
	 */
	private final AtomicInteger idCount = new AtomicInteger(0);
	
	public String getName(){
		return uOwnerName;
	}
	
	/**
	 * Returns the sign explicitly rather than left - right, which could overflow when the two
	 * values are far apart.
	 */
	private static int compareInt(int left, int right) {
		if (left == right) {
			return 0;
		} else if (left > right) {
			return 1;
		} else {
			return -1;
		}
	}	
	
	@SuppressWarnings("unchecked")
	protected MetadataContext(String name, int contextId, JSONObject jObj){
		super();
		this.uOwnerName = name;
		this.id = contextId;
		// Each key names a parameter. Each value must be a JSON object, or the cast fails; it
		// holds a string "value" and optionally "checkPS".
		Set<Object> keys = jObj.keySet();
		for (Object key : keys) {
			JSONObject value = (JSONObject)jObj.get(key);
			Parameter parameter = createParameter((String)key, value);
			// Entries without a "value" come back null and are dropped, so there can be fewer
			// parameters than keys.
			if (parameter != null) {
				parameters.addParameter((String)key, parameter);
			}
		}
	}
	
	/**
	 * Builds a fresh list on every call, so callers may change it without touching the context's
	 * parameters.
	 */
	public List<Parameter> getParameters(){
		List<Parameter> result = new ArrayList<Parameter>();
		result.addAll(parameters.values());
		return result;
	}
	
	/**
	 * Only parameters flagged checkPS take part. With none flagged here, the answer is true.
	 * Otherwise every flagged parameter of primary must also be flagged here with the same set of
	 * values, and primary must have at least one flagged parameter. Flagged parameters present
	 * here but absent from primary are not examined. Example: here region={EU}; primary
	 * region={EU} gives true, primary region={US} gives false, and a primary with no flagged
	 * parameters gives false.
	 */
	public boolean compatibleWithPrimaryMetadataContext(MetadataContext primary){
		TreeMap<String,TreeSet<IValue>> checkparamInThis = new TreeMap<String,TreeSet<IValue>>();
		List<Parameter> thisParams = new ArrayList<Parameter>(getParameters());
		for (Parameter param : thisParams) {
			ParameterWrapper paramWrapper = (ParameterWrapper)param;
			if (paramWrapper.checkPrimarySecondary){
				// A sorted set ignores value order and duplicates, so the equality check below
				// compares contents only.
				checkparamInThis.put(paramWrapper.getName(), 
						new TreeSet<IValue>(Arrays.asList(
								paramWrapper.getParameterValues())));
			}
		}
		if (checkparamInThis.isEmpty()){
			return true;
		}else{
			// Flagged parameters here cannot be matched when there is no primary context.
			if (primary == null){
				return false;
			}
		}
		List<Parameter> primaryParams = new ArrayList<Parameter>(primary.getParameters());
		boolean foundSecondary = false;
		for (Parameter param : primaryParams) {
			ParameterWrapper paramWrapper = (ParameterWrapper)param;
			if (paramWrapper.checkPrimarySecondary){
				foundSecondary = true;
				TreeSet<IValue> thisV = checkparamInThis.get(paramWrapper.getName());
				if (thisV == null){
					return false;
				}
				TreeSet<IValue> pcV = new TreeSet<IValue>(Arrays.asList(
								paramWrapper.getParameterValues()));
				if (!(thisV.equals(pcV))){
					return false;
				}
			}
		}
		// False when primary has no flagged parameter, even though this context has some.
		return foundSecondary;
	}
	
	/**
	 * Suffix added to wrapper names and IDs; for example, id 3 gives _MC_3.
	 */
	private String getMCName(){
		return "_MC_" + this.id;
	}
	
	/**
	 * Returns null when the name, the JSON object or its "value" is missing. checkPS sets the flag
	 * only when it is exactly the string "true"; any other value, or none, leaves it false. The
	 * parameter gets the string data type and the one given value.
	 */
	protected Parameter createParameter(String name, JSONObject jObj) {
		if (name == null || jObj == null){
			return null;
		}
		String value =  (String)jObj.get("value");
		if (value == null){
			return null;
		}else{
			boolean checkPs = false;
			String checkPsValue = (String)jObj.get("checkPS");
			if (checkPsValue != null && checkPsValue.equals("true")){
				checkPs = true;
			}
			Parameter param = new ParameterWrapper(name,checkPs);
			param.setDataType(DataTypeFactory.getStringType());
			param.addValue(value);
			return param;
		}
	}
	
	
	@Override
	public String toString(){
		return this.uOwnerName + getMCName();
	}	
	
	
	
	/**
	 * Each wrapper kind reports its own context. Other metadata is mapped to a hierarchy; if that
	 * hierarchy's dimension is a dimension wrapper and not the measures dimension, its context is
	 * returned. Anything else yields null.
	 */
	public static MetadataContext getMetadataContextForDynamicMetadata(IMetadata meta){
		if (meta instanceof QuerySubjectWrapper){
			return ((QuerySubjectWrapper)meta).getMetadataContext();
		}else if (meta instanceof QueryItemWrapper){
			QueryItemWrapper w = (QueryItemWrapper)meta;
			return w.getOuterMetadataContext();
		}else if (meta instanceof RelationshipWrapper){
			RelationshipWrapper w = (RelationshipWrapper)meta;
			return w.getOuterMetadataContext();
		}else{
			IHierarchy hier = V5BoundModelIdentifier.getHierarchyFromIMetadata(meta);
			if (hier != null){
				IDimension dim = hier.getDimension();
				if (dim instanceof AbstractDimensionWrapper && !(dim.isMeasuresDimension())){
					AbstractDimensionWrapper dimW = (AbstractDimensionWrapper)dim;
					return dimW.getMetadataContext();
				}
			}
		}
		return null;
	}
	
	/**
	 * True only for a subject wrapper whose item map holds the name. Keys are the source items' V5
	 * unique names, not the wrapped item IDs.
	 */
	public static boolean isQSforQIName(IMetadata qs, String qiName){
		if (!(qs instanceof QuerySubjectWrapper)){
			return false;
		}
		QuerySubjectWrapper theQS = (QuerySubjectWrapper)qs;
		return theQS.queryItemMap.containsKey(qiName);
	}
	
	/**
	 * A plain level, one not wrapped, asks its connection's context manager to produce a context
	 * from the dimension's V5 unique name and description. If the connection, the manager or the
	 * produced context is null, nothing is stamped. Relationship wrappers stamp only matching
	 * identifiers; see their own method.
	 */
	public static void flagMetadataObjectIfRequired(IMetadata meta, IXQEQueryNode theNode){
		if (meta instanceof ILevel && !(meta instanceof LevelWrapper)){
			IDimension dim = ((ILevel)meta).getDimension();
			final String desc = dim.getDescription();
			MetadataConnection conn = dim.getConnection();
			if (conn != null) {
				IMetadataContextManager contextMgr = conn.getMetadataContextManager();
				if (contextMgr != null) {
					MetadataContext context = contextMgr.generateContextIfRequired(dim.getV5UniqueName(), desc);
					if (context != null) {
						context.setMetadataContextOnV5MultiPartIdentifier(theNode);
					}
				}
			}
			return;
		}
		// A level wrapper is replaced by its dimension, so the dimension-wrapper branch below
		// handles it.
		if (meta instanceof LevelWrapper){
			meta = ((LevelWrapper)meta).getDimension();
		}
		if (meta instanceof AbstractDimensionWrapper){
			AbstractDimensionWrapper dimW = (AbstractDimensionWrapper)meta;
			MetadataContext context = dimW.getMetadataContext();
			if (context != null){
				context.setMetadataContextOnV5MultiPartIdentifier(theNode);
			}
		}
		else if (meta instanceof QuerySubjectWrapper){
			// A subject wrapper always has a context, so no null check is needed here.
			QuerySubjectWrapper theQS = (QuerySubjectWrapper)meta;
			MetadataContext context = theQS.getMetadataContext();
			context.setMetadataContextOnV5MultiPartIdentifier(theNode);
		}
		else if (meta instanceof RelationshipWrapper){
			RelationshipWrapper theR = (RelationshipWrapper)meta;
			theR.setMetadataContextOnV5MultiPartIdentifier(theNode);
		}
	}
	
	
	/**
	 * Gives every V5 multi-part identifier below theNode the property "metadataContext" set to
	 * this context.
	 */
	public void setMetadataContextOnV5MultiPartIdentifier(IXQEQueryNode theNode){
		// 201030: node type of V5 multi-part identifiers
		IXQEQueryNode[] objs = theNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER,true);
		for (IXQEQueryNode obj:objs){
			obj.setPropertyValue("metadataContext",this);
		}		
	}
	
	/**
	 * Returns a copy of the wrapper's context parameters; any other query subject gets an empty
	 * list.
	 */
	public static List<Parameter> getLocalParameters(IQuerySubject qs){
		if (qs instanceof QuerySubjectWrapper){
			QuerySubjectWrapper theQS = (QuerySubjectWrapper)qs;
			return theQS.getMetadataContext().getParameters();
		}
		return new ArrayList<Parameter>();
	}
	
	/**
	 * The copy is taken under the context's monitor, the same lock held by wrapIntoQuerySubject
	 * and the instance addWrappers, so a concurrent wrap cannot change the list during the copy.
	 * Metadata that is not a subject wrapper gives an empty list.
	 */
	public static List<IMetadata>getRelationships(IMetadata qs) {
		List<IMetadata> result = new ArrayList<IMetadata>();
		if (qs instanceof QuerySubjectWrapper) {
			QuerySubjectWrapper theQS = (QuerySubjectWrapper) qs;
			MetadataContext context = theQS.getMetadataContext();
			synchronized (context) {
				result.addAll(context.wrappedRelationship);
			}
		}
		return result;
	}	
	
	/**
	 * Only query items that have a query subject are wrapped; everything else is returned
	 * unchanged. Wrapping the first item of a subject creates the wrapper for that whole subject.
	 */
	public IMetadata wrapMetadata(IMetadata metadata){
		if (metadata.getObjectType() != MetadataType.QUERY_ITEM){
			return metadata;
		}
		IQueryItem qi = (IQueryItem)metadata;
		IQuerySubject qs = qi.getQuerySubject();
		if (qs == null){
			return metadata;
		}
		return wrapIntoQuerySubject(qs, metadata);
	}
	
	//get or build wrapper QuerySubject and delegate
	private synchronized IMetadata wrapIntoQuerySubject(IQuerySubject qs, IMetadata qi){
		QuerySubjectWrapper qsWrapper = wrappedQuerySubject.get(qs.getV5UniqueName());
		// Relationships are wrapped only when the subject wrapper is first created, so each join
		// is processed once per subject per context.
		if(qsWrapper == null){
			qsWrapper = new QuerySubjectWrapper(qs);
			wrappedQuerySubject.put(qs.getV5UniqueName(),qsWrapper);
			//and join relationship if any
			List<IMetadata> joins = qs.getConnection().getRelationships();
			// Entries that are not relationships are skipped. When this subject is a join's left
			// side, one wrapper links this subject's wrapper to the unwrapped right object; if the
			// right object already has a wrapper, a second one links the two wrappers. The
			// right-side case mirrors this. Example: wrapping A and then B for a join A-B adds
			// A'-B, then A-B' and, when A' is found, A'-B'. A self-join takes only the left
			// branch.
			for (IMetadata joinObj : joins){
				if (!(joinObj instanceof IRelationship)){
					continue;
				}
				IRelationship join = (IRelationship)joinObj;
				IMetadata leftObj = join.getLeftRefObject();
				IMetadata rightObj = join.getRightRefObject();
				if (qs.getID().equals(leftObj.getID())){
					wrappedRelationship.add(new RelationshipWrapper(qsWrapper,rightObj,join));
					QuerySubjectWrapper existQS = wrappedQuerySubject.get(rightObj.getID());
					if (existQS != null){
						wrappedRelationship.add(new RelationshipWrapper(qsWrapper,existQS,join));
					}
				}else if  (qs.getID().equals(rightObj.getID())){
					wrappedRelationship.add(new RelationshipWrapper(leftObj,qsWrapper,join));
					QuerySubjectWrapper existQS = wrappedQuerySubject.get(leftObj.getID());
					if (existQS != null){
						wrappedRelationship.add(new RelationshipWrapper(existQS,qsWrapper,join));
					}
				}					
			}
		}
		return qsWrapper.getQueryItemWrapper(qi.getV5UniqueName());
	}
	
	/**
	 * True as soon as one element is a wrapper or belongs to a wrapped dimension; an empty list
	 * gives false.
	 */
	public static boolean hasWrappers(List<IMetadata> qsListToJoin) {
		for (IMetadata qs:qsListToJoin){
			if (isMetadataContextWrapper(qs)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Besides subject and item wrappers, metadata counts when the dimension reached from it is a
	 * dimension wrapper with a context. Relationship wrappers are not in the first check. Null
	 * metadata, a member without a level, and a query item that is not a property all give false.
	 */
	public static boolean isMetadataContextWrapper(IMetadata meta) {
		//metadata itself can be wrapper
		if ((meta instanceof QuerySubjectWrapper)||(meta instanceof QueryItemWrapper)){
			return true;
		}
		IDimension dim = null;
		if (meta != null){
			MetadataType objectType = meta.getObjectType();
			// Each case walks up to the owning dimension; types not listed leave dim null.
			switch (objectType) {
			case HIERARCHY:
				dim = ((IHierarchy)meta).getDimension();
				break;
			case LEVEL:
				dim = ((ILevel)meta).getHierarchy().getDimension();
				break;
			case MEMBER:
				ILevel level = ((IMember)meta).getLevel();
				if (level != null){
					dim = level.getHierarchy().getDimension();
				}
				break;
			case DIMENSION:
				dim = (IDimension)meta;
				break;
			case QUERY_ITEM:
				if (meta instanceof IProperty){
					dim = ((IProperty)meta).getHierarchy().getDimension();
				}
				break;
			default:
				break;
			}
		}
		if (dim instanceof AbstractDimensionWrapper){
			AbstractDimensionWrapper dimW = (AbstractDimensionWrapper)dim;
			return dimW.getMetadataContext() != null;
		}else{
			return false;
		}
	}
	
	/**
	 * Collects the distinct contexts of the subject wrappers in the list, keyed by their _MC_ name
	 * so each context is added once. Each context then adds all of its wrapped subjects and
	 * relationships. The graph is changed in place, while mp is copied and the copy is returned
	 * with the relationship wrappers added. List items that are not subject wrappers contribute
	 * nothing.
	 */
	public static HashMap<String,IMetadata> addWrappers(List<IMetadata>qsListToJoin, IUndirectedGraph graph, HashMap<String, IMetadata> mp) {
		HashMap<String,MetadataContext> requiredMetadataContexts = new HashMap<String,MetadataContext>();
		for (IMetadata qs:qsListToJoin){
			if (qs instanceof QuerySubjectWrapper){
				QuerySubjectWrapper wrapper = (QuerySubjectWrapper)qs;
				MetadataContext mc = wrapper.getMetadataContext();
				requiredMetadataContexts.put(mc.getMCName(), mc);				
			}
		}
		HashMap<String,IMetadata> newMap = new HashMap<String,IMetadata>(mp);
		for (MetadataContext mc: requiredMetadataContexts.values()){
			mc.addWrappers(graph,newMap);
		}
		return newMap;
	}	
	
	//add all the metadataContext's wrapped things to graph/mp
	private synchronized void addWrappers(IUndirectedGraph graph, HashMap<String,IMetadata> mp){
		for (QuerySubjectWrapper q: wrappedQuerySubject.values()){
			graph.addNode(q.getID());
		}
		for (RelationshipWrapper r: wrappedRelationship){
			int weight = RQPJoinPathFinder.Weight.Default.getWeight();
			graph.addEdge(r.getV5UniqueName(), r.getLeftRefObjectId(), r.getRightRefObjectId(), weight, false);
			mp.put(r.getV5UniqueName(), r);
		}		
	}
	
	//query subject bound to this metadata context, delegating to the source query subject
	private final class QuerySubjectWrapper implements IAccessedViaShortcut, IQuerySubject{
		
		private final IQuerySubject srcQuerySubject;
		/**
		 * Source item V5 unique names in the source's order. This gives getQueryItemsAndMeasures a
		 * stable order that the hash map lacks.
		 */
		private final List<String> queryItemUNames = new ArrayList<String>();
		/**
		 * Item wrappers keyed by source item V5 unique name; filled once in the constructor and
		 * not changed afterwards.
		 */
		private final HashMap<String, QueryItemWrapper> queryItemMap = new HashMap<String, QueryItemWrapper>();
		/**
		 * Set by the first generateSQLAST call and returned by every later one.
		 */
		private IXQEQueryNode sqlASTCache =null;
		/**
		 * Computed lazily by getID and reused afterwards.
		 */
		private String idString;
		private String nameString;
		/**
		 * Creation number from the context counter; compareTo uses it within one context.
		 */
		private final int uId;
		
		@Override
		public String toString(){
			return nameString;
		}
		
		/**
		 * Takes its counter value before creating the item wrappers, so the subject's uId is lower
		 * than its items'. Every entry from getQueryItemsAndMeasures is cast to IQueryItem,
		 * measures included.
		 */
		private QuerySubjectWrapper(IQuerySubject qs){
			super();
			uId = idCount.getAndIncrement();
			this.srcQuerySubject = qs;
			// For example, source name Orders in context 2 gives Orders_MC_2.
			nameString = qs.getName() + ((MetadataContext.this).getMCName());
			List<IMetadata> srcQIs = srcQuerySubject.getQueryItemsAndMeasures();
			for (IMetadata qi:srcQIs){
				String qiUName = qi.getV5UniqueName();
				queryItemUNames.add(qiUName);
				QueryItemWrapper qw = new QueryItemWrapper(this,(IQueryItem)qi);
				queryItemMap.put(qiUName,qw);
			}
		}
		
		private MetadataContext getMetadataContext(){
			return MetadataContext.this;
		}
		
		private IMetadata getQueryItemWrapper(String uQIName){
			return queryItemMap.get(uQIName);
		}

		@Override
		public MetadataConnection getConnection() {
			return srcQuerySubject.getConnection();
		}

		@Override
		public boolean isAccessible() {
			return srcQuerySubject.isAccessible();
		}

		@Override
		public void setParentMetadataObject(IMetadata parent) {
			return;
		}

		@Override
		public IMetadata getParentObjectSkipFolders() {
			return srcQuerySubject.getParentObjectSkipFolders();
		}

		@Override
		public boolean isMFW() {
			return srcQuerySubject.isMFW();
		}

		@Override
		public double getOrderOfMagnitude() {
			return srcQuerySubject.getOrderOfMagnitude();
		}

		@Override
		public List<IProcParameter> getStoredProcArgs() {
			return srcQuerySubject.getStoredProcArgs();
		}

		@Override
		public IMultiRequestHandle[] getHandles() {
			return srcQuerySubject.getHandles();
		}

		@Override
		public boolean getUseInJoinPath() {
			return srcQuerySubject.getUseInJoinPath();
		}

		@Override
		public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
			return srcQuerySubject.getDescendantMetadataObjectsSkipFolders();
		}

		@Override
		public boolean isAccessedViaShortcut() {
			return ((IAccessedViaShortcut)srcQuerySubject).isAccessedViaShortcut();
		}

		@Override
		public IShortcut getShortcut() {
			return ((IAccessedViaShortcut)srcQuerySubject).getShortcut();
		}

		@Override
		public void setShortcut(IShortcut shortcut) {
			((IAccessedViaShortcut)srcQuerySubject).setShortcut(shortcut);
		}

		private MetadataContext getOuterMetadataContext(){
			return MetadataContext.this;
		}
		
		//orders by context id, then by creation order within the same context
		@Override
		public int compareTo(Object other){
			if (equals(other)){
				return 0;
			}
			if (!(other instanceof QuerySubjectWrapper)){
				return -1;
			}
			QuerySubjectWrapper otherWrapper = (QuerySubjectWrapper) other;
			MetadataContext thisMc = this.getOuterMetadataContext();
			MetadataContext otherMc = otherWrapper.getOuterMetadataContext();
			if (thisMc == otherMc){
				return MetadataContext.compareInt(uId,otherWrapper.uId);
			}else{
				return MetadataContext.compareInt(thisMc.id,otherMc.id);
			}
		}

		@Override
		public String getUniqueName() {
			return srcQuerySubject.getUniqueName();
		}

		@Override
		public Set<String> getAvailableProperties() {
			return srcQuerySubject.getAvailableProperties();
		}

		@Override
		public Object getProperty(String propertyName) {
			if ("metadataContext".equals(propertyName)){
				return MetadataContext.this;
			}
			return srcQuerySubject.getProperty(propertyName);
		}

		@Override
		public IDataType getDataType() {
			return srcQuerySubject.getDataType();
		}

		@Override
		public IMetadata getParentObject() {
			return srcQuerySubject.getParentObject();
		}

		@Override
		public String getDefinitionType() {
			return srcQuerySubject.getDefinitionType();
		}

		@Override
		public String getGeneratedSQLOption() {
			return srcQuerySubject.getGeneratedSQLOption();
		}

		@Override
		public List<IMetadata> getChildMetadataObjects() {
			List<IMetadata> children = new ArrayList<IMetadata>();
			children.addAll(queryItemMap.values());
			return children;
		}

		@Override
		public List<IModelDataSource> getDataSources() {
			return srcQuerySubject.getDataSources();
		}

		@Override
		public List<IEmbeddedFilter> getFilters() {
			return srcQuerySubject.getFilters();
		}

		@Override
		public MetadataType getObjectType() {
			return srcQuerySubject.getObjectType();
		}

		@Override
		public List<IEmbeddedFilter> getPreviewFilters() {
			return srcQuerySubject.getPreviewFilters();
		}

		@Override
		public List<IEmbeddedFilter> getSecurityFilters() {
			return srcQuerySubject.getSecurityFilters();
		}

		@Override
		public String getV5UniqueName() {
			return getID();
		}

		@Override
		public List<IDeterminant> getDeterminants() {
			return srcQuerySubject.getDeterminants();
		}

		@Override
		public List<IColumnDependency> getColumnDependencies() {
			return srcQuerySubject.getColumnDependencies();
		}

		@Override
		public List<IMetadata> getQueryItemsAndMeasures() {
			List<IMetadata> result = new ArrayList<IMetadata>();
			for (String s:queryItemUNames){
				result.add(queryItemMap.get(s));
			}
			return result;
		}

		//source unique name with the context name appended to its second name part
		@Override
		public synchronized String getID() {
			if (idString != null){
				return idString;
			}
			String[] parts;
			try {
				parts = UniqueNameParser.parse(srcQuerySubject.getV5UniqueName(), -1);
				idString = UniqueNameGenerator.createSingleNamePart(parts[0]) + "." + 
							UniqueNameGenerator.createSingleNamePart(parts[1] + getMCName());
			} catch (UniqueNameParserException e) {
				throw new XQERuntimeException(e);
			}
			return idString;
		}

		@Override
		public boolean hasUniqueIndex() {
			return srcQuerySubject.hasUniqueIndex();
		}

		@Override
		public boolean hasChildMetadataObjects() {
			return srcQuerySubject.hasChildMetadataObjects();
		}

		@Override
		public String getSql() {
			return srcQuerySubject.getSql();
		}

		@Override
		public String getName() {
			return nameString;
		}

		@Override
		public IQuerySubject[] getQuerySubjectRefs() {
			return srcQuerySubject.getQuerySubjectRefs();
		}

		@Override
		public String getDescription() {
			return srcQuerySubject.getDescription();
		}

		@Override
		public String getScreenTip() {
			return srcQuerySubject.getScreenTip();
		}

		@SuppressWarnings("deprecation")
		@Override
		public String getUniqueID() {
			return srcQuerySubject.getUniqueID();
		}

		@Override
		public synchronized IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode, IQuerySubject querySubject) throws ParseException {
			if (sqlASTCache == null){
				sqlASTCache = srcQuerySubject.generateSQLAST(environment, ownerNode, this);
			}
			return sqlASTCache;
		}

		@Override
		public String getCaption() {
			return srcQuerySubject.getCaption();
		}

		@Override
		public BeanPropertySupport getBeanPropertySupport() {
			return srcQuerySubject.getBeanPropertySupport();
		}

		/**
		 * Each of the three wrapper kinds reports not hidden and not visible, whatever the source
		 * says.
		 */
		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public boolean isVisible(boolean inShortcut) {
			return false;
		}

		@Override
		public QuerySubjectTypeEnum getQuerySubjectType() {
			return srcQuerySubject.getQuerySubjectType();
		}

		@Override
		public QuerySubjectUsageEnum getQuerySubjectUsage() {
			return srcQuerySubject.getQuerySubjectUsage();
		}

		@Override
		public boolean isDMR() {
			return srcQuerySubject.isDMR();
		}

		@Override
		public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
			return srcQuerySubject.getQuerySubjectUseLocalCache();
		}

		@Override
		public String getQuerySubjectDataCacheExpiry() {
			return srcQuerySubject.getQuerySubjectDataCacheExpiry();
		}

		@Override
		public Boolean getInvolvedInJoins() {
			return srcQuerySubject.getInvolvedInJoins();
		}

		@Override
		public void setInvolvedInJoins(boolean b) {
			srcQuerySubject.setInvolvedInJoins(b);
		}

		@Override
		public SelectListControl getSelectListControl() {
			return SelectListControl.AUTOMATIC;
		}

	}
	
	/**
	 * Passes most calls to the source item. Parent and query subject are the owning subject
	 * wrapper, so moving upward stays inside this context, and the ID is rebuilt from that
	 * wrapper's ID.
	 */
	private final class QueryItemWrapper implements IQueryItem{
		
		private final QuerySubjectWrapper qsWrapper;
		private final IQueryItem srcQueryItem;
		private String idString;
		private final int uId;
		
		private QueryItemWrapper(QuerySubjectWrapper qsOwner, IQueryItem qi){
			super();
			// Takes a counter value after its subject wrapper's, because it is created inside that
			// wrapper's constructor.
			uId = idCount.getAndIncrement();
			qsWrapper = qsOwner;
			srcQueryItem = qi;
		}
		
		@Override
		public String toString(){
			return this.getID();
		}
		
		private MetadataContext getOuterMetadataContext(){
			return MetadataContext.this;
		}
		
		@Override
		public int compareTo(Object other){
			if (equals(other)){
				return 0;
			}
			if (!(other instanceof QueryItemWrapper)){
				return -1;
			}
			QueryItemWrapper otherWrapper = (QueryItemWrapper) other;
			MetadataContext thisMc = this.getOuterMetadataContext();
			MetadataContext otherMc = otherWrapper.getOuterMetadataContext();
			if (thisMc == otherMc){
				return MetadataContext.compareInt(uId,otherWrapper.uId);
			}else{
				return MetadataContext.compareInt(thisMc.id,otherMc.id);
			}
		}
		
		@Override
		public String getUniqueName() {
			return srcQueryItem.getUniqueName();
		}

		@Override
		public Set<String> getAvailableProperties() {
			return srcQueryItem.getAvailableProperties();
		}

		@Override
		public String getUsage() {
			return srcQueryItem.getUsage();
		}

		@Override
		public String getExpression() {
			return srcQueryItem.getExpression();
		}

		@Override
		public Object getProperty(String propertyName) {
			if ("metadataContext".equals(propertyName)){
				return MetadataContext.this;
			}
			return srcQueryItem.getProperty(propertyName);
		}

		@Override
		public ILevel getLevel() {
			return srcQueryItem.getLevel();
		}

		@Override
		public IDataType getDataType() {
			return srcQueryItem.getDataType();
		}

		@Override
		public IHierarchy getHierarchy() {
			return srcQueryItem.getHierarchy();
		}

		@Override
		public MetadataConnection getConnection() {
			return srcQueryItem.getConnection();
		}

		@Override
		public boolean isFact() {
			return srcQueryItem.isFact();
		}

		@Override
		public IMetadata getParentObject() {
			return qsWrapper;
		}

		@Override
		public IQuerySubject getQuerySubject() {
			return qsWrapper;
		}

		@Override
		public String getRegularAggregate() {
			return srcQueryItem.getRegularAggregate();
		}

		@Override
		public String getSemiAggregate() {
			return srcQueryItem.getSemiAggregate();
		}

		@Override
		public List<IMetadata> getChildMetadataObjects() {
			return srcQueryItem.getChildMetadataObjects();
		}

		@Override
		public boolean isNullable() {
			return srcQueryItem.isNullable();
		}

		@Override
		public int getDatatypeSize() {
			return srcQueryItem.getDatatypeSize();
		}

		@Override
		public int getDatatypePrecision() {
			return srcQueryItem.getDatatypePrecision();
		}

		@Override
		public MetadataType getObjectType() {
			return srcQueryItem.getObjectType();
		}

		@Override
		public int getDatatypeScale() {
			return srcQueryItem.getDatatypeScale();
		}

		@Override
		public String getDatatypeName() {
			return srcQueryItem.getDatatypeName();
		}

		@Override
		public String getFormat() {
			return srcQueryItem.getFormat();
		}

		@Override
		public String getV5UniqueName() {
			return getID();
		}

		@Override
		public String getCurrency() {
			return srcQueryItem.getCurrency();
		}

		@Override
		public boolean isProperty() {
			return srcQueryItem.isProperty();
		}

		@Override
		public boolean isBusinessKey() {
			return srcQueryItem.isBusinessKey();
		}

		@Override
		public synchronized String getID() {
			if (idString != null){
				return idString;
			}
			idString = UniqueNameGenerator.appendUniqueName(qsWrapper.getV5UniqueName(),srcQueryItem.getName());
			return idString;
		}

		@Override
		public String getExpressionOrExternalName() {
			return srcQueryItem.getExpressionOrExternalName();
		}

		@Override
		public boolean hasChildMetadataObjects() {
			return srcQueryItem.hasChildMetadataObjects();
		}

		@Override
		public String getName() {
			return srcQueryItem.getName();
		}

		@Override
		public String getDescription() {
			return srcQueryItem.getDescription();
		}

		@Override
		public String getScreenTip() {
			return srcQueryItem.getScreenTip();
		}

		@SuppressWarnings("deprecation")
		@Override
		public String getUniqueID() {
			return srcQueryItem.getUniqueID();
		}

		@Override
		public String getCaption() {
			return srcQueryItem.getCaption();
		}

		@Override
		public BeanPropertySupport getBeanPropertySupport() {
			return srcQueryItem.getBeanPropertySupport();
		}

		@Override
		public boolean isDMR() {
			return srcQueryItem.isDMR();
		}

		@Override
		public boolean isMFW() {
			return srcQueryItem.isMFW();
		}

		@Override
		public boolean isAccessible() {
			return srcQueryItem.isAccessible();
		}

		@Override
		public IMultiRequestHandle[] getHandles() {
			return srcQueryItem.getHandles();
		}

		@Override
		public IMetadata getParentObjectSkipFolders() {
			return srcQueryItem.getParentObjectSkipFolders();
		}

		@Override
		public void setParentMetadataObject(IMetadata parent) {
			return;
		}

		@Override
		public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
			return srcQueryItem.getDescendantMetadataObjectsSkipFolders();
		}

		@Override
		public IFacet getFacet() {
			return srcQueryItem.getFacet();
		}

		@Override
		public boolean isVisible(boolean inShortcut) {
			return false;
		}

		@Override
		public boolean isHidden() {
			return false;
		}
	}
	
	/**
	 * Each side may be a subject wrapper or an unwrapped source object, as wrapIntoQuerySubject
	 * chose. ID, name, V5 unique name and unique ID all return the string built in the
	 * constructor, while getUniqueName returns the source's.
	 */
	private final class RelationshipWrapper implements IRelationship{
		
		private final IRelationship srcRelationship;
		
		private final IMetadata left;
		private final IMetadata right;
		private final String idString;
		private final int uId;
		
		private RelationshipWrapper(IMetadata leftObj, IMetadata rightObj,IRelationship relationship){
			super();
			uId = idCount.getAndIncrement();
			left = leftObj;
			right = rightObj;
			srcRelationship = relationship;
			// Fixed at construction from the two sides' IDs at that moment. For example, context 1
			// with side IDs X and Y gives RelationshipWrapper_MC_1X_to_Y.
			idString = "RelationshipWrapper" + ((MetadataContext.this).getMCName()) + left.getID() + "_to_" + right.getID();
		}
		
		@Override
		public String toString(){
			return idString;
		}
		
		private MetadataContext getOuterMetadataContext(){
			return MetadataContext.this;
		}
		
		@Override
		public int compareTo(Object other){
			if (equals(other)){
				return 0;
			}
			if (!(other instanceof RelationshipWrapper)){
				return -1;
			}
			RelationshipWrapper otherWrapper = (RelationshipWrapper) other;
			MetadataContext thisMc = this.getOuterMetadataContext();
			MetadataContext otherMc = otherWrapper.getOuterMetadataContext();
			if (thisMc == otherMc){
				return MetadataContext.compareInt(uId,otherWrapper.uId);
			}else{
				return MetadataContext.compareInt(thisMc.id,otherMc.id);
			}
		}		
		
		
		@Override
		public String getUniqueName() {
			return srcRelationship.getUniqueName();
		}

		@Override
		public Set<String> getAvailableProperties() {
			return srcRelationship.getAvailableProperties();
		}

		@Override
		public Object getProperty(String propertyName) {
			if ("metadataContext".equals(propertyName)){
				return MetadataContext.this;
			}
			return srcRelationship.getProperty(propertyName);
		}

		@Override
		public IDataType getDataType() {
			return srcRelationship.getDataType();
		}

		@Override
		public MetadataConnection getConnection() {
			return srcRelationship.getConnection();
		}

		@Override
		public IMetadata getParentObject() {
			return srcRelationship.getParentObject();
		}

		@Override
		public IMetadata getLeftRefObject() {
			return left;
		}

		@Override
		public IMetadata getRightRefObject() {
			return right;
		}

		@Override
		public String getLeftRefObjectId() {
			return left.getID();
		}

		@Override
		public List<IMetadata> getChildMetadataObjects() {
			return srcRelationship.getChildMetadataObjects();
		}

		@Override
		public String getRightRefObjectId() {
			return right.getID();
		}

		@Override
		public MetadataType getObjectType() {
			return srcRelationship.getObjectType();
		}

		@Override
		public String getExpression() {
			return srcRelationship.getExpression();
		}

		@Override
		public Enum<Cardinality> getLeftCardinality() {
			return srcRelationship.getLeftCardinality();
		}

		@Override
		public Enum<Cardinality> getRightCardinality() {
			return srcRelationship.getRightCardinality();
		}

		@Override
		public String getV5UniqueName() {
			return getID();
		}

		@Override
		public boolean isMany(Enum<Cardinality> cardinality) {
			return srcRelationship.isMany(cardinality);
		}

		@Override
		public boolean isOne(Enum<Cardinality> cardinality) {
			return srcRelationship.isOne(cardinality);
		}

		@Override
		public String getID() {
			return idString;
		}

		@Override
		public boolean isDummy() {
			return srcRelationship.isDummy();
		}

		@Override
		public boolean hasChildMetadataObjects() {
			return srcRelationship.hasChildMetadataObjects();
		}

		@Override
		public String getName() {
			return getID();
		}

		@Override
		public JoinFilterType getJoinFilterType() {
			return srcRelationship.getJoinFilterType();
		}

		@Override
		public String getDescription() {
			return srcRelationship.getDescription();
		}

		@Override
		public String getScreenTip() {
			return srcRelationship.getScreenTip();
		}

		@SuppressWarnings("deprecation")
		@Override
		public String getUniqueID() {
			return getID();
		}

		@Override
		public String getCaption() {
			return srcRelationship.getCaption();
		}

		@Override
		public BeanPropertySupport getBeanPropertySupport() {
			return srcRelationship.getBeanPropertySupport();
		}

		@Override
		public boolean isDMR() {
			return srcRelationship.isDMR();
		}
		
		private MetadataContext getMetadataContext(){
			return MetadataContext.this;
		}
		
		/**
		 * Stamps this context only on identifiers with more than two name parts whose first two
		 * parts, joined as a unique name, equal the ID of the source subject behind a wrapped
		 * side. Sides that are not subject wrappers never match, and identifiers with two or fewer
		 * parts are skipped. Every descendant found is cast to V5MultiPartIdentifier.
		 */
		private void setMetadataContextOnV5MultiPartIdentifier(IXQEQueryNode theNode){
			// 201030: node type of V5 multi-part identifiers
			IXQEQueryNode[] objs = theNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
			for (IXQEQueryNode  obj:objs){
				V5MultiPartIdentifier identifier = (V5MultiPartIdentifier)obj;
				String[] parts = identifier.getNameParts();
				if (parts.length > 2){
					String uName = UniqueNameGenerator.createUniqueName(parts[0], parts[1]); 
					// Compared with the source subject's ID, not the wrapper's suffixed ID; when
					// both sides match, the same property is simply set twice.
					if (left instanceof QuerySubjectWrapper && uName.equals(((QuerySubjectWrapper)left).srcQuerySubject.getID())){
						obj.setPropertyValue("metadataContext", getMetadataContext());
					}
					if (right instanceof QuerySubjectWrapper && uName.equals(((QuerySubjectWrapper)right).srcQuerySubject.getID())){
						obj.setPropertyValue("metadataContext", getMetadataContext());
					}
				}
			}
		}

		@Override
		public boolean isMFW() {
			return srcRelationship.isMFW();
		}

		@Override
		public String getFJOAdvancedProperty() {
			return srcRelationship.getFJOAdvancedProperty();
		}

		@Override
		public IMetadata getParentObjectSkipFolders() {
			return srcRelationship.getParentObjectSkipFolders();
		}

		@Override
		public void setParentMetadataObject(IMetadata parent) {
			return;
		}

		@Override
		public boolean isAccessible() {
			return srcRelationship.isAccessible();
		}

		@Override
		public IMultiRequestHandle[] getHandles() {
			return srcRelationship.getHandles();
		}

		@Override
		public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
			return srcRelationship.getDescendantMetadataObjectsSkipFolders();
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public boolean isVisible(boolean inShortcut) {
			return false;
		}
	}
		
	//parameter keeping its values locally
	private final class ParameterWrapper extends Parameter{
		
		/**
		 * Holds this parameter's values; createParameter adds exactly one string value.
		 */
		private final ParameterValues localValues = new ParameterValues(this);
		private final boolean checkPrimarySecondary;
		
		
		private ParameterWrapper(String parameterName, boolean checkPrimary) {
			super(parameterName);
			// Final and set only here, so a parameter's checkPS flag cannot change after creation.
			this.checkPrimarySecondary = checkPrimary;
		}
		

		@Override
		public void addValue(String value) {
			localValues.addValue(value);
			
		}

		
		@Override
		public IValue[] getParameterValues() {
			// Converts each stored item to its value in stored order. Each item must be a
			// SimpleParameterValueItem, or the cast fails; an empty store gives an empty array.
			IValue[] values = new Value[localValues.size()];
			for (int i=0; i< values.length; i++){
				SimpleParameterValueItem valueItem = (SimpleParameterValueItem)localValues.get(i);
				values[i] = valueItem.getValueFromInternalValue();
			}
			return values;
		}
		
	}

	
}
