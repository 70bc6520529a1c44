/*
 * Builds and maintains one DMR cube that wraps the model metadata of a connection. The constructor
 * seeds the cube with two placeholder dimensions, a tag dimension for complete tuples and one
 * merged Measures dimension. After that, getWrapper maps each model object (dimension, hierarchy,
 * level, member, query item, filter, calculation, shortcut or scope relationship) to its wrapper.
 * It creates some wrappers on first request and records each pair in lookup maps kept in both
 * directions. Hierarchy and level lookups first ask the parent wrapper for its children, so a
 * dimension wrapper has to exist before its descendants are requested. V5 query-spec dimensions
 * and facts can also become synthetic dimensions and measures, and the cube holds per-query
 * settings such as governors, detail filters and V5 query sets.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Dimension;
import com.norbevia.xqe.ast.v5.query.V5Fact;
import com.norbevia.xqe.ast.v5.query.V5Key;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Cube;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.SortItem;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.TabStreamWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionCacheManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

public class CubeWrapper extends Cube
{
	private static final String DESCRIPTION = "";
	private INamespace rootNamespace;
	/**
	 * The single Measures dimension of this cube. The measures of every measures dimension passed
	 * to addDimension are merged into it, and createMeasuresDimension and
	 * createAndReturnMeasuresDimension always set measuresDim, measuresHier and measuresLevel
	 * together.
	 */
	private Dimension measuresDim = null;
	private Hierarchy measuresHier = null;
	private Level measuresLevel = null;
	private Map<IMetadata, IMetadata> wrappedToWrapperMap; // maps from delegate
															// to wrapper, and
	private Map<IMetadata, IMetadata> wrappedToWrapperMapReverseLookup; // from
																	// wrapper
																	// to
																	// delegate.
	private Lock wrappedToWrapperReadLock;
	/**
	 * Comes from the same fair ReentrantReadWriteLock as wrappedToWrapperReadLock. Both directions
	 * of the wrapped/wrapper maps are written under it in one step, so the forward and reverse
	 * maps stay in step.
	 */
	private Lock wrappedToWrapperWriteLock;
	private Lock hierarchyToMonoDimReadLock;
	/**
	 * Guards the two mono-dimension maps in the same way, with its own fair lock, so mono lookups
	 * never wait on the general wrapper maps.
	 */
	private Lock hierarchyToMonoDimWriteLock;
	/**
	 * Holds two kinds of pair from createMonoDimension: a model hierarchy mapped to the
	 * HierarchyWrapper of its mono dimension, and the wrapped model dimension mapped to the mono
	 * dimension itself. getWrapperFromMap reads it before wrappedToWrapperMap for hierarchies.
	 */
	private Map<IMetadata, IMetadata> hierarchyToMonoDimensionHierarchy;
	private Map<IMetadata, IMetadata> hierarchyToMonoDimensionHierarchyReverseLookup;

	/**
	 * The least number of parts a measure unique name must parse into in
	 * getMeasureDimensionV5UniqueName.
	 */
	public final static int THREE = 3;
	public final static String MEASURES = "Measures"; //$NON-NLS-1$
	private final static String RIGHT_BRACKET = "]"; //$NON-NLS-1$
	private final static String DOUBLE_RIGHT_BRACKET = "]]"; //$NON-NLS-1$
	private final static String DEFAULTMEASURE = "DefaultMeasure"; //$NON-NLS-1$
	private final static String MEASURE_DESCRIPTION = "Measure containing all measure from all name space."; //$NON-NLS-1$
	
	protected final static String MISSING_DIMENSION_MESSAGE = "Dimension missing from cubeWrapper."; //$NON-NLS-1$
	public static final String MISSING_METADATA_WRAPPER_MESSAGE = "Metadata missing from cubeWrapper."; //$NON-NLS-1$
	private final static String MISSING_QUERYITEM_MESSAGE = "Unable to find QueryItem."; //$NON-NLS-1$
	public static final String MONO_DIMENSION_DESCRIPTION = "Mono hierarchy dimension"; //$NON-NLS-1$
	public static final String DYNAMIC_DIMENSION_DESCRIPTION = "Dynamic dimension"; //$NON-NLS-1$
	
	final static String UNDERSCORE = "_"; //$NON-NLS-1$

	public static final String DUMMY = "dummy"; //$NON-NLS-1$
	public static final String SECOND_DUMMY = "secondDummy"; //$NON-NLS-1$

	public static final String TRUE = "true"; //$NON-NLS-1$
	public static final String ALL = "all"; //$NON-NLS-1$

	public static final String TAG_DIM_NAME = "tagDimension"; //$NON-NLS-1$
	public static final String TAG_COMPLETETUPLE_LEVEL_NAME = "tagLevelForCompleteTuple"; //$NON-NLS-1$
	public static final String TAG_COMPLETETUPLE_NAME = "tagCompleteTuple"; //$NON-NLS-1$

	private final static String DUMMY_DESCRIPTION = "Dummy dimension, with a single hierarchy, with a single level" //$NON-NLS-1$
			+ "that has a single root member 'all'"; //$NON-NLS-1$
	private final static String NAME = "name"; //$NON-NLS-1$
	private final static String REFDATAITEM = "refDataItem"; //$NON-NLS-1$

	/**
	 * getDetailFilters hands out this same list, so callers see filters added later and can change
	 * the list themselves.
	 */
	private List<CogMDXDetailFilter> detailFilters = new ArrayList<CogMDXDetailFilter>();

	// RQP: plan the query for optimization
	private RQPPrePlan rqpPrePlan = null;

	// TabularStreaming: To Store TabularStreamWrapper
	private TabStreamWrapper mTabStreamWrapper = null;

	// TabStream: Name of the Tabular ResultSet to be extracted,
	// In case of a Tabular MetadataProvider, this is the set to
	// be used for the query execution.
	private String mTabularResultSetName = null;

	// design mode: boolean value to mark whether it is in design mode
	private boolean mDesignMode;

	// direct
	private boolean relxtabDirect = false;

	// extracube
	private V5QuerySet v5QuerySetForV5Source = null;
	private V5QuerySet v5QuerySetForSubQueryInDetailFilter = null;

	// CSQL metadata context - a tag level used for complete tuple
	private Level tagCompleteTupleLevel = null;

	// XQE Parameters
	private Governors mGovernors = null;

	// CSQL metadata context cube parameters
	private ArrayList<String> cubeParameters = null;

	// whether to load only members and member properties - single query loading,
	// not from metadata context
	private boolean singleQueryLoading = false;

	// metadata context manager
	private DimensionCacheManager dimManager = null;
	
	// fetch top N members
	private String fetchTopN = null; 

	/**
	 * setConnection must run before createDummies and createTagDimension, because they copy
	 * getConnection() onto each new hierarchy and level.
	 */
	public CubeWrapper(MetadataConnection connection, Governors governors)
	{
		INamespace rRootNamespace = connection.getRootNamespace();
		// set governors
		mGovernors = governors;

		this.rootNamespace = rRootNamespace;
		// Without a root namespace, the connection's model name supplies both the name and the
		// caption.
		if (rootNamespace != null)
		{
			this.name = rootNamespace.toString();
			this.caption = rootNamespace.getCaption();
		}
		else
		{
			this.name = connection.getModelName();
			this.caption = connection.getModelName();
		}
		this.namespace = rRootNamespace;

		// Design mode is on only when governors exist and report Boolean.TRUE; setGovernors
		// recomputes it the same way, so the two stay consistent.
		mDesignMode = (mGovernors != null) && (mGovernors.getDesignMode() == Boolean.TRUE);

		setConnection(connection);

		// Create a dummy dimension
		Dimension dim =
				createDummies(DUMMY, DUMMY_DESCRIPTION, DimensionTypeEnum.REGULAR);
		
		// Create a second dummy dimension
		Dimension dim2 =
				createDummies(SECOND_DUMMY, DUMMY_DESCRIPTION, DimensionTypeEnum.REGULAR);

		// for this dimensions - set properties that they are manual - represent
		// calculated stuff
		dim.setProperty("isManual", TRUE); //$NON-NLS-1$
		dim2.setProperty("isManual", TRUE); //$NON-NLS-1$

		// createDummies always builds exactly one hierarchy with one level, so index 0 is always
		// present here.
		Hierarchy hier = (Hierarchy) dim.getHierarchies().get(0);
		hier.setProperty("isManual", TRUE); //$NON-NLS-1$
		Hierarchy hier2 = (Hierarchy) dim2.getHierarchies().get(0);
		hier2.setProperty("isManual", TRUE); //$NON-NLS-1$

		Level level = (Level) hier.getLevel(0);
		level.setProperty("isManual", TRUE); //$NON-NLS-1$
		Level level2 = (Level) hier2.getLevel(0);
		level2.setProperty("isManual", TRUE); //$NON-NLS-1$

		// Each placeholder hierarchy gets one member named all. It is passed to addMember as both
		// arguments, listed as a child object and set as the hierarchy's default member, so the
		// placeholder resolves to that single member.
		Member allMember = new Member(ALL);
		allMember.setUniqueName(buildAllMemberUniqueName(hier));
		level.addMember(allMember, allMember);
		level.addChildMetadataObject(allMember);
		hier.setDefaultMember(allMember);

		Member allMember2 = new Member(ALL);
		allMember2.setUniqueName(buildAllMemberUniqueName(hier2));
		level2.addMember(allMember2, allMember2);
		level2.addChildMetadataObject(allMember2);
		hier2.setDefaultMember(allMember2);
		
		// Create the tag dimension used for complete tuples
		createTagDimension();

		// Initialize data members for holding query structure
		this.wrappedToWrapperMap = new HashMap<IMetadata, IMetadata>();
		// A fair lock hands itself to waiting threads roughly in arrival order.
		ReadWriteLock lock = new ReentrantReadWriteLock(true);
		this.wrappedToWrapperReadLock = lock.readLock();
		this.wrappedToWrapperWriteLock = lock.writeLock();
		this.wrappedToWrapperMapReverseLookup =
				new HashMap<IMetadata, IMetadata>();

		this.hierarchyToMonoDimensionHierarchy =
				new HashMap<IMetadata, IMetadata>();
		ReadWriteLock lock2 = new ReentrantReadWriteLock(true);
		this.hierarchyToMonoDimReadLock = lock2.readLock();
		this.hierarchyToMonoDimWriteLock = lock2.writeLock();
		this.hierarchyToMonoDimensionHierarchyReverseLookup =
				new HashMap<IMetadata, IMetadata>();

		// Creating the Measures dimension eagerly means measuresDim, measuresHier and
		// measuresLevel are set before any measure is wrapped.
		createMeasuresDimension();

		// The creation timestamp is taken from the current calendar time.
		createdDate = DataValueFactory.createTimestampValue();
		this.createdDate.set(Calendar.getInstance());

		this.description = DESCRIPTION;
	}

	/**
	 * Builds tagDimension like the other placeholders, with an all member. It then adds a second
	 * level under the hierarchy holding the single member tagCompleteTuple, which is passed the
	 * all member as addMember's second argument. getTagCompleteTupleLevel exposes that second
	 * level.
	 */
	protected void createTagDimension()
	{
		Dimension tagDimension =
				createDummies(TAG_DIM_NAME, TAG_DIM_NAME,
						DimensionTypeEnum.REGULAR);

		// for this dimensions - set properties that they are manual - represent
		// calculated stuff
		tagDimension.setProperty("isManual", TRUE); //$NON-NLS-1$

		Hierarchy tagHier = (Hierarchy) tagDimension.getHierarchies().get(0);
		tagHier.setProperty("isManual", TRUE); //$NON-NLS-1$

		Level tagAlllevel = (Level) tagHier.getLevel(0);
		tagAlllevel.setProperty("isManual", TRUE); //$NON-NLS-1$

		Member tagAllMember = new Member(ALL);
		tagAllMember.setUniqueName(buildAllMemberUniqueName(tagHier));
		tagAlllevel.addMember(tagAllMember, tagAllMember);
		tagAlllevel.addChildMetadataObject(tagAllMember);
		tagHier.setDefaultMember(tagAllMember);

		// The unique name is built from the dimension name twice plus the level name, which
		// follows how createDummies names the first level.
		tagCompleteTupleLevel = new Level();
		tagCompleteTupleLevel.setProperty("isManual", TRUE);//$NON-NLS-1$
		tagCompleteTupleLevel.setName(TAG_COMPLETETUPLE_LEVEL_NAME);
		tagCompleteTupleLevel.setConnection(getConnection());
		tagHier.addLevel(tagCompleteTupleLevel);
		tagHier.addChildMetadataObject(tagCompleteTupleLevel);
		tagCompleteTupleLevel.setHierarchy(tagHier);
		tagCompleteTupleLevel
				.setUniqueName(UniqueNameGenerator.createUniqueName(
						TAG_DIM_NAME, TAG_DIM_NAME, TAG_COMPLETETUPLE_LEVEL_NAME));

		Member tagMember = new Member(TAG_COMPLETETUPLE_NAME);
		tagMember.setUniqueName(UniqueNameGenerator.appendUniqueName(
				tagCompleteTupleLevel.getUniqueName(), TAG_COMPLETETUPLE_NAME));
		tagCompleteTupleLevel.addMember(tagMember, tagAllMember);
		tagCompleteTupleLevel.addChildMetadataObject(tagMember);
	}

	/**
	 * The unique name of an all member is the hierarchy unique name with all appended as one more
	 * part.
	 */
	private String buildAllMemberUniqueName(IHierarchy hier)
	{
		return UniqueNameGenerator.appendUniqueName(hier.getUniqueName(), ALL);
	}

	public List<CogMDXDetailFilter> getDetailFilters()
	{
		return detailFilters;
	}

	public void addDetailFilter(CogMDXDetailFilter detailFilter)
	{
		detailFilters.add(detailFilter);
	}	

	/**
	 * Regular dimensions go straight to the base cube. A measures dimension is never added itself:
	 * it is mapped to the shared measuresDim, its measures are wrapped into it, and the
	 * cardinality grows by the number of newly wrapped measures. Example: with cardinality 5 and
	 * an added dimension holding 3 measures, 1 of them already wrapped, the cardinality becomes 7.
	 */
	public void addDimension(IDimension dim)
	{
		if (!dim.isMeasuresDimension())
		{
			super.addDimension(dim);
			return;
		}

		if (measuresDim == null)
		{
			createMeasuresDimension();
		}

		addChildWrapperObject(dim, measuresDim);
		int measuresCount = wrapMeasures(dim);
		measuresDim.setCardinality(measuresDim.getCardinality() + measuresCount);
	}

	/**
	 * Walks folders recursively and counts only measures that had no wrapper yet. Adding the same
	 * measures dimension twice therefore creates no duplicates and adds 0 to the cardinality.
	 */
	private int wrapMeasures(IMetadata metadata)
	{
		int measuresCount = 0;
		List<IMetadata> list = metadata.getChildMetadataObjects();
		for (IMetadata child : list)
		{
			if (child.getObjectType() == MetadataType.FOLDER)
			{
				measuresCount += wrapMeasures(child);
			}
			else if (child.getObjectType() == MetadataType.MEMBER
					&& ((IMember) child).isMeasure())
			{
				IMeasure measure = (IMeasure) child;
				if (getWrapper(measure) == null)
				{
					createMeasure(measure);
					measuresCount += 1;
				}
			}
		}
		return measuresCount;
	}

	/**
	 * Builds the Measures placeholder with the MEASURE type and gives its single level the fixed
	 * name MeasuresLevel, replacing the name createDummies set.
	 */
	private void createMeasuresDimension()
	{
		measuresDim =
				createDummies(MEASURES, MEASURE_DESCRIPTION,
						DimensionTypeEnum.MEASURE);
		measuresHier = (Hierarchy) measuresDim.getDefaultHierarchy();
		measuresLevel = (Level) measuresHier.getLevels().get(0);
		measuresLevel.setUniqueName(UniqueNameGenerator.createUniqueName(
				MEASURES, MEASURES, "MeasuresLevel")); //$NON-NLS-1$
	}

	// create dummy dimension with a single hierarchy and a single level
	private Dimension createDummies(String name, String description,
			DimensionTypeEnum dimType)
	{
		// The hierarchy and the level both take the dimension's name, so their unique names repeat
		// it two and three times. The dimension goes to the base cube directly, which skips the
		// measures merge in this class's addDimension.
		Dimension dummyDim = createDummyDimension(name, description, dimType);

		Hierarchy dummyHierarchy = new Hierarchy();
		dummyHierarchy.setName(dummyDim.getName());
		dummyHierarchy.setUniqueName(UniqueNameGenerator.createUniqueName(
				dummyDim.getName(), dummyDim.getName()));
		dummyHierarchy.setConnection(getConnection());
		dummyDim.addHierarchy(dummyHierarchy);
		dummyDim.addChildMetadataObject(dummyHierarchy);
		dummyHierarchy.setDimension(dummyDim);

		Level dummyLevel = new Level();
		dummyLevel.setName(dummyDim.getName());
		dummyLevel.setUniqueName(UniqueNameGenerator.createUniqueName(
				dummyDim.getName(), dummyDim.getName(), dummyDim.getName()));
		dummyLevel.setConnection(getConnection());
		dummyHierarchy.addLevel(dummyLevel);
		dummyHierarchy.addChildMetadataObject(dummyLevel);
		dummyLevel.setHierarchy(dummyHierarchy);

		dummyDim.setDefaultHierarchy(dummyHierarchy);
		dummyDim.setHierarchy(dummyHierarchy);

		super.addDimension(dummyDim);
		return dummyDim;
	}

	private Dimension createDummyDimension(String name, String description,
			DimensionTypeEnum dimType)
	{
		return createDummyDimension(name, description, dimType, null);
	}

	/**
	 * With a dimension to wrap, this builds a MonoHierarchyDimension bound to this cube; otherwise
	 * it builds a plain Dimension. Either way the unique name has the given name as its one part,
	 * and the dimension is marked initialised with member rollup off.
	 */
	private Dimension createDummyDimension(String name, String description,
			DimensionTypeEnum dimType, IDimension toWrap)
	{
		Dimension dummyDim = null;
		if (toWrap != null)
		{
			dummyDim = new MonoHierarchyDimension(name, this, toWrap);
		}
		else
		{
			dummyDim = new Dimension(name);
		}
		dummyDim.setCaption(name);
		dummyDim.setCube(this);
		dummyDim.setDescription(description);
		dummyDim.setType(dimType);
		dummyDim.setUniqueName(UniqueNameGenerator.createUniqueName(name));

		dummyDim.setV5UniqueName(UniqueNameGenerator.createV5UniqueName(dummyDim));
		dummyDim.setInitialised();
		dummyDim.setMembersRollup(false);
		return dummyDim;
	}

	// Create mono-hierarchy dimension
	public IDimension createMonoDimension(DimensionWrapper dim,
			IHierarchy hierarchy)
	{
		// The mono dimension is named after the source dimension and hierarchy; for example,
		// Products and ByLine give Products_ByLine. It keeps the source's V5 unique name and
		// rollup flag.
		StringBuilder sb = new StringBuilder(dim.getName());
		sb.append(UNDERSCORE);
		sb.append(hierarchy.getName());
		Dimension monoDim =
				createDummyDimension(sb.toString(), MONO_DIMENSION_DESCRIPTION,
						DimensionTypeEnum.REGULAR, dim.getWrappedDimension());
		monoDim.setV5UniqueName(dim.getV5UniqueName());
		monoDim.setMembersRollup(dim.getMembersRollup());
		addDimension(monoDim);
		// The hierarchy wrapper is attached after addDimension, and to the mono dimension rather
		// than to the source dimension wrapper.
		HierarchyWrapper hierWrapper = new HierarchyWrapper(monoDim, hierarchy);
		monoDim.addHierarchy(hierWrapper);

		// The model dimension behind the source wrapper is looked up so that it can be mapped to
		// the mono dimension as well.
		IMetadata wrappedDim = getWrapped(dim);

		hierarchyToMonoDimWriteLock.lock();
		try
		{
			// Both pairs are stored under one write lock. A later getWrapper on the hierarchy then
			// returns the mono hierarchy wrapper, and the reverse map leads from either new object
			// back to its model object.
			hierarchyToMonoDimensionHierarchy.put(hierarchy, hierWrapper);
			hierarchyToMonoDimensionHierarchyReverseLookup.put(hierWrapper,
					hierarchy);

			hierarchyToMonoDimensionHierarchy.put(wrappedDim, monoDim);
			hierarchyToMonoDimensionHierarchyReverseLookup.put(monoDim,
					wrappedDim);
		}
		finally
		{
			hierarchyToMonoDimWriteLock.unlock();
		}
		
		if(monoDim instanceof MonoHierarchyDimension)
		{
			((MonoHierarchyDimension)monoDim).setMetadataContext(dim.getMetadataContext());
		}

		return monoDim;
	}

	/**
	 * Builds a unique name from the first two parts of a measure's unique name. Example: the parts
	 * D, H, L and M give createUniqueName of D and H. A name that cannot be parsed returns null,
	 * and fewer than three parts raise an XQERuntimeException.
	 */
	public static String getMeasureDimensionV5UniqueName(
			String measureV5UniqueName)
	{
		String[] parts = null;
		try
		{
			parts = UniqueNameParser.parse(measureV5UniqueName);
		}
		catch (UniqueNameParserException e)
		{
			return null;
		}

		// the naturally ordered elements in the unique name for measures
		// starting at the hierarchy are
		// Dimension, Hierarchy, Level, Member
		if (parts.length < THREE)
		{
			throw new XQERuntimeException();
		}

		return UniqueNameGenerator.createUniqueName(new String[]
		{ parts[0], parts[1] });
	}

	// records the wrapped/wrapper pair in both lookup directions
	private void addChildWrapperObject(IMetadata wrapped, IMetadata wrapper)
	{
		wrappedToWrapperWriteLock.lock();
		try
		{
			this.wrappedToWrapperMap.put(wrapped, wrapper);
			this.wrappedToWrapperMapReverseLookup.put(wrapper, wrapped);
		}
		finally
		{
			wrappedToWrapperWriteLock.unlock();
		}
	}

	/**
	 * Collects every QueryItemOfLevelWrapper currently registered as a wrapper, whatever its data
	 * type, by reading the value behind each key of the forward map.
	 */
	public List<QueryItemOfLevelWrapper> getQueryItemsWithNullDataType()
	{
		List<QueryItemOfLevelWrapper> queryItemsWithNullDataType =
				new ArrayList<QueryItemOfLevelWrapper>();
		for (IMetadata m : wrappedToWrapperMap.keySet())
		{
			IMetadata wrapper = wrappedToWrapperMap.get(m);
			if (wrapper instanceof QueryItemOfLevelWrapper)
			{
				QueryItemOfLevelWrapper qi = (QueryItemOfLevelWrapper) wrapper;
				queryItemsWithNullDataType.add(qi);
			}
		}
		return queryItemsWithNullDataType;
	}

	/**
	 * Hierarchies are looked up first in the mono-dimension map, so a hierarchy moved into a mono
	 * dimension resolves to that wrapper instead of its ordinary one. Every other type, and any
	 * hierarchy not found there, falls back to wrappedToWrapperMap. The result is null when
	 * neither map has an entry.
	 */
	private IMetadata getWrapperFromMap(IMetadata wrapped)
	{
		IMetadata wrapper = null;

		if (wrapped.getObjectType() == MetadataType.HIERARCHY)
		{
			hierarchyToMonoDimReadLock.lock();
			try
			{
				wrapper = hierarchyToMonoDimensionHierarchy.get(wrapped);
			}
			finally
			{
				hierarchyToMonoDimReadLock.unlock();
			}
		}
		if (wrapper != null)
		{
			return wrapper;
		}

		wrappedToWrapperReadLock.lock();
		try
		{
			wrapper = this.wrappedToWrapperMap.get(wrapped);
		}
		finally
		{
			wrappedToWrapperReadLock.unlock();
		}

		return wrapper;
	}

	/**
	 * Dimension, hierarchy and level wrappers that hold their source directly answer without
	 * taking a lock. Other hierarchies and dimensions try the mono reverse map first, then every
	 * type tries the general reverse map, and an unknown object yields null.
	 */
	public IMetadata getWrapped(IMetadata wrapper)
	{
		if (wrapper instanceof AbstractDimensionWrapper)
		{
			return ((AbstractDimensionWrapper) wrapper).getWrappedDimension();
		}
		if (wrapper instanceof HierarchyWrapper)
		{
			return ((HierarchyWrapper) wrapper).getWrappedHierarchy();
		}
		if (wrapper instanceof LevelWrapper)
		{
			return ((LevelWrapper) wrapper).getWrappedLevel();
		}

		IMetadata wrapped = null;
		if (wrapper.getObjectType() == MetadataType.HIERARCHY
				|| wrapper.getObjectType() == MetadataType.DIMENSION)
		{
			hierarchyToMonoDimReadLock.lock();
			try
			{
				wrapped =
						hierarchyToMonoDimensionHierarchyReverseLookup.get(wrapper);
			}
			finally
			{
				hierarchyToMonoDimReadLock.unlock();
			}
			if (wrapped != null)
			{
				return wrapped;
			}
		}

		wrappedToWrapperReadLock.lock();
		try
		{
			wrapped = this.wrappedToWrapperMapReverseLookup.get(wrapper);
		}
		finally
		{
			wrappedToWrapperReadLock.unlock();
		}

		return wrapped;
	}

	/**
	 * Resolves a model object to its wrapper in this cube and creates some wrappers on demand.
	 * Dimension, hierarchy and level wrappers passed in come back unchanged, and types the switch
	 * does not handle yield null.
	 */
	public IMetadata getWrapper(IMetadata metadata)
	{
		MetadataType type = metadata.getObjectType();
		IMetadata wrapper = null;
		switch (type)
		{
		case DIMENSION:
			// Every measures dimension collapses to the single merged measuresDim.
			if (metadata == measuresDim || metadata instanceof DimensionWrapper)
			{
				return metadata;
			}
			if (((IDimension) metadata).isMeasuresDimension())
			{
				return measuresDim;
			}

			return getWrapperFromMap(metadata);
		case HIERARCHY:
		{
			if (metadata == measuresHier
					|| metadata instanceof HierarchyWrapper)
			{
				return metadata;
			}

			IHierarchy hierarchy = (IHierarchy) metadata;

			// On a miss, the parent dimension's wrapper is resolved and its children are requested
			// before the map is read a second time. If the dimension has no wrapper, the result is
			// null.
			IHierarchy hierWrapper =
					(IHierarchy) getWrapperFromMap(hierarchy);

			if (hierWrapper == null)
			{
				IDimension dimension = hierarchy.getDimension();
				IDimension dimWrapper =
						(IDimension) getWrapper(dimension);

				if (dimWrapper == null)
				{
					return null;
				}

				// populate children as needed
				dimWrapper.getChildMetadataObjects();
			}

			return getWrapperFromMap(metadata);
		}
		case LEVEL:
			if (metadata == measuresLevel
					|| metadata instanceof LevelWrapper)
			{
				return metadata;
			}
			// Uses the same population steps as hierarchies, one level deeper: the dimension
			// wrapper if needed, then the hierarchy wrapper's children, then a second lookup.
			// Unlike the hierarchy case, a dimension with no wrapper raises an internal error.
			ILevel levelWrapper = (ILevel) getWrapperFromMap(metadata);
			if (levelWrapper == null)
			{
				IHierarchy hier = ((ILevel) metadata).getHierarchy();
				IHierarchy hierarchyWrapper =
						(IHierarchy) getWrapper(hier);
				if (hierarchyWrapper == null)
				{
					IDimension dimension = hier.getDimension();
					IDimension dimWrapper =
							(IDimension) getWrapper(dimension);

					if (dimWrapper == null)
					{
						throw new XQERuntimeException(
								XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"Dimension has not been created"); //$NON-NLS-1$
					}

					// populate children as needed
					dimWrapper.getChildMetadataObjects();
				}
				IHierarchy hierWrapper =
						(IHierarchy) getWrapperFromMap(hier);
				hierWrapper.getChildMetadataObjects();
			}

			return getWrapperFromMap(metadata);
		case MEMBER:

			// Members are only looked up here, never created, so an unwrapped member gives null.
			wrapper = getWrapperFromMap(metadata);

			break;
		case SCOPE_RELATIONSHIP:
			// Scope relationships are wrapped on first request, and createScopeRelationship
			// registers the new wrapper.
			IScopeRelationship scopeRel =
					(IScopeRelationship) getWrapperFromMap(metadata);
			if (scopeRel == null)
			{
				scopeRel = createScopeRelationship((IScopeRelationship) metadata);
			}
			return scopeRel;
		case QUERY_ITEM:
			IQueryItem queryItem = (IQueryItem) metadata;
			// For a query item bound to a level, the LevelWrapper of that level populates its
			// children and the map is read again. An item bound only to a query subject is wrapped
			// directly by createQueryItemOfSubject. An item with neither a level nor a query
			// subject yields null.
			if (queryItem.getLevel() != null)
			{
				wrapper = getWrapperFromMap(queryItem);
				if (wrapper == null)
				{
					LevelWrapper levelOfQI =
							(LevelWrapper) getWrapper(queryItem.getLevel());
					levelOfQI.populateChildren();
				}
				wrapper = getWrapperFromMap(queryItem);
			}
			else if (queryItem.getQuerySubject() != null)
			{
				wrapper = getWrapperFromMap(metadata);
				if (wrapper == null)
				{
					wrapper = createQueryItemOfSubject(queryItem);
				}
			}

			return wrapper;

		case FILTER:
			wrapper = getWrapperFromMap(metadata);
			if (wrapper == null)
			{
				wrapper = createFilter((IFilter) metadata);
			}

			break;
		case SHORTCUT:
			// A shortcut resolves to the wrapper of its target. On a miss, a measures dimension
			// target maps to measuresDim, any other dimension gets a new DimensionWrapper named
			// with its parent namespaces, and a calculation gets a CalculationWrapper; any other
			// target yields null.
			IMetadata metadataSc = ((IShortcut) metadata).getTargetWithShortcut();
			wrapper = getWrapperFromMap(metadataSc);
			
			if (wrapper == null)
			{
				if (metadataSc instanceof IDimension)
				{
					IDimension mfwDimension = (IDimension) metadataSc;
					String[] namespaces = mfwDimension.getParentNamespaces();

					if (mfwDimension.isMeasuresDimension())
					{
						wrapper = measuresDim;
					}
					else
					{
						wrapper =
								createDimension(mfwDimension, namespaces);
					}
				}
				else if (metadataSc instanceof ICalculation)
				{					
					ICalculation mfwCalculation = (ICalculation) metadataSc;
					wrapper =
							createCalculation(mfwCalculation);
				}

			}

			break;
		case CALCULATION:
			wrapper = getWrapperFromMap(metadata);
			if (wrapper == null)
			{
				wrapper = createCalculation((ICalculation) metadata);
			}
		}

		return wrapper;
	}

	/**
	 * Registers the pair and then adds the wrapper as a cube dimension. Example: the namespaces GO
	 * and Sales with the dimension Products give the name GO_Sales_Products. A metadata context is
	 * attached only when both the connection and its context manager are present.
	 */
	public DimensionWrapper createDimension(IDimension toWrap,
			String[] namespaces)
	{
		DimensionWrapper dimWrapper = new DimensionWrapper(this, toWrap);
		dimWrapper.setName(buildDimensionName(namespaces, toWrap));
		this.addChildMetadataObject(dimWrapper);
		addChildWrapperObject(toWrap, dimWrapper);
		
		addDimension(dimWrapper);
		
		MetadataConnection conn = getConnection();
		if(conn != null)
		{
			IMetadataContextManager contextMgr = conn.getMetadataContextManager();
			if(contextMgr != null)
			{
				dimWrapper.setMetadataContext(contextMgr.generateContextIfRequired(toWrap.getV5UniqueName(), toWrap.getDescription()));
			}		
		}
		
		return dimWrapper;
	}

	public void createDimension(V5Dimension v5Dim)
	{
		String name = (String) v5Dim.getPropertyValue(NAME);
		// An existing dimension with this name makes the call a no-op. A repeated V5 dimension is
		// therefore built only once. Dimensions are looked up by unique name.
		if (getDimension(UniqueNameGenerator.createUniqueName(name)) != null)
		{
			return;
		}

		Dimension dimension =
				createDummyDimension(name, "DimensionInfo", //$NON-NLS-1$
						DimensionTypeEnum.REGULAR);
		Hierarchy hierarchy = new Hierarchy(name);
		String[] dimParts = null;
		try
		{
			// If the dimension unique name parses into one part, the hierarchy gets two parts and
			// each level gets three.
			dimParts = UniqueNameParser.parse(dimension.getUniqueName());
		}
		catch (UniqueNameParserException e)
		{
			throw new XQERuntimeException(e);
		}
		// The hierarchy unique name extends the dimension parts with the name, and each level name
		// extends the hierarchy parts with the level node's own name.
		String[] hierarchyParts = new String[dimParts.length + 1];
		System.arraycopy(dimParts, 0, hierarchyParts, 0, dimParts.length);
		hierarchyParts[hierarchyParts.length - 1] = name;
		hierarchy.setUniqueName(UniqueNameGenerator.createUniqueName(hierarchyParts));

		hierarchy.setAutoGenerated(true);

		hierarchy.setDimension(dimension);
		dimension.setDefaultHierarchy(hierarchy);
		dimension.addHierarchy(hierarchy);

		// level nodes of the V5 dimension
		for (IXQEQueryNode node : v5Dim.getChildrenOfType(V5NodeTypeEnum.LEVEL))
		{
			// The level key's refDataItem names a data item in the enclosing query; when no
			// matching query item is found, an internal error is raised.
			V5Key key = (V5Key) node.getFirstChildByType(V5NodeTypeEnum.KEY);
			String refDataItem = (String) key.getPropertyValue(REFDATAITEM);

			V5Query v5Query = (V5Query) v5Dim.getAncestorOfType(V5NodeTypeEnum.QUERY);

			IQueryItem queryItem = findQueryItem(refDataItem, v5Query);
			if (queryItem == null)
			{
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						MISSING_QUERYITEM_MESSAGE);
			}
			QueryItemOfQuerySubjectToLevelWrapper level =
					new QueryItemOfQuerySubjectToLevelWrapper(queryItem);
			level.setName((String) node.getPropertyValue(NAME));

			String[] levelParts = new String[hierarchyParts.length + 1];
			System.arraycopy(hierarchyParts, 0, levelParts, 0,
					hierarchyParts.length);
			levelParts[levelParts.length - 1] = level.getName();
			level.setUniqueName(UniqueNameGenerator.createUniqueName(levelParts));
			level.setAutoGenerated(true);
			level.setHierarchy(hierarchy);
			hierarchy.addLevel(level);

			// sort item nodes of the level
			for (IXQEQueryNode child : node.getChildrenOfType(V5NodeTypeEnum.SORTITEM))
			{
				SortItem sortItem = new SortItem();

				// Only ascending and descending, and nullsFirst and nullsLast, are recognised. Any
				// other or absent value leaves that setting at the SortItem default.
				String sortOrderString = (String) child.getPropertyValue("sortOrder"); //$NON-NLS-1$
				if (sortOrderString != null)
				{
					if (sortOrderString.equals("ascending")) //$NON-NLS-1$
					{
						sortItem.setSort(ISortItem.SortType.ASCENDING);
					}
					else if (sortOrderString.equals("descending")) //$NON-NLS-1$
					{
						sortItem.setSort(ISortItem.SortType.DESCENDING);
					}
				}
				String nullPlacementString =
						(String) child.getPropertyValue("nullPlacement"); //$NON-NLS-1$
				if (nullPlacementString != null)
				{
					if (nullPlacementString.equals("nullsFirst")) //$NON-NLS-1$
					{
						sortItem.setNullPlacement(ISortItem.NullPlacementType.NULL_FIRST);
					}
					else if (nullPlacementString.equals("nullsLast")) //$NON-NLS-1$
					{
						sortItem.setNullPlacement(ISortItem.NullPlacementType.NULL_LAST);
					}
				}
				sortItem.setRefObject((String) child.getPropertyValue(REFDATAITEM));
				level.addSortItem(sortItem);
			}
		}
		// The dimension is added only after all of its levels and sort items are built.
		addDimension(dimension);
	}

	/**
	 * Turns a V5 fact into a measure backed by the referenced query item, named after the fact and
	 * placed under measuresDim. The measure is not recorded in the wrapper maps, so getWrapper on
	 * the query item does not find it.
	 */
	public void createMeasure(V5Fact factNode)
	{
		if (measuresDim == null)
		{
			createMeasuresDimension();
		}
		// the fact is looked up in the query spec
		V5Query v5Query = (V5Query) factNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
		String refDataItem = (String) factNode.getPropertyValue(REFDATAITEM);

		IQueryItem queryItem = findQueryItem(refDataItem, v5Query);
		if (queryItem == null)
		{
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					MISSING_QUERYITEM_MESSAGE);
		}
		QueryItemOfQuerySubjectToMeasureWrapper measure = new QueryItemOfQuerySubjectToMeasureWrapper(queryItem);
		measure.setName((String) factNode.getPropertyValue(NAME));

		measure.setUniqueName(UniqueNameGenerator.createUniqueName(
				measuresDim.getName(), measuresHier.getName(),
				measure.getName()));
		measure.setParentMetadataObject(measuresDim);
		measuresDim.addChildMetadataObject(measure);
		measuresLevel.addMember(measure, null);
	}

	/**
	 * Scans the data items of the original V5 query. For the first data item whose name matches,
	 * it returns the metadata bound to that item's first bound model identifier; it returns null
	 * when no name matches.
	 */
	private IQueryItem findQueryItem(String refDataItem, V5Query v5Query)
	{
		V5DataItem dataItem = null;
		for (IXQEQueryNode child : v5Query.getOriginalV5Query().getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false))
		{
			dataItem = (V5DataItem) child;
			String dataItemName = (String) dataItem.getPropertyValue(NAME);
			if (dataItemName.equals(refDataItem))
			{
				V5BoundModelIdentifier multipartId =
						(V5BoundModelIdentifier) dataItem.getFirstDescendantOfTypeOrdered(
								V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
				return (IQueryItem) multipartId.getMetadata();

			}
		}
		return null;
	}

	/**
	 * Creates a hierarchy wrapper under the given dimension wrapper and records the pair, so later
	 * lookups of the model hierarchy find it.
	 */
	HierarchyWrapper createHierarchy(DimensionWrapper dimension,
			IHierarchy toWrap)
	{
		HierarchyWrapper hierWrapper = new HierarchyWrapper(dimension, toWrap);

		dimension.addHierarchy(hierWrapper);
		addChildWrapperObject(toWrap, hierWrapper);
		return hierWrapper;
	}

	/**
	 * Records the pair before the level is added to the hierarchy wrapper.
	 */
	LevelWrapper createLevel(HierarchyWrapper hierarchy, ILevel toWrap)
	{
		LevelWrapper levelWrapper = new LevelWrapper(hierarchy, toWrap);

		addChildWrapperObject(toWrap, levelWrapper);
		hierarchy.addLevel(levelWrapper);
		return levelWrapper;
	}

	ScopeRelationshipWrapper createScopeRelationship(IScopeRelationship toWrap)
	{
		ScopeRelationshipWrapper wrapper =
				new ScopeRelationshipWrapper(toWrap, this);
		addChildWrapperObject(toWrap, wrapper);
		return wrapper;
	}

	/**
	 * Rejects query items that have no level, then attaches the new wrapper to the level wrapper
	 * and records the pair.
	 */
	QueryItemOfLevelWrapper createQueryItemOfLevel(LevelWrapper level,
			IQueryItem queryItem)
	{
		if (queryItem.getLevel() == null)
		{
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"Parent of QueryItemOfLevelWrapper must be of type LevelWrapper"); //$NON-NLS-1$
		}
		QueryItemOfLevelWrapper wrapper =
				new QueryItemOfLevelWrapper(queryItem, level);
		level.addChildMetadataObject(wrapper);

		addChildWrapperObject(queryItem, wrapper);

		return wrapper;
	}

	/**
	 * A fact query item becomes a measure in measuresDim and also its default member, so the fact
	 * wrapped last wins. Any other query item gets its own manual dimension and hierarchy: the
	 * first level holds an all member and the query item's wrapper is added as a further level.
	 * The query item, not the dimension, is recorded in the wrapper map.
	 */
	private IMetadata createQueryItemOfSubject(IQueryItem queryItem)
	{
		if (queryItem.getQuerySubject() == null)
		{
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"QuerySubject must not be null"); //$NON-NLS-1$
		}

		// Fact is treated as Measure
		String name = queryItem.getUniqueName();
		// Falls back to the plain name when the item has no unique name.
		if (name == null)
		{
			name = queryItem.getName();
		}
		if (queryItem.isFact())
		{
			if (measuresHier == null)
			{
				createMeasuresDimension();
			}
			QueryItemOfQuerySubjectToMeasureWrapper measureWrapper =
					new QueryItemOfQuerySubjectToMeasureWrapper(queryItem);
			measureWrapper.setParentMetadataObject(measuresDim);
			measuresLevel.addMember(measureWrapper, null);
			measuresHier.setDefaultMember(measureWrapper);
			measuresDim.addChildMetadataObject(measureWrapper);
			addChildWrapperObject(queryItem, measureWrapper);
			return measureWrapper;
		}

		// XXX: query items of a querysubject is treated as a single level
		// hierarchy
		Dimension dimensionn = new Dimension(name);
		dimensionn.setType(DimensionTypeEnum.REGULAR);
		dimensionn.setProperty("isManual", TRUE); //$NON-NLS-1$

		Hierarchy hierarchy = new Hierarchy(name);

		hierarchy.setDimension(dimensionn);
		hierarchy.setProperty("isManual", TRUE); //$NON-NLS-1$

		Level level = (Level) hierarchy.getLevel(0);
		level.setProperty("isManual", TRUE); //$NON-NLS-1$

		Member allMember = new Member(ALL);
		allMember.setUniqueName(buildAllMemberUniqueName(hierarchy));
		level.addMember(allMember, allMember);
		level.addChildMetadataObject(allMember);
		hierarchy.setDefaultMember(allMember);

		QueryItemOfQuerySubjectToLevelWrapper wrapper =
				new QueryItemOfQuerySubjectToLevelWrapper(queryItem);
		hierarchy.addLevel(wrapper);
		dimensionn.addHierarchy(hierarchy);
		dimensionn.setDefaultHierarchy(hierarchy);

		addDimension(dimensionn);

		dimensionn.setConnection(this.getConnection());

		addChildWrapperObject(queryItem, wrapper);

		return wrapper;
	}

	/**
	 * Wraps a model measure into measuresDim under a name built from its V5 unique name. It
	 * becomes the Measures default member only if none is set yet and it was the default of its
	 * own hierarchy. The first measure wrapped here also becomes defaultMeasure.
	 */
	private MeasureWrapper createMeasure(IMeasure toWrap)
	{
		boolean isDefaultMember = false;
		IMeasure measure = toWrap;

		if (measuresLevel.getHierarchy().getDefaultMember() == null)
		{
			if (measure.getHierarchy().getDefaultMember() == measure)
			{
				isDefaultMember = true;
			}
		}

		MeasureWrapper measureWrapper = new MeasureWrapper(measure);

		String mWrapperName = buildMeasureName(measure);

		measureWrapper.setName(mWrapperName);

		String mWrapperUniqueName =
				UniqueNameGenerator.createUniqueName(measuresDim.getName(),
						measuresHier.getName(), measureWrapper.getName());
		measureWrapper.setUniqueName(mWrapperUniqueName);
		measureWrapper.setParentMetadataObject(measuresDim);
		measuresLevel.addMember(measureWrapper, null);
		if (isDefaultMember)
		{
			measuresHier.setDefaultMember(measureWrapper);
		}

		measuresDim.addChildMetadataObject(measureWrapper);
		addChildWrapperObject(toWrap, measureWrapper);

		if (defaultMeasure == null)
		{
			defaultMeasure = measureWrapper;
		}
		return measureWrapper;
	}

	private FilterWrapper createFilter(IFilter toWrap)
	{
		FilterWrapper filterWrapper = new FilterWrapper(toWrap);
		addChildMetadataObject(filterWrapper);
		addChildWrapperObject(toWrap, filterWrapper);
		return filterWrapper;
	}

	private CalculationWrapper createCalculation(ICalculation toWrap)
	{
		CalculationWrapper calculationWrapper = new CalculationWrapper(toWrap);
		addChildMetadataObject(calculationWrapper);
		addChildWrapperObject(toWrap, calculationWrapper);
		return calculationWrapper;
	}

	/**
	 * Prefixes the dimension name with each parent namespace and an underscore; an empty array
	 * leaves the bare dimension name.
	 */
	private String buildDimensionName(String[] parents, IDimension dim)
	{
		StringBuilder sb = new StringBuilder();
		for (String namespace : parents)
		{
			sb.append(namespace);
			sb.append(UNDERSCORE);
		}
		sb.append(dim.getName());
		return sb.toString();
	}

	/**
	 * A V5 unique name that fails to parse is rethrown as an XQERuntimeException. Example: the
	 * parts Sales and Rev]x give Sales_Rev]]x.
	 */
	public String buildMeasureName(IMeasure measure)
	{
		if (measure instanceof MeasureWrapper)
		{
			// a wrapper already carries its built name
			return measure.getName();
		}
		String[] parts = null;
		try
		{
			parts = UniqueNameParser.parse(measure.getV5UniqueName());
		}
		catch (UniqueNameParserException e)
		{
			throw new XQERuntimeException(e);
		}

		// join the unique name parts with underscores, escaping right brackets

		StringBuilder buffer = new StringBuilder();

		int lastPart = parts.length - 1;
		for (int i = 0; i < lastPart; i++)
		{
			parts[i] = StringUtils.replace(parts[i], RIGHT_BRACKET,
					DOUBLE_RIGHT_BRACKET);
			buffer.append(parts[i]).append(UNDERSCORE);
		}
		parts[lastPart] =
				StringUtils.replace(parts[lastPart], RIGHT_BRACKET,
						DOUBLE_RIGHT_BRACKET);
		buffer.append(parts[lastPart]);

		return buffer.toString();
	}

	public void setTabStreamWrapper(TabStreamWrapper tabStream)
	{
		this.mTabStreamWrapper = tabStream;
	}

	public TabStreamWrapper getTabStreamWrapper()
	{
		return mTabStreamWrapper;
	}

	/**
	 * Only a cube with a tab stream wrapper builds a query set here: that wrapper creates it and
	 * it is flagged as a multidimensional subquery. Otherwise the result is null.
	 */
	public V5QuerySet createV5QuerySet(PlanningEnvironment planningEnv,
			List<IMetadata> projectedColumns, String queryName,
			boolean isV5QueryToLoadmembers)
	{
		if (mTabStreamWrapper != null)
		{
			V5QuerySet querySet =
					mTabStreamWrapper.createV5QuerySet(planningEnv,
							projectedColumns, queryName, isV5QueryToLoadmembers);
			querySet.setPropertyValue("MultiDimensionalSubquery", Boolean.TRUE); //$NON-NLS-1$
			return querySet;
		}

		return null;
	}

	/**
	 * Creates the Measures dimension lazily. Unlike createMeasuresDimension, it leaves the level
	 * unique name as createDummies set it.
	 */
	public Dimension createAndReturnMeasuresDimension()
	{
		if (measuresDim == null)
		{
			measuresDim =
					createDummies(MEASURES, MEASURE_DESCRIPTION,
							DimensionTypeEnum.MEASURE);
			measuresHier = (Hierarchy) measuresDim.getDefaultHierarchy();
			measuresLevel = (Level) measuresHier.getLevels().get(0);
		}
		return measuresDim;

	}

	/**
	 * When no default measure exists, adds a manual placeholder measure named DefaultMeasure and
	 * makes it both the hierarchy's default member and defaultMeasure. Once a default exists,
	 * further calls do nothing.
	 */
	public void setDefaultMeasure()
	{
		if (defaultMeasure == null)
		{
			Measure defMeasure = new Measure(DEFAULTMEASURE);
			defMeasure.setUniqueID(defMeasure.getUniqueName());
			defMeasure.setCaption(DEFAULTMEASURE);
			defMeasure.setDescription(description);
			defMeasure.setType(MemberTypeEnum.REGULAR);
			defMeasure.setUniqueName(UniqueNameGenerator.createUniqueName(
					measuresDim.getName(), measuresHier.getName(),
					DEFAULTMEASURE));
			defMeasure.setV5UniqueName(defMeasure.getUniqueName());
			defMeasure.setParentMetadataObject(measuresDim);
			measuresDim.addChildMetadataObject(defMeasure);
			measuresLevel.addMember(defMeasure, null);
			defMeasure.setLevel(measuresLevel);
			measuresHier.setDefaultMember(defMeasure);
			defMeasure.setProperty("isManual", TRUE); //$NON-NLS-1$
			defaultMeasure = defMeasure;
		}
	}

	/**
	 * Returns false only when the Measures level holds exactly one member and that member is named
	 * DefaultMeasure. An empty level, a single real measure or several members all give true.
	 */
	public boolean containsNonDefaultMeasure()
	{
		if (measuresLevel.getMembers().size() == 1)
		{
			IMeasure measure = (IMeasure) measuresLevel.getMembers().get(0);
			if (DEFAULTMEASURE.equals(measure.getName()))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	public IMeasure getDefaultMeasure()
	{
		return defaultMeasure;
	}

	/**
	 * Finds wrappers by the name of the measure they wrap, not by identity, so a measure's wrapper
	 * and its copies from createMeasureWrapper are all returned.
	 */
	public List<MeasureWrapper> getMeasures(IMeasure measure)
	{
		String mName = measure.getName();
		List<MeasureWrapper> result = new ArrayList<MeasureWrapper>();
		for (IMetadata m : measuresDim.getChildMetadataObjects())
		{
			if (m instanceof MeasureWrapper)
			{
				MeasureWrapper mw = (MeasureWrapper) m;
				String wrappedName = mw.getWrapped().getName();
				if (wrappedName.equals(mName))
				{
					result.add(mw);
				}
			}
		}

		return result;
	}

	/**
	 * Copies a wrapper under a new name, numbered by how many wrappers of the same measure already
	 * exist. Example: with one existing wrapper named Sales_Revenue, the copy is Sales_Revenue1.
	 * The copy goes into the Measures level and dimension but not into the wrapper maps.
	 */
	public MeasureWrapper createMeasureWrapper(MeasureWrapper measureWrapper)
	{
		IMeasure measure = measureWrapper.getWrapped();
		String mName = measure.getName();
		int index = 0;
		// count existing wrappers of the same measure
		for (IMetadata m : measuresDim.getChildMetadataObjects())
		{
			if (m instanceof MeasureWrapper)
			{
				MeasureWrapper mw = (MeasureWrapper) m;
				String wrappedName = mw.getWrapped().getName();
				if (wrappedName.equals(mName))
				{
					index++;
				}
			}
		}

		MeasureWrapper newMeasure = new MeasureWrapper(measure);
		String newMeasureName = measureWrapper.getName();
		if (index > 0)
		{
			newMeasureName = newMeasureName + String.valueOf(index);
		}
		newMeasure.setName(newMeasureName);

		String uniqueName =
				UniqueNameGenerator.createUniqueName(measuresDim.getName(),
						measuresHier.getName(), newMeasure.getName());
		newMeasure.setUniqueName(uniqueName);
		newMeasure.setParentMetadataObject(measuresDim);
		measuresLevel.addMember(newMeasure, null);
		measuresDim.addChildMetadataObject(newMeasure);
		return newMeasure;
	}

	/**
	 * Copies a wrapper around the same measure with a different V5 aggregate attribute. The
	 * caller's name is used unchanged, with no numbering, and the copy is not entered in the
	 * wrapper maps.
	 */
	public MeasureWrapper createMeasureWrapperWithDifferentAggregate(
			MeasureWrapper wrapper, String newName, String aggregate)
	{
		MeasureWrapper newMeasure = new MeasureWrapper(wrapper.getWrapped());
		newMeasure.setName(newName);
		newMeasure.setV5AggregateAttribute(aggregate);
		String uniqueName =
				UniqueNameGenerator.createUniqueName(measuresDim.getName(),
						measuresHier.getName(), newMeasure.getName());
		newMeasure.setUniqueName(uniqueName);
		newMeasure.setParentMetadataObject(measuresDim);
		measuresLevel.addMember(newMeasure, null);
		measuresDim.addChildMetadataObject(newMeasure);
		return newMeasure;
	}

	public void setRQPPrePlanQuery(RQPPrePlan prePlanQuery)
	{
		this.rqpPrePlan = prePlanQuery;
	}

	public RQPPrePlan getRQPPrePlanQuery()
	{
		return rqpPrePlan;
	}

	public String getTabularResultSetName()
	{
		return this.mTabularResultSetName;
	}

	public void setTabularResultSetName(String resultName)
	{
		this.mTabularResultSetName = resultName;
	}

	public List<IModelDataSource> getModelDatasources()
	{
		return this.getConnection().getModelDataSources();
	}

	public boolean isDesignMode()
	{
		return this.mDesignMode;
	}

	// direct
	public boolean getDirectReturnCellValues()
	{
		return relxtabDirect;
	}

	public void setDirectReturnCellValues(boolean b)
	{
		relxtabDirect = b;
	}

	// extracube
	public V5QuerySet getV5QuerySetForV5Source()
	{
		return v5QuerySetForV5Source;
	}

	public void setV5QuerySetForV5Source(V5QuerySet v5QuerySet)
	{
		v5QuerySetForV5Source = v5QuerySet;
	}

	// for detailed filter
	public V5QuerySet getV5QuerySetForV5DetailFilter()
	{
		return v5QuerySetForSubQueryInDetailFilter;
	}

	public void setV5QuerySetForV5DetailFilter(V5QuerySet v5QuerySet)
	{
		v5QuerySetForSubQueryInDetailFilter = v5QuerySet;
	}

	// for metadata context
	public ILevel getTagCompleteTupleLevel()
	{
		return tagCompleteTupleLevel;
	}

	// XQE Parameters
	public Governors getGovernors()
	{
		return mGovernors;
	}

	// CSQL Cube Parameters
	public ArrayList<String> getCubeParameters()
	{
		return cubeParameters;
	}

	public void setCubeParameters(ArrayList<String> params)
	{
		cubeParameters = params;
	}

	public void setSingleQueryLoading(boolean b)
	{
		singleQueryLoading = b;
	}

	public boolean getSingleQueryLoading()
	{
		return singleQueryLoading;
	}

	public void setGovernors(Governors governors)
	{
		mGovernors = governors;
		mDesignMode =
				(mGovernors != null)
						&& (mGovernors.getDesignMode() == Boolean.TRUE);
	}

	@Override
	public ICube.CubeTypeEnum getType()
	{
		return ICube.CubeTypeEnum.DMR;
	}

	// metadata context
	public DimensionCacheManager getDimensionContextManager()
	{
		return dimManager;
	}

	public void setDimensionContextManager(DimensionCacheManager dimMng)
	{
		dimManager = dimMng;
	}

	// fetch top N
	public void setTopN(String topN)
	{
		fetchTopN = topN;
	}

	public String getTopN()
	{
		return fetchTopN;
	}

	/**
	 * Names the dynamic dimension after the source and the extension; for example, Products and
	 * ext1 give Products_ext1. It copies the rollup flag and the metadata context, and is added as
	 * a regular cube dimension.
	 */
	public DynamicDimensionWrapper createDynamicDimension(
			AbstractDimensionWrapper dim, String extname)
	{
		StringBuilder sb = new StringBuilder(dim.getName());
		sb.append(UNDERSCORE);
		sb.append(extname);
		DynamicDimensionWrapper dynamicDim = new DynamicDimensionWrapper(sb.toString(), this, dim);

		dynamicDim.setType(DimensionTypeEnum.REGULAR);
		dynamicDim.setDescription(DYNAMIC_DIMENSION_DESCRIPTION);
		dynamicDim.setMembersRollup(dim.getMembersRollup());
		addDimension(dynamicDim);
				
		dynamicDim.setMetadataContext(dim.getMetadataContext());
		
		return dynamicDim;
	}

	// Create dynamic dimension with the same structure of source hierarchy
	public DynamicDimensionWrapper cloneToDynamicDimension(HierarchyWrapper srcHier, String extname)
	{
		// Every level of the source hierarchy must be a LevelWrapper. Each is wrapped again under
		// a new hierarchy wrapper of the dynamic dimension, in source order, and none of these
		// objects enter the wrapper maps.
		AbstractDimensionWrapper srcDim = (AbstractDimensionWrapper)srcHier.getDimension();
		DynamicDimensionWrapper dynamicDim = createDynamicDimension(srcDim, extname);
		HierarchyWrapper hierWrapper = new HierarchyWrapper(dynamicDim, srcHier, true);
		dynamicDim.addHierarchy(hierWrapper);
		for (ILevel lvl : srcHier.getLevels())
		{
			LevelWrapper srcLvl = (LevelWrapper)lvl;
			LevelWrapper levelWrapper = new LevelWrapper(hierWrapper, srcLvl);
			hierWrapper.addLevel(levelWrapper);			
		}
		
		return dynamicDim;
	}

	// custom value measures are recognized by their name suffix
	public List<IMeasure> getMeasuresForCustomValues()
	{
		// Only MeasureWrapper children whose name ends with _FactDrivenMDXCustomValue are
		// returned, so measures from addMeasureForCustomValue appear here only if their name
		// carries that suffix.
		ArrayList<IMeasure> rt = new ArrayList<IMeasure>();
		for (IMetadata m : measuresDim.getChildMetadataObjects())
		{
			if (m instanceof MeasureWrapper)
			{
				MeasureWrapper mw = (MeasureWrapper) m;
				String name = mw.getName();
				if ((name != null) && name.endsWith("_FactDrivenMDXCustomValue")) //$NON-NLS-1$
				{
					rt.add(mw);
				}
			}
		}
		return rt;
	}

	/**
	 * Adds a measure defined only by an expression, with no wrapped model measure. It is placed in
	 * measuresDim and the Measures level but not in the wrapper maps.
	 */
	public void addMeasureForCustomValue(String name, IXQEQueryNode expr)
	{
		MeasureWrapper measureWrapper = new MeasureWrapper();

		measureWrapper.setName(name);

		measureWrapper.setBinaryExpression(expr);

		String mWrapperUniqueName =
				UniqueNameGenerator.createUniqueName(measuresDim.getName(),
						measuresHier.getName(), measureWrapper.getName());
		measureWrapper.setUniqueName(mWrapperUniqueName);
		measureWrapper.setParentMetadataObject(measuresDim);
		measuresLevel.addMember(measureWrapper, null);
		measuresDim.addChildMetadataObject(measureWrapper);
	}
	
	/**
	 * Matches by name alone, so any dimension named dummy, secondDummy or tagDimension counts,
	 * including one not created by this cube.
	 */
	public static boolean isDummyDimension(IDimension dim)
	{
		String dimName = dim.getName();
		if(dimName.equals(DUMMY) || dimName.equals(SECOND_DUMMY)
				|| dimName.equals(TAG_DIM_NAME))
		{
			return true;
		}
		
		return false;
	}
}
