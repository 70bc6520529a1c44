/*
 * Collects the members of a cube's measure dimension and turns them into MeasureRecord objects.
 * The setters hold the request state, and execute reads it. execute checks the cube name and
 * range, loads the cube through the loader, and has findMeasures walk the default hierarchy of the
 * measure dimension. It then keeps only the slice starting at mRangeFrom and converts each member
 * with buildRecord. The MUN, self, children and roots-only flags decide which members findMeasures
 * gathers.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TreeOperator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.record.MeasureRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class MeasureRecordQuery extends MetadataQuery<MeasureRecord>
{
	private static final String STRING = "String";
	private static final String NUMERIC = "Numeric";
	private String mCubeName = null;
	private String mMUN = null;
	/**
	 * Read only when no MUN is set; a MUN takes precedence over this flag.
	 */
	private boolean mRootsOnly = false;
	/**
	 * Defaults to true and is read only when a MUN is set, so a MUN query returns the member
	 * itself unless this is turned off.
	 */
	private boolean mIncludeSelf = true;
	private boolean mIncludeChildren = false;

	public MeasureRecordQuery (TM1RESTMetadataSession session)
	{
		super(session);
	}
	
	public void setCubeName (String cubeName)
	{
		mCubeName = cubeName;
	}
	
	public void setMUN (String mun)
	{
		mMUN = mun;
	}	
	
	public void setRootsOnly (boolean isRootsOnly)
	{
		mRootsOnly = isRootsOnly;
	}
	
	public void setIncludeSelf (boolean includeSelf)
	{
		mIncludeSelf = includeSelf;
	}
	
	public void setIncludeChildren (boolean includeChildren)
	{
		mIncludeChildren = includeChildren;
	}

	@Override
	public void release ()
	{	
	}

	@Override
	public List<MeasureRecord> execute ()
	{
		checkRangeRestrictions();
		
		if (null == mCubeName)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");//$NON-NLS-1$
		}
		
		if (mRangeSize < 1)
		{
			return Collections.emptyList();
		}
		
		TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName,getCubeCache());
		
		if (null == cube)
		{
			throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		}
		
		TM1Dimension measureDim = cube.getMeasureDimension();
		
		if (null == measureDim)
		{
			throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NO_MEASURE_DIMENSION,mCubeName);
		}
		
		List<TM1Member> measuresFound = new ArrayList<TM1Member>();
		findMeasures(measureDim, measuresFound);
		
		// Worked example: with 10 measures found, mRangeFrom 8 and mRangeSize 5, this gives min(5,
		// 10 - 8) = 2, so entries 8 and 9 are returned. If mRangeFrom is at or past the end of the
		// list, the value is zero or negative and the result is empty.
		int effectiveSize = Math.min(mRangeSize, measuresFound.size() - mRangeFrom);
		
		if (effectiveSize <= 0)
		{
			return Collections.emptyList();
		}
		
		List<MeasureRecord> records = new ArrayList<MeasureRecord>(effectiveSize);
		
		for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i)
		{
			records.add(buildRecord(measuresFound.get(i)));
		}
		
		return records;
	}
	
	private void findMeasures (TM1Dimension dimension, List<TM1Member> result)
	{
		TM1Hierarchy hierarchy = dimension.getDefaultHierarchy();
		
		if (null == hierarchy)
		{
			throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, dimension.getProviderUniqueName());
		}
		
		EnumSet<TreeOperator> tm1TreeOps = EnumSet.noneOf(TreeOperator.class);
		
		if (null != mMUN)
		{
			// If the member cannot be resolved with children, the self case falls back to matching
			// the MUN against the unique names of the accessible roots. At most one root is added.
			TM1Member member = hierarchy.getMemberWithChildren(mMUN);
			
			if (mIncludeSelf)
			{
				if (member == null)
				{
					for (TM1Member amember : hierarchy.getAccessibleRoots())
					{
						if (mMUN.equals(amember.getUniqueName()))
						{
							result.add(amember);
							break;
						}
					}
				}
				else
				{
					result.add(member);
				}
			}
			
			// Children can only be read from a resolved member, so the fallback path ends here
			// with at most the matching root.
			if (null == member)
			{
				return;
			}
			
			if (mIncludeChildren)
			{
				result.addAll(member.getChildren());
			}
		}
		
		else if (mRootsOnly)
		{
			result.addAll(hierarchy.getAccessibleRoots());
		}
		
		else
		{
			// With neither a MUN nor roots-only set, the whole accessible tree is flattened in
			// pre-order: each root comes first, followed by its full subtree.
			List<TM1Member> roots = hierarchy.getAccessibleRoots();
			for (TM1Member root : roots)
			{
				result.add(root);
				
				if (!root.getChildren().isEmpty())
				{
					addChildren(root,result);
				}
			}
		}
		
	}
	
	private MeasureRecord buildRecord (TM1Member measure)
	{
		TM1Level level = measure.getLevel();
		TM1Hierarchy hierarchy = level.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		
		MeasureRecord record = new MeasureRecord();
		
		record.setCatalogName("CATALOG"); //$NON-NLS-1$
		
		record.setCubeName(cube.getName());
		
		record.setDimensionUniqueName(dimension.getProviderUniqueName());
		
		record.setHierarchyUniqueName(hierarchy.getProviderUniqueName());
		
		record.setLevelUniqueName(level.getProviderUniqueName());
		
		// Only the exact string "String" maps to the string type; "Numeric" and any other or null
		// data type map to double.
		if (NUMERIC.equals(measure.getDataType()))
		{
			record.setDataType(DataTypeFactory.getDoubleType());
		}
		else if (STRING.equals(measure.getDataType()))
		{
			record.setDataType(DataTypeFactory.getStringType());
		}
		else
		{
			record.setDataType(DataTypeFactory.getDoubleType());
		}
		
		record.setRegularAggregate(AggregateTypeEnum.UNKNOWN);
		
		record.setName(measure.getName());
		
		record.setUniqueName(measure.getProviderUniqueName());
			
		record.setDescription(measure.getDescription());
		
		record.setUniqueId(measure.getName());

		record.setDynamicField("PPDS_KEY",measure.getName()); //$NON-NLS-1$
		
		record.setCaption(measure.getLocalizedCaption());

		return record;
	}
	
	/**
	 * Recursive depth-first pre-order walk. For example, root A with children B (which has child
	 * C) and D appends B, C, D in that order after A.
	 */
	private void addChildren (TM1Member member, List<TM1Member> result)
	{
		for (TM1Member child : member.getChildren())
		{
			result.add(child);
			addChildren(child,result);
		}
	}
	
}
