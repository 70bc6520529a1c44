/*
 * A DMR cube filled from a relational crosstab result set. The constructor chooses the storage: a
 * plain list of tuple values when the model cube asks for cells to be returned directly, otherwise
 * a map from section id to CellValueStorage. loadFromTabularStream loads only once. It collects
 * the measures and the lowest level of each dimension, then streams the crosstab's dataset rows
 * through a RelationalCrosstabRowHandler in a duplicated request environment. Each member tuple is
 * addressed by two ordinals, one for its level section and one for its member position, and
 * addValueToCellMap and getValue use them to store and read cells. buildDimensionMemberSize must
 * run before member positions count, and createSortedMembers must run before a sorted getValue.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.XRelationalCrosstab;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContext;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.ArrayOrdinalValueStorage;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * DMRCube variant loaded from a relational crosstab query. Cell values are either returned
 * directly as a list or kept in memory, grouped by level section and tuple ordinal.
 */
public class RelationalCrosstabCube extends DMRCube
{
	public final static int DIRECT_STORAGE = 0;
	public final static int INMEMORY_STORAGE = 1;

	/**
	 * In-memory storage is the default; the constructor switches to direct storage only on the
	 * model cube's flag.
	 */
	private int useStorage = INMEMORY_STORAGE;
	/**
	 * Only one of these two containers is created, depending on the storage type; the other stays
	 * null.
	 */
	private List<TupleValue> allCells = null;
	private HashMap<Long, CellValueStorage> sectionToOrdinalToValue = null;
	/**
	 * Stays -1 until initializeCubeForLoading finds the measures dimension.
	 */
	private int measureDimensionIndex = -1;
	/**
	 * Maps a measure's own index to its position in the measures list, so measures count like the
	 * levels of one dimension when computing section ids.
	 */
	private HashMap<Integer, Integer> measureIndexRefined = null;
	/**
	 * Member count of each non-measure dimension, used as the multipliers for tuple ordinals.
	 * While this is null, every tuple ordinal is 0.
	 */
	private int[] dimMemberSize = null;
	/**
	 * Scratch array reused by getValue for reordering members; createSortedMembers allocates it.
	 */
	private IMember[] sortedMembers = null;
	private boolean bLoaded = false;

	public RelationalCrosstabCube(ICatalog theCatalog, ICube theModelCube, CubeContext cContext)
			throws ProviderException
	{
		super(theCatalog, theModelCube, cContext);
		if (theModelCube != null && ((CubeWrapper) theModelCube).getDirectReturnCellValues())
		{
			useStorage = DIRECT_STORAGE;
			allCells = new ArrayList<TupleValue>();
		}
		if (useStorage == INMEMORY_STORAGE)
		{
			sectionToOrdinalToValue = new HashMap<Long, CellValueStorage>();
		}
	}

	public void setLoaded()
	{
		bLoaded = true;
	}

	@Override
	public void loadFromTabularStream(XMdxLocal xmdxlocal)
	{

		// Makes the load one-time; setLoaded lets a caller mark the cube as loaded without
		// streaming.
		if (bLoaded)
		{
			return;
		}
		else
		{
			bLoaded = true;
		}

		XRelationalCrosstab xNode = (XRelationalCrosstab) xmdxlocal.getParent();

		List<IMember> measures = new ArrayList<IMember>();

		List<Level> lowestLevelsInDimensions = new ArrayList<Level>();
		initializeCubeForLoading(lowestLevelsInDimensions, measures);
		//load cube
		RSAPIRowCallback callback = new RelationalCrosstabRowHandler(xmdxlocal, this,
				lowestLevelsInDimensions, measures, null);

		// The rows come from the crosstab node's second child.
		loadFromTabularQuery((RSAPIDataset) xNode.getChild(1), callback);

	}

