/*
 * Represents one hierarchy of a dimension, backed by the model handles that MFWMetadata holds.
 * Each property is read lazily through queryValue, queryHandle or the connection's queryMetadata,
 * then kept in a field. Where the model lacks a value, such as the default member or the
 * cardinality, queryHierarchyRecord asks the OLAP provider of the cube's data source instead. It
 * restricts that query by catalog, cube, dimension and hierarchy unique name. The flags depend on
 * one another: isUnbalanced calls isRagged, isRagged may call getLevelCount and isMultiRoot, and
 * getLevelCount calls isParentChild. getRelatedHierarchyNames walks the sibling hierarchies of the
 * same dimension to collect base attribute hierarchy references.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Hierarchy metadata read from the model on demand; each getter queries once and caches the result
 * in its field, so later calls with the same arguments never re-query.
 */
public class MFWHierarchy extends MFWMetadata implements IHierarchy {

	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
			MFWHierarchy.class);

	private static final String CLOSE_BRACKET = "']";
	private static final String EQUAL = "='";
	private static final String OPEN_BRACKET = "[";
	private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']";
	protected static final String QUERY_VALID_FROM = "/property[name='Valid_From']/__Value";
	protected static final String QUERY_VALID_TO = "/property[name='Valid_To']/__Value";
	private static final String CLOSE_SQUARE_BRACKET = "]";
	private static final String DOT_OPEN_SQUARE_BRACKET = ".[";
	static final long serialVersionUID = 7647274105530911872L;

	/**
	 * A null field means the value has not been read yet; each getter fills its field on first use
	 * and returns the stored value after that.
	 */
	protected String uniqueName = null;
	protected String name = null;
    protected String uniqueID = null;
	protected IDimension dimension = null;
	protected List<ILevel> levels = null;
	protected IMember defaultMember = null;
	protected IMember highestLevelRollup = null;
	protected Integer cardinality = null;
	protected Boolean balanced = null;
	protected Boolean ragged = null;
	protected Boolean multiRoot = null;
	protected Boolean parentChild = null;
	protected List<String> relatedHierarchyNames = null;
	/**
	 * Lowest level index that relatedHierarchyNames was built for. Being transient, it is null
	 * after deserialization, so the next getRelatedHierarchyNames call rebuilds the list.
	 */
	private transient Integer relatedHierarchyLevelIndex = null;
	protected IMember rootMember = null;
	private String id = null;
	
	protected MFWHierarchy(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public List<ILevel> getLevels() {
		if (levels == null) {
			// The connection returns generic metadata objects; downcast types each one as ILevel,
			// and the unmodifiable wrapper stops callers from changing the stored list.
			levels = Collections.unmodifiableList(CollectionCast.downcast(
					getConnection().queryMetadata(getHandles(),
							MFWModelRes.getInstance().RID_level),
					IMetadata.class, ILevel.class));
		}
		return levels;
	}

	@Override
	public ILevel getLevel(String levelUniqueName) {
		ILevel level = null;
		if (getLevels() != null) {
			Iterator<ILevel> levelIterator = getLevels().iterator();

			while (levelIterator.hasNext()) {
				ILevel lev = levelIterator.next();
				// The first level whose unique name equals the argument wins; a null argument
				// never matches, so the method then returns null.
				if (lev.getUniqueName().equals(levelUniqueName)) {
					level = lev;
					break;
				}
			}
		}
		return level;
	}

	@Override
	public IDimension getDimension() {
		if (dimension == null) {
			dimension = (IDimension) buildParentMetadataObject("dimension");
		}
		return dimension;
	}
	
	@Override
	public IMember getDefaultMember() {
		if (defaultMember != null) {
			return defaultMember;
		}
		IMember defaultMemberOfHierarchy = null;
		
		// On a non-multidimensional source the result is whatever getRootMember gives, which can
		// be null.
		if (!getDimension().getCube().getDatasource().isMultidimensional()) {
			// This is likely a SQL source. The concept of default member has little
			// relevance in these scenarios so we simply return the root member of
			// the hierarchy.
			defaultMemberOfHierarchy = getRootMember();
			defaultMember = defaultMemberOfHierarchy;
			return defaultMember;
		} 
		
		MFWMultiRequestHandle defaultMemberHandle = 
			queryHandle(MFWConstant.RID_DEFAULT_MEMBER_EXTERNAL_NAME);

		// With no default member handle in the model, the provider record supplies the unique name
		// and the member is tied to the first level, so getLevels must hold at least one level
		// here.
		if (defaultMemberHandle == null) {
			HierarchyRecord hierarchyRecord = queryHierarchyRecord();
			String defaultMemberUniqueName = hierarchyRecord.getDefaultMemberUniqueName();

			/* No member handle is available; the default member is identified
			 * by its unique name and attached to the first level. */
            defaultMemberOfHierarchy = new MFWMember(defaultMemberUniqueName,
                    (MFWLevel) getLevels().get(0));
		} else {
			defaultMemberOfHierarchy = new MFWMember(getConnection(),
					new MFWMultiRequestHandle[] { defaultMemberHandle });
		}
		
        defaultMember = defaultMemberOfHierarchy;
		return defaultMember;
	}

	@Override
	public int getCardinality() {
		if (cardinality == null) {
			// The model stores the count as a string; for example "42" is parsed by
			// Integer.valueOf and kept as 42, while a non-numeric string throws
			// NumberFormatException.
			String modelCardinality = queryValue(MFWModelRes.getInstance().RID_cardinality);
			if (modelCardinality == null) {
				/* The model lacks the cardinality information;
				 * get it from the provider's hierarchy record. */
				HierarchyRecord hierarchyRecord = queryHierarchyRecord();
				cardinality = hierarchyRecord.getCardinality();
			} else {
				cardinality = Integer.valueOf(modelCardinality);
			}
		}
		return cardinality;
	}

	@Override
	public int getLevelCount() {
		int levelCount = 0;
		if (getLevels() != null) {
			levelCount = getLevels().size();
		}
		// A null level list counts as 0. isParentChild is evaluated on every call, and a
		// parent-child hierarchy with 0 levels throws instead of returning.
		if (isParentChild() && (levelCount == 0)) {
			// The level count of a parent-child hierarchy without known levels
			// is not supported.
			throw new RuntimeException("Level count requested on ParentChild hierarchy with none known levels. Operation not supported.");
		}
		return levelCount;
	}

	@Override
	public boolean isRagged() {
		if (ragged == null) {
			String dataSourceType = this.getDimension().getCube().getDatasource().getInterface();
			boolean isRagged;
			// Example: a BW hierarchy with 2 levels and a single root is not ragged; one with 3
			// levels, or with 2 levels and several roots, is ragged.
			if (DataSourceTypeEnum.isSAPBW(dataSourceType)) {
				// BW hierarchies with more than 2 levels are ragged
				if ((getLevelCount() <= 2) && (!isMultiRoot())) {
					// and BW hierarchies with 2 level and single root are
					// not ragged.
					isRagged = false;
				} else {
					isRagged = true;
				}
			} else {
				// Other sources use the model flag, and only the exact string "true" counts as
				// ragged.
				String modelRagged = queryValue(MFWModelRes.getInstance().RID_ragged);
				isRagged = modelRagged.equals("true");
			}
			ragged = new Boolean(isRagged);
		}
		return ragged;
	}

	@Override
	public boolean isUnbalanced() {
		if (balanced == null) {
			// The model stores "balanced", so that is what gets kept, and the method returns its
			// negation.
			String modelBalanced = queryValue(MFWModelRes.getInstance().RID_balanced);
			boolean tempBalanced = modelBalanced.equals("true");
			// A ragged hierarchy on a Yukon or BW source is forced to balanced=false, so
			// isUnbalanced returns true whatever the model flag says.
			if (isRagged()) {
				String dataSourceType = this.getDimension().getCube()
						.getDatasource().getInterface();
			if (DataSourceTypeEnum.isYukon(dataSourceType)
					|| DataSourceTypeEnum.isSAPBW(dataSourceType)) {
					// Ragged Yukon and SAP BW hierarchies are treated as
					// unbalanced.
						tempBalanced = false;
					}
				}
			balanced = tempBalanced;
		}
		return !(balanced);
	}

	@Override
	public boolean isParentChild() {
		if (parentChild == null) {
			String booleanString = queryValue(MFWModelRes.getInstance().RID_parentChild);
			// Any value other than the exact string "true" gives false.
			parentChild = booleanString.equals("true");
		}
		return parentChild;
	}

	@Override
	public boolean isMultiRoot() {
		if (multiRoot == null) {
			String booleanString = queryValue(MFWModelRes.getInstance().RID_multiRoot);
			// Any value other than the exact string "true" gives false.
			multiRoot = booleanString.equals("true");
		}
		return multiRoot;
	}

    @Override
	public String createCalculatedMemberUniqueName(String suffix) {
        // Generate a unique name for the calc member in the denormalized data
        // set
        StringBuffer strBuf = new StringBuffer(getUniqueName());
        // Example: unique name [D].[H] and suffix C1 give [D].[H].[C1]; the suffix is inserted
        // exactly as given.
        strBuf.append(DOT_OPEN_SQUARE_BRACKET).append(suffix).append(CLOSE_SQUARE_BRACKET);
        return strBuf.toString();
    }

    @Override
	public IDataType getDataType() {
		return HierarchyType.HIERARCHYTYPE;
	}

	@Override
	public ILevel getLevel(int index) {
		ILevel level = null;
		if (getLevels() != null) {
			// A negative or too-large index returns null rather than throwing.
			if ((index >= 0) && (index < getLevels().size())) {
				level = getLevels().get(index);
			}
		}
		return level;
	}

	@Override
	public int getLevelIndex(ILevel level) {
		int levelIndex = -1;
		if (getLevels() != null) {
			// indexOf compares with equals; the result is -1 when the level is absent or the list
			// is null.
			levelIndex = getLevels().indexOf(level);
		}
		return levelIndex;
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.HIERARCHY;
	}

	@Override
	public IMember[] getMembers() {
		throwNotImplemented();
		return null;
	}

	@Override
	public IMember getMember(String memberUniqueName) {
		throwNotImplemented();
		return null;
	}

	@Override
	public List<String> getRelatedHierarchyNames(ILevel lowestLevel) {
		// Cached per lowest level index; a call with a different lowestLevel recomputes the
		// result.
		if (relatedHierarchyNames == null
				|| !Integer.valueOf(lowestLevel.getIndex()).equals(relatedHierarchyLevelIndex)) {
						
			ArrayList<String> relatedHierarchyNamesArray = new ArrayList<String>();
			List<ILevel> levelList = getLevels();
			// Get baseAttributeHierarchyRef from this hierarchy's levels up to the lowestLevel passed in.
	        for (int i = 0; i <= lowestLevel.getIndex(); i++) {
	            ILevel level = (ILevel)levelList.get(i);
	            String baseAttrHierarchy = (String)level.getProperty("baseAttributeHierarchyRef");
	            if ( null != baseAttrHierarchy ) {
	                relatedHierarchyNamesArray.add(baseAttrHierarchy);                    
	            }
	        }
			
			// iterate through the other hierarchies in my dimension and 
	        // see if their levels match any of the baseAttributeHierarchyRefs found above
			IDimension thisDimension = getDimension();			
			List<IHierarchy> hierarchies = thisDimension.getHierarchies();
			// For each baseAttributeHierarchyRef found...
			for (int i = 0; i < relatedHierarchyNamesArray.size(); i++) {
				String relatedHierarchyName = relatedHierarchyNamesArray.get(i);
				// Look for the baseAttributeHierarchyRef in all the other hierarchies
				for ( int k = 0; k < hierarchies.size(); k++ ) {
					IHierarchy hierarchy = hierarchies.get(k);
					// Identity comparison skips this hierarchy itself.
					if ( hierarchy != this ) {
						levelList = hierarchy.getLevels();
						boolean baseAttrHierFoundInHierarchy = false;
						// Iterate through the levels of this hierarchy from the
						// bottom to the top. Once a match is found, every further
						// level with a baseAttributeHierarchyRef is collected too:
						// that's why we need the Boolean flag to indicate whether
						// we've started "counting"
						for (int j = levelList.size() - 1; j >= 0; j--) {
							ILevel level = (ILevel) levelList.get(j);
							String baseAttrHierarchy = (String) level
									.getProperty("baseAttributeHierarchyRef");
							// Match if the level has a baseAttributeHierarchyRef
							// and if we previously hit a match or current name is a match.
							if ((null != baseAttrHierarchy)
									&& (baseAttrHierFoundInHierarchy || relatedHierarchyName.equals(baseAttrHierarchy))
							) {
								int listIndex = 0;
								// The linear scan keeps the list free of duplicates: listIndex
								// reaching the size means the name is not present yet. Example:
								// with [A] collected, a sibling whose levels carry C, A and B from
								// the bottom up skips C, matches A without adding it, then adds B,
								// giving [A, B].
								for (; listIndex < relatedHierarchyNamesArray.size() && !relatedHierarchyNamesArray.get(listIndex).equals(baseAttrHierarchy); listIndex++) {
								}
								if (listIndex == relatedHierarchyNamesArray.size()) {
									relatedHierarchyNamesArray.add(baseAttrHierarchy);
								}
								baseAttrHierFoundInHierarchy = true; //We're now counting
							}
						}
					}
				}
			}
			relatedHierarchyNames = Collections.unmodifiableList(relatedHierarchyNamesArray);
			// The index is stored together with the list so the cache test on the next call
			// compares against this lowestLevel.
			relatedHierarchyLevelIndex = Integer.valueOf(lowestLevel.getIndex());
		}
			return relatedHierarchyNames;
		}

	@Override
	public IMember getRootMember() {

		if (rootMember == null) {
			// RID_rootMUN is tried first and RID_rootMember second; if both are absent rootMember
			// stays null and the lookup runs again on every call.
			MFWMultiRequestHandle rootMUN = queryHandle(MFWModelRes.getInstance().RID_rootMUN);
			if (rootMUN == null) {
				rootMUN = queryHandle(MFWModelRes.getInstance().RID_rootMember);
			}

			if (rootMUN != null) {
				// The member's handle array holds the handles that buildShortcutHandleList returns
				// for the root handle, followed by any root caption handles, in that order.
				List<MFWMultiRequestHandle> handleList = buildShortcutHandleList(rootMUN);
				MFWMultiRequestHandle[] rootCaptions = queryHandles(MFWModelRes.getInstance().RID_rootCaption);
				if (rootCaptions != null) {
					handleList.addAll(Arrays.asList(rootCaptions));
				}
				rootMember = new MFWMember(getConnection(), handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
			}
		}

        return rootMember;
	}

	@Override
	public boolean isShell() {
		return false;
	}
    
    @Override
    public IMember getHighestLevelRollup()
    {
        return highestLevelRollup;
    }

    @Override
    public boolean isAutoGenerated() {
        return false;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    @Override
    public String getUniqueID() {
          
          if (uniqueID == null) {
                 // Reads the model's PPDS_CODE property; a null result is not kept, so it is
                 // queried again on the next call.
                 uniqueID = queryValue(QUERY_PPDSCODE);
          }
          return uniqueID;
    }

	@Override
	public String getUniqueName() {
		if (uniqueName == null) {
			String tempUniqueName = queryValue(MFWModelRes.getInstance().RID_externalName);
			// Without an external name in the model, the name is built from the dimension and
			// hierarchy names.
			if (tempUniqueName == null) {
				tempUniqueName = buildDefaultUniqueName();
			}
			uniqueName = tempUniqueName;
		}
		return uniqueName;
	}

	@Override
	protected String buildDefaultUniqueName() {
		StringBuffer sb = new StringBuffer();
		// Each part goes through createUniqueName on its own before the two are joined with a dot;
		// this calls getDimension, so the parent dimension must be resolvable.
		sb.append(UniqueNameGenerator.createUniqueName(getDimension().getName()));
		sb.append(".");
		sb.append(UniqueNameGenerator.createUniqueName(getName()));

		return sb.toString();
	}

	@Override
	public String getName() {
		if (name == null) {
			name = queryName();
		}
		return name;
	}

	@Override
	public String getV5UniqueName() {
            // Returns the same stored value as getID.
            return getID();
	}

	public String getV5UniqueNameInExpressionLocale() {
		IMetadata parentObj = queryParentObject();
		// Not stored: each call queries the parent object again.
		if (parentObj == null)
			// Without a parent object, build the name from the dimension's name.
            return UniqueNameGenerator.appendUniqueName(((MFWDimension) getDimension()).getV5UniqueNameInExpressionLocale(), getName());

		String parentName = ((MFWMetadata) parentObj).getV5UniqueNameInExpressionLocale();
		// Only a shortcut whose target is a namespace inserts the dimension name between the
		// parent's name and this hierarchy's name; every other parent joins just the parent's name
		// and this hierarchy's name.
		if (parentObj instanceof MFWShortcut) {
			if (((MFWShortcut) parentObj).getTarget() instanceof INamespace)
			    return UniqueNameGenerator.appendUniqueName(parentName, getDimension().getName(), getName());
		}
            return UniqueNameGenerator.appendUniqueName(parentName, getName());
	}
	
	@Override
	public String getID() {
		if (id == null) {
			id = buildID();
		}

		return id;
	}

	/* Helper method that queries the OLAP metadata provider when we need
	 * more metadata from the hierarchy. */
	protected HierarchyRecord queryHierarchyRecord() {
		HierarchyRecord hierarchyRecord = null;
		ICube cube = this.getDimension().getCube();
		// The provider is chosen by the data source's interface string and built with the
		// execution environment from ExecutionEnvironmentContext and the connection's expression
		// locale.
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(cube.getDatasource().getInterface());
		ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(executionEnvironment.getDataSource(cube), executionEnvironment, cube.getDatasource().getConnection()
				.getExpressionLocale());
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

		MetadataRestriction restrictions = new MetadataRestriction();

		// catalog restriction
		if (cube.getDatasource().getCatalog() != null) {
			// The catalog restriction is added only when the data source has a catalog.
			restrictions.add(RestrictionType.CATALOG, cube.getDatasource().getCatalog().getUniqueName());
		}

		// cube restriction
		restrictions.add(RestrictionType.CUBE, cube.getUniqueName());

		// dimension unique name restriction
		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());

		// hierarchy unique name
		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());

		List<HierarchyRecord> records = null;
		try {
			records = metadataProvider.getHierarchies(restrictions);
		} finally {
			// release runs in finally, so the metadata provider is released even when
			// getHierarchies throws.
			metadataProvider.release();
		}

		// Exactly one record is expected for these restrictions; none or several are reported
		// through throwInternalError.
		if ((records == null) || (records.size() != 1))
			this.getConnection().throwInternalError("Unexpected metadata" + " response");

		hierarchyRecord = records.get(0);

		return hierarchyRecord;
	}
	
	/**
	 * Returns the Level Records of this hierarchy as reported by the
	 * OLAP metadata provider.
	 */
	protected List<LevelRecord> queryLevelRecords() 
	{
		ICube cube = this.getDimension().getCube();
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(cube.getDatasource().getInterface());
		ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(executionEnvironment.getDataSource(cube), executionEnvironment, cube.getDatasource().getConnection()
				.getExpressionLocale());
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

		MetadataRestriction restrictions = new MetadataRestriction();

		if (cube.getDatasource().getCatalog() != null)
			restrictions.add(RestrictionType.CATALOG, cube.getDatasource().getCatalog().getUniqueName());

		// cube restriction
		restrictions.add(RestrictionType.CUBE, cube.getUniqueName());

		// dimension unique name restriction
		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());

		// hierarchy unique name
		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());

		List<LevelRecord> records = null;
		try {
			records = metadataProvider.getLevels(restrictions);
		} finally {
			metadataProvider.release();
		}

		// Unlike queryHierarchyRecord, the list is returned as the provider gives it, with no
		// check on its count.
		return records;
	}
	
    @Override
	public boolean isDMR() {
		return getDimension().isDMR();
	}
    
    public String getValidFrom ( ) {
    	// Not stored: each call queries the model's Valid_From property again.
    	return queryValue( QUERY_VALID_FROM );
    }
    
    public String getValidTo ( ) {
    	// Not stored: each call queries the model's Valid_To property again.
    	return queryValue( QUERY_VALID_TO );
    }
}