	/**
	 * Runs the query under a duplicate of the current request environment that carries the same
	 * collation. The original multi-request context's reference count is held for the whole
	 * iteration. The nested finally blocks release the result, drop the count and leave the
	 * environment context, in that order, even when iteration throws.
	 */
	public static void loadFromTabularQuery(RSAPIDataset tab, RSAPIRowCallback callback)
	{

		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
				.getExecutionEnvironment();
		MultiRequestContext originalMultiReqCtx = execEnv.getMultiRequestContext();
		RequestEnvironment newReqEnv = execEnv.getRequestEnvironment().duplicate();
		ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();

		execEnv.copyCollationTo(newExecEnv);
		ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
				.enter(newExecEnv);

		try
		{
			originalMultiReqCtx.incrementRefCount();
			try
			{

				RSAPIQueryResult tabularResult = new RSAPIQueryResult(tab, newExecEnv);
				try
				{
					tabularResult.iterateResult(callback);
				}
				finally
				{
					tabularResult.release();
				}
			}
			finally
			{
				originalMultiReqCtx.decrementRefCount();
			}
		}
		finally
		{
			executionEnvironmentContext.exit();
		}
	}

	/**
	 * Adds one entry per dimension to lowestLevelsInDimensions, with null in the measures
	 * dimension's place. For example, measures with indexes 3, 7 and 9 give the refined map 3→0,
	 * 7→1, 9→2.
	 */
	public void initializeCubeForLoading(List<Level> lowestLevelsInDimensions, List<IMember> measures)
	{
		List<IDimension> dimensions = this.getDimensions();
		int i = 0;
		for (i = 0; i < dimensions.size(); i++)
		{
			IDimension dimension = dimensions.get(i);
			IHierarchy defaultHierarchy = dimension.getDefaultHierarchy();

			if (dimension.isMeasuresDimension())
			{
				measures.addAll(defaultHierarchy.getLevel(0).getMembers());
				lowestLevelsInDimensions.add(null);
				measureDimensionIndex = i;
				measureIndexRefined = new HashMap<Integer, Integer>();
				for (int idx = 0; idx < measures.size(); idx++)
				{
					int measureIdx = ((DMRMeasure) measures.get(idx)).getIndex();
					measureIndexRefined.put(XQEIntegerPool.getInteger(measureIdx),
							XQEIntegerPool.getInteger(idx));
				}
			}
			else
			{
				int levelCount = defaultHierarchy.getLevelCount();
				lowestLevelsInDimensions.add((DMRLevel) defaultHierarchy.getLevel(levelCount - 1));
			}
		}
	}

	public List<TupleValue> getAllCells()
	{
		return allCells;
	}

	public int getStorageType()
	{
		return useStorage;
	}

	protected int getMeasureDimensionIndex()
	{
		return measureDimensionIndex;
	}

	/**
	 * Builds mixed-radix numbers added onto ords, so the caller must pass zeros, and members[i]
	 * must belong to dimension i. Example: dimension 0 is measures with 3 entries and dimension 1
	 * has 4 levels and 10 members. Refined measure 2 plus a level-1 member with index 5 gives
	 * section 2*1 + 1*3 = 5 and tuple (5-1)*1 = 4; the measure adds nothing to the tuple ordinal.
	 */
	protected void getSectionTupleOrdinals(IMember[] members, long[] ords)
	{
		long baseSectionSize = 1;
		long baseTupleSize = 1;

		for (int i = 0; i < members.length; i++)
		{
			DMRDimension dim = (DMRDimension) dimensions.get(i);
			int levelIdx = 0;
			int dimLevels = 1;
			if (i == measureDimensionIndex)
			{
				int measureIdx = ((DMRMeasure) members[i]).getIndex();
				levelIdx = measureIndexRefined.get(XQEIntegerPool.getInteger(measureIdx))
						.intValue();
				dimLevels = measureIndexRefined.size();
			}
			else
			{
				levelIdx = members[i].getLevel().getIndex();
				dimLevels = dim.getLevelCount();
			}
			ords[0] += levelIdx * baseSectionSize;
			baseSectionSize *= dimLevels;

			if (!(i == measureDimensionIndex) && dimMemberSize != null)
			{
				// Member indexes start at 1, so they are shifted to 0 before weighting.
				int memberIdx = ((DMRMember) members[i]).getIndex() - 1;
				ords[1] += memberIdx * baseTupleSize;
				baseTupleSize *= dimMemberSize[i];
			}
		}
	}

	/**
	 * Uses in-memory storage only. Returns null when the section has no storage or the tuple
	 * ordinal holds no value; with sorting, members are first placed by their dimension index.
	 */
	public Value getValue(Tuple tup, boolean sortToCubeDimension)
	{
		long[] ords = new long[]
		{ 0, 0 };
		IMember[] members = tup.getMembers();
		if (!sortToCubeDimension)
		{
			getSectionTupleOrdinals(members, ords);
		}
		else
		{
			sortToDimensionOrder(members);
			getSectionTupleOrdinals(sortedMembers, ords);
		}

		Long sectionId = XQELongPool.getLong(ords[0]);
		CellValueStorage storage = sectionToOrdinalToValue.get(sectionId);
		if (storage == null)
		{
			return null;
		}
		return storage.get(ords[1]);
	}

	protected void sortToDimensionOrder(IMember[] members)
	{
		for (IMember m : members)
		{
			int idx = m.getDimension().getIndex();
			sortedMembers[idx] = m;
		}
	}

	/**
	 * Finalizes every section's array storage with its value count and clears the seen-tuple sets,
	 * so tupleExist no longer finds tuples added earlier.
	 */
	protected void fixStorage()
	{
		Collection<CellValueStorage> ss = sectionToOrdinalToValue.values();
		for (CellValueStorage s : ss)
		{
			s.fix();
		}
	}

	protected void buildDimensionMemberSize()
	{
		dimMemberSize = new int[dimensions.size()];
		for (int i = 0; i < dimensions.size(); i++)
		{
			DMRDimension dim = (DMRDimension) dimensions.get(i);
			if (i != measureDimensionIndex)
			{
				dimMemberSize[i] = dim.getMembers().length;
			}
		}
	}

	// Checks whether the member combination was actually loaded as a tuple
	protected boolean tupleExist(IMember[] members)
	{
		long[] ords = new long[]
		{ 0, 0 };
		getSectionTupleOrdinals(members, ords);
		Long sectionId = XQELongPool.getLong(ords[0]);
		Long tupleId = XQELongPool.getLong(ords[1]);
		// Membership comes from seenTuples, which is filled only for storages created with bcheck
		// true.
		if (!sectionToOrdinalToValue.containsKey(sectionId))
		{
			return false;
		}
		CellValueStorage storage = sectionToOrdinalToValue.get(sectionId);
		return storage.seenTuples.contains(tupleId);
	}

	/**
	 * bcheck takes effect only when a section's storage is first created; later calls for that
	 * section ignore it.
	 */
	protected void addValueToCellMap(IMember[] members, Value nv, boolean bcheck)
	{
		long[] ords = new long[]
		{ 0, 0 };
		getSectionTupleOrdinals(members, ords);
		Long sectionId = XQELongPool.getLong(ords[0]);
		CellValueStorage storage = null;

		if (sectionToOrdinalToValue.containsKey(sectionId))
		{
			storage = sectionToOrdinalToValue.get(sectionId);
		}
		else
		{
			storage = new CellValueStorage(bcheck);
			sectionToOrdinalToValue.put(sectionId, storage);
		}
		storage.addSeen(ords[1]);
		storage.put(new OrdinalValue(ords[1], nv));
	}

	protected void createSortedMembers()
	{
		sortedMembers = new IMember[dimensions.size()];
	}

	/**
	 * Fills in missing property data types of the data items from the matching level properties
	 * of this cube, and updates the columns referring to the adjusted data items.
	 * 
	 * @param rootRSAPIDataset
	 */
	public void adjustRSAPIDataItemDataTypes(RSAPIDataset rootRSAPIDataset)
	{

		if (rootRSAPIDataset == null)
		{
			return;
		}

		RSAPIEdge[] edges = rootRSAPIDataset.getEdges();
		for (RSAPIEdge edge : edges)
		{
			RSAPIEdgeRowset[] rowSets = edge.getRowsets();
			for (RSAPIEdgeRowset rowSet : rowSets)
			{
				RSAPIDataItem[] dataItems = rowSet.getDataItems();
				// A rowset without data items ends the whole scan, including any remaining rowsets
				// and edges.
				if (dataItems == null)
				{
					return;
				}
				ArrayList<RSAPIDataItem> adjustedDIs = new ArrayList<RSAPIDataItem>();
				for (RSAPIDataItem dataItem : dataItems)
				{
					IDataType dt = dataItem.getPropertyDataType();
					if (dt == null)
					{
						String propName = dataItem.getPropertyName();
						if (propName != null)
						{
							DMRProperty prop = getLevelProperty(propName);
							if (prop != null)
							{
								IDataType propDT = prop.getDataType();
								if (propDT != null)
								{
									dataItem.setPropertyDataType(propDT);
									adjustedDIs.add(dataItem);
								}
							}
						}
					}
				}
				if (!adjustedDIs.isEmpty())
				{
					// Columns based on a data item that just received a type get that type and its
					// property name.
					RSAPIColumn[] columns = rowSet.getColumns();
					for (RSAPIColumn c : columns)
					{
						RSAPIDataItem refDI = c.getBaseRefDataItem();
						if (adjustedDIs.contains(refDI))
						{
							c.setPropertyDataTypeAndName(refDI.getPropertyDataType(),
									refDI.getPropertyName());
						}
					}
				}

			}
		}
	}

	/**
	 * Expects a unique name that parses into exactly four parts: dimension, hierarchy, level and
	 * property. Anything else, a measures dimension, a missing part or a parse error yields null.
	 */
	protected DMRProperty getLevelProperty(String propertyUniqueName)
	{
		try
		{
			String[] parts = UniqueNameParser.parse(propertyUniqueName);
			if (parts.length != 4)
			{
				return null;
			}

			IDimension dimension = getDimension(parts[0]);
			if (dimension == null)
			{
				return null;
			}

			IHierarchy hierarchy = dimension.getHierarchy(parts[1]);
			if (hierarchy == null)
			{
				return null;
			}

			ILevel level = null;

			if (dimension.isMeasuresDimension())
			{
				return null;

			}
			else
			{
				level = hierarchy.getLevel(parts[2]);
				if (level == null)
				{
					return null;
				}
			}

			return (DMRProperty) level.getMemberProperty(parts[3]);
		}
		catch (UniqueNameParserException e)
		{
			return null;
		}
	}

	/**
	 * Cell values of one section keyed by tuple ordinal, optionally with the set of ordinals seen,
	 * for existence checks.
	 */
	protected final class CellValueStorage
	{
		protected boolean needCheckExist = false;
		protected ArrayOrdinalValueStorage cellStorage = null;
		protected int valueCount = 0;
		protected HashSet<Long> seenTuples = null;
		/**
		 * One probe object reused by every get call to look up an ordinal without allocating.
		 */
		private OrdinalValue fecthedValue = null;

		protected CellValueStorage(boolean bcheck)
		{
			cellStorage = new ArrayOrdinalValueStorage();
			if (bcheck)
			{
				needCheckExist = true;
				seenTuples = new HashSet<Long>();
			}
			fecthedValue = new OrdinalValue(0, null);
		}

		protected void addSeen(long tupleOrdinal)
		{
			if (!needCheckExist)
			{
				return;
			}
			Long tupleId = XQELongPool.getLong(tupleOrdinal);
			seenTuples.add(tupleId);
		}

		protected void put(OrdinalValue v)
		{
			cellStorage.put(v);
			// Counts each put, so the total passed to fix includes repeated ordinals.
			valueCount++;
		}

		protected void fix()
		{
			if (seenTuples != null)
			{
				seenTuples.clear();
			}
			cellStorage.fix(valueCount);
		}

		/**
		 * Returns null when the ordinal has no stored value.
		 */
		protected Value get(long ordinal)
		{
			fecthedValue.setOrdinal(ordinal);
			if (!cellStorage.get(fecthedValue))
			{
				return null;
			}
			return (Value) fecthedValue.getValue();
		}
	}
}
