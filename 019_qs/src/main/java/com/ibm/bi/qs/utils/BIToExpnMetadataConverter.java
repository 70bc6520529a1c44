/*
 * Turns a JSON-encoded module definition into a DataSet whose ColumnMetadata entries describe the
 * module's columns, calculations, named sets, hierarchies and levels. getDashboardMetadata decodes
 * the module, fills the data set's descriptive fields and first builds columns by walking the
 * module's metadata tree view folders. Each reference or def link found there is resolved against
 * the module's query subjects, then calculations, then named sets. Only if that walk yields no
 * columns does it fall back to the flat query items of every query subject. All builders append to
 * one shared list in walk order, and the hidden flag and column id prefix are passed down the
 * recursion so nested items inherit them.
 */
package com.ibm.bi.qs.utils;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.ibm.bi.platform.moser.common.generated.metadata.Calculation;
import com.ibm.bi.platform.moser.common.generated.metadata.DefLinkType;
import com.ibm.bi.platform.moser.common.generated.metadata.FacetType;
import com.ibm.bi.platform.moser.common.generated.metadata.FacetTypeEnabled;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderType;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemHierarchy;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.LocalRefType;
import com.ibm.bi.platform.moser.common.generated.metadata.Module;
import com.ibm.bi.platform.moser.common.generated.metadata.NamedSet;
import com.ibm.bi.platform.moser.common.generated.metadata.QueryItem;
import com.ibm.bi.platform.moser.common.generated.metadata.QuerySubject;
import com.ibm.bi.platform.moser.common.generated.metadata.RegularAggregateType;
import com.ibm.bi.platform.moser.common.generated.metadata.SortListType;
import com.ibm.bi.platform.moser.common.generated.metadata.SortOrderNullPlacement;
import com.ibm.bi.platform.moser.common.generated.metadata.UsageType;
import com.ibm.bi.platform.moser.common.utils.MoserException;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.AggregateType;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.FieldOrdering;
import com.ibm.bi.qs.model.api.Meta;
import com.ibm.bi.qs.model.api.NullPlacement;
import com.ibm.bi.qs.model.api.SortOrder;
import com.ibm.bi.qs.rest.service.JSONCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The translator/converter from BI metadata to Expression Metadata.
 */
public class BIToExpnMetadataConverter implements Adapter {

	/**
	 * Separator used when joining folder, def link, query subject, item, hierarchy and named set
	 * ids into a column id.
	 */
	private static final String DOT = ".";
	/** open square bracket. */
	private static final String OPEN_SQUARE_BRACKET = "[";
	
	/** The singleton class instance */
	private volatile static BIToExpnMetadataConverter instance = null;
	
	/**
	 * Private so that instances come only from getInstance; the class keeps no per-instance state,
	 * and every helper below is static.
	 */
	private BIToExpnMetadataConverter(){}
	
	/**
	 * Lazily creates the single instance on first call; synchronized so two threads calling it at
	 * once cannot both see null and each create an instance.
	 */
	public static synchronized BIToExpnMetadataConverter getInstance(){
		if( instance == null ){
			instance = new BIToExpnMetadataConverter();
		}
		return instance;
	}
	
    /**
     * Decodes c10Metadata with JSONCodec as a Module and maps it onto a new DataSet; a
     * MoserException is rethrown wrapped by QueryServiceException.wrap. dsType must be non-null
     * because equals is called on it. For PACKAGE the module connection path is the first entry of
     * the module's use list, so that list must not be empty; for other types it is the moduleId
     * passed in. Tree view columns are tried first, and only an empty result triggers the query
     * subject fallback, which replaces the list.
     */
    @Override
    public DataSet getDashboardMetadata(String c10Metadata, DataSetType dsType, String moduleId) {
        try{
            JSONCodec codec = new JSONCodec();
            Module module = (Module) codec.decode(Module.class, c10Metadata);
            //first create a data set object and fill in what we know so far
            DataSet dataSet = new DataSet();
            String identifier = module.getIdentifier();
            // A null description becomes an empty string, whereas a null container below becomes
            // the literal text "null".
            dataSet.setDescription(module.getDescription() == null ? "" : module.getDescription());
            dataSet.setName(module.getLabel());
            dataSet.setTable(getTableName(module));
            dataSet.setConnectionPath(module.getFmModel());
            dataSet.setContainer(module.getContainer() == null ? 
                    "null" : module.getContainer());
            dataSet.setType(dsType);
            if(dsType.equals(DataSetType.PACKAGE)) {
                dataSet.setModuleConnectionPath(module.getUse().get(0));
            }else {
                dataSet.setModuleConnectionPath(moduleId);
            }
            dataSet.setContainsPackage(checkContainsPackage(module, dsType));
            // The meta bundle id is the module identifier read above.
            setMeta( dataSet, identifier );
            //setup the column metadata
            setColumnMetadataFromMDTV(dataSet, module, dsType.toString(), Boolean.FALSE);
            // If we were unable to find the columns and their stuff, then just build it from the querysubjects and querysubjects items.  
            if (dataSet.getColumnMetadata().isEmpty()) {
                // The fallback starts from a new list and ignores the tree view entirely, so
                // column ids come from idForExpression or "subject.item".
                setModuleColumnMetadata(dataSet, module, dsType.toString(), Boolean.FALSE);
            }
        
            return dataSet;
        }
        catch(MoserException e){
            throw QueryServiceException.wrap(e);
        }
    }

    /**
     * PACKAGE data sets are always true. MODULE data sets are true when any use spec has type
     * exactly "package" (case-sensitive), stopping at the first match. Every other type gives
     * false.
     */
    private boolean checkContainsPackage(Module module,
            DataSetType type) {
        boolean containsPackage = false;
        if(type.equals(DataSetType.PACKAGE)) {
            containsPackage = true;
        }else if(type.equals(DataSetType.MODULE)) {
            List<Module.UseSpec> useSpecs = module.getUseSpec();
            for(Module.UseSpec useSpec : useSpecs) {
                if(useSpec.getType().equals("package")){
                    containsPackage = true;
                    break;
                }
            }
        }
        return containsPackage;
    }

	/**
	 * Uses the first query subject's identifier as the table name; returns null when the module is
	 * null or has no query subjects.
	 */
	private static String getTableName(Module module) {
		if (module != null) {
			List<QuerySubject> list = module.getQuerySubject();
			if (list != null && !list.isEmpty()) {
				return list.get(0).getIdentifier();
			}
		}
		return null;
	}

	/**
	 * Each top-level folder starts with no ancestor id and the not-hidden flag passed in. The
	 * resulting list replaces the data set's column list, so a module with no tree view folders
	 * yields an empty list, which makes getDashboardMetadata fall back.
	 */
	private static void setColumnMetadataFromMDTV(DataSet dataSet, Module module, String datasetType, Boolean hidden) {

	    List<ColumnMetadata> metadataList = new ArrayList<ColumnMetadata>();
	    List<FolderType> mdtv = module.getMetadataTreeView();
	    
	    // iterate through all top-level mdtv folders
	    for (FolderType folderType : mdtv) {
	        setMetadataFromFolderType(null, folderType, metadataList, dataSet, module, datasetType, hidden);
	    }
	    
	    dataSet.setColumnMetadata(metadataList);
	}
	
	
	/** Provides a metadata column for each of the queryItems(columns), namedSets(calculation) and calculations in the passed
	 *  folderType and all its nested folders.
	 * @param ancestorFolderTypeId - the id of the folder that is the parent (or ancestor) of the passed folderType.
	 * @param folderType - the folderType under construction.
	 * @param metadataList - all the generated metadata columns.
	 * @param dataSet
	 * @param module
	 * @param datasetType
	 * @param hidden - whether an enclosing folder is hidden.
	 */
	private static void setMetadataFromFolderType(String ancestorFolderTypeId, FolderType folderType, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {
		
		// if the folderType is hidden then so are all of its columns, calculations and namedSets.
		if ((folderType.isHidden() != null) && folderType.isHidden()) {
			// Reassigning the parameter affects only this call and the recursion below it; the
			// caller's flag is unchanged, so sibling folders are not hidden by this one. Down the
			// tree the flag can only turn on, never back off.
			hidden = Boolean.TRUE;
		}

		String folderTypeId = folderType.getIdentifier(); 
		// A folder without an identifier hands its nearest ancestor's id down. For example folder
		// "F" containing an unnamed folder that holds def link "D" gives the prefix "F.D".
		if (folderTypeId == null) {		
			folderTypeId = ancestorFolderTypeId;
		}

		List<FolderItemType> folderItemTypes = folderType.getFolderItem();

		// iterate through all the folder items within the folderType whether those items be queryItems, namedSets, calculations or folders.
		for (FolderItemType folderItemType : folderItemTypes) {

			// check for reference to query items, namedSets and calculations 
			String ref =  folderItemType.getRef();
			if (ref != null) {
				// Plain refs pass no prefix, so the target's own id rules decide the column id.
				setMetadataFromMDTVReference(null, ref, metadataList, dataSet, module, datasetType, hidden);
			}

			// now handle any nested folders
			FolderType nestedFolder = folderItemType.getFolder();
			if (nestedFolder != null) {
				// Let's not lose track of all the folderTypes that we encounter, especially if it's a nested one.
				setMetadataFromFolderType(folderTypeId, nestedFolder, metadataList, dataSet, module, datasetType, hidden);
			}

			// and handle any defLinks
			DefLinkType defLinkType = folderItemType.getDefLink();
			if (defLinkType != null ) { 		
				// A def link without an identifier passes a null prefix, exactly like a plain ref.
				// With folder id "Sales" and def link id "Rev" the prefix is "Sales.Rev"; with no
				// folder id it is just "Rev".
				String idToPrepend = null;
				if (defLinkType.getIdentifier() != null) {
					idToPrepend = defLinkType.getIdentifier();
					if (folderTypeId != null) {
						idToPrepend = folderTypeId + DOT + idToPrepend;
					}
				}	
				setMetadataFromMDTVReference(idToPrepend, defLinkType.getRef(), metadataList, dataSet, module, datasetType, hidden);
			}
		}
	}

	/**
	 * Searches query subjects, then calculations, then named sets, and handles only the first
	 * match before returning, so an id shared by a query subject and a calculation resolves to the
	 * query subject. A ref matching nothing adds no column. equals is called on each identifier,
	 * so all of them must be non-null.
	 */
	private static void setMetadataFromMDTVReference(String idToPrepend, String ref, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {
		List<QuerySubject> querySubectList = module.getQuerySubject();
		for (QuerySubject querySubject : querySubectList) {
			if (querySubject.getIdentifier().equals(ref)) {
				setQuerySubjectMetadata(querySubject, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
				return;
			}
		}
		List<Calculation> calculations = module.getCalculation();
		for (Calculation calc : calculations) {
			if (calc.getIdentifier().equals(ref)) {
			    setCalculationMetadata(calc, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
			    return;
			}
		}
		List<NamedSet> namedSets = module.getNamedSet();	
		for (NamedSet namedSet : namedSets) {
			// prefix the refToHierarchy with the alias, if any
			if (namedSet.getIdentifier().equals(ref)) {
			    // Example: prefix "A.[H].[N]" has "[" at index 2, so the alias is "A" and
			    // refToHierarchy "[H]" becomes "A.[H]". This writes into the decoded module's
			    // named set, so the hierarchy lookup in setNamedSetMetadata sees the prefixed
			    // value.
			    String alias = extractAlias(idToPrepend);
				if( alias != null ) {
					namedSet.setRefToHierarchy( alias + DOT + namedSet.getRefToHierarchy() );
				}
			    String namedSetID = idToPrepend;
			    // With no prefix the id is the hierarchy ref, a dot and the named set identifier,
			    // e.g. "H" and "N" give "H.N", so setNamedSetMetadata never gets a null id from
			    // here.
			    if (namedSetID == null) {
			        namedSetID = namedSet.getRefToHierarchy() + DOT + namedSet.getIdentifier();
			    }
			    setNamedSetMetadata(namedSet, namedSetID, metadataList, dataSet, module, datasetType, hidden);
			    return;
			}
		}	
	}
	

	/**
	 * Walks the query subject's item tree (query items, folders, hierarchies) and then also its
	 * flat query item list through setColumnMetadata; both passes append to the same list with the
	 * same prefix. Query items and hierarchies at this level get no parent column.
	 */
	private static void setQuerySubjectMetadata(QuerySubject querySubject, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {

	    List<ItemType> queryItemTypeList = querySubject.getItem();
	    for (ItemType queryItemType : queryItemTypeList) {
	        QueryItem queryItem = queryItemType.getQueryItem();

	        if (queryItem != null) {
	            setQueryItemColumnMetadata(querySubject, null, queryItem, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	        }

	        ItemType.Folder folder = queryItemType.getFolder();
	        if (folder != null) {
	            setFolderMetadata(querySubject, folder, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	        }

	        ItemHierarchy itemHierarchy = queryItemType.getItemHierarchy();
	        if (itemHierarchy != null) {
	            setItemHierarchyMetadata(querySubject, null, itemHierarchy, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	        }
	    }

	    setColumnMetadata(querySubject, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	}

	/**
	 * Folders inside a query subject add no column of their own: only the query items and nested
	 * folders within them are visited, with the prefix unchanged, so folder names never appear in
	 * column ids.
	 */
	private static void setFolderMetadata(QuerySubject querySubject, ItemType.Folder folder, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {

	    List<ItemType> queryItemTypeList = folder.getItem();
	    for (ItemType queryItemType : queryItemTypeList) {
	        QueryItem queryItem = queryItemType.getQueryItem();

	        if (queryItem != null) {
	            setQueryItemColumnMetadata(querySubject, null, queryItem, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	        }

	        ItemType.Folder nestedFolder = queryItemType.getFolder();
	        if (nestedFolder != null) {
	            setFolderMetadata(querySubject, nestedFolder, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
	        }

	        // there is nothing else allowed inside of a folder block.
	    }
	}

	/**
	 * Type comes from usage, and the data type from the declared datatype, which defaults to
	 * DECIMAL for facts and STRING otherwise. The column id is the prefix when given, otherwise
	 * the calculation's idForExpression. No query subject, format or suggested stats are set, and
	 * the calculation flag is true.
	 */
	private static void setCalculationMetadata(Calculation calc, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {
		ColumnMetadata.Type type = getColumnType(calc.getUsage());
		ColumnMetadata metadata = new ColumnMetadata();
		metadata.setCategory(null);
		metadata.setDataType(getColumnMetadataType(calc.getDatatype(), ColumnMetadata.Type.FACT.equals(type)));
		metadata.setXQEDataType(getXQEDataType(calc.getDatatype()));		
		metadata.setColumnName(calc.getIdentifier());
		ColumnMetadata.SourceCategory sourceCategory = null;
		if(calc.getSourceCategory() != null) {
			sourceCategory = ColumnMetadata.SourceCategory.fromValue(calc.getSourceCategory().toString());
		}
		// Falls back to CALCULATION whenever no source category was resolved above.
		if (sourceCategory == null) {
	        sourceCategory = ColumnMetadata.SourceCategory.CALCULATION;
	    }
		metadata.setSourceCategory(sourceCategory);
		metadata.setLabel(calc.getLabel());
		if (idToPrepend != null) {
			metadata.setColumnId(idToPrepend);
		}
		else {
			metadata.setColumnId(calc.getIdForExpression());
		}
		metadata.setType(type);
		metadata.setDefaultSort(getDefaultSorting(calc.getIdentifier(), calc.getFacetDefinition()));		
		metadata.setQuerySubjectID(null);
		metadata.setQuerySubjectLabel(null);
		metadata.setCalculation(Boolean.TRUE);
		// Hidden is set only when inherited or flagged on the calculation itself; otherwise the
		// column's hidden value is left untouched rather than set to false.
		if (hidden || ((calc.isHidden() != null) && calc.isHidden())) {
			metadata.setHidden(Boolean.TRUE);
		}
		setAggregate(metadata, calc.getRegularAggregate());
		metadataList.add(metadata);
	}	


	/**
	 * A named set column always needs a non-null id; the callers build one from hierarchy ref and
	 * identifier when no prefix exists. The hierarchy link is found by scanning columns already in
	 * metadataList for a column id equal to refToHierarchy, so a hierarchy must be appended before
	 * its named sets to be linked; otherwise the hierarchy stays unset.
	 */
	private static void setNamedSetMetadata(NamedSet namedSet, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {
		ColumnMetadata.Type type = getColumnType(namedSet.getUsage());
		ColumnMetadata metadata = new ColumnMetadata();
		metadata.setCategory(null);
		metadata.setDataType(getColumnMetadataType(namedSet.getDatatype(), ColumnMetadata.Type.FACT.equals(type)));
		metadata.setXQEDataType(getXQEDataType(namedSet.getDatatype()));		
		metadata.setLabel(namedSet.getLabel());
		if (idToPrepend != null) {	
			metadata.setColumnId(idToPrepend);
		}
		else {
			// A named set reached directly from a folder ref gets its hierarchy and named set ids
			// as its id, as do nested named sets. DefLinks with an identifier supply their own id.
			throw new IllegalStateException(" namedSet ID == null");
		}
		metadata.setSourceCategory(ColumnMetadata.SourceCategory.NAMED_SET);
		metadata.setType(type);
		metadata.setDefaultSort(getDefaultSorting(namedSet.getIdentifier(), namedSet.getFacetDefinition()));		
		metadata.setQuerySubjectID(null);
		metadata.setQuerySubjectLabel(null);
		metadata.setCalculation(Boolean.FALSE);
		if (hidden || ((namedSet.isHidden() != null) && namedSet.isHidden())) {
			metadata.setHidden(Boolean.TRUE);
		}
		setAggregate(metadata, namedSet.getRegularAggregate());
		
		
        // Linear scan; the first column whose id matches wins.
        String hun = namedSet.getRefToHierarchy();
        // find this hierarchy
        for (ColumnMetadata currMetadata : metadataList) {
            String columnId = currMetadata.getColumnId();
            if (columnId.equals(hun)) {
                metadata.setHierarchy(currMetadata);
                break;
            }
        } 

		metadataList.add(metadata);
	}


	/**
	 * Builds columns from every query subject's flat query item list with no prefix and replaces
	 * the data set's column list with the result.
	 */
	private static void setModuleColumnMetadata(DataSet dataSet, Module module, String datasetType, Boolean hidden) {

	    List<ColumnMetadata> metadataList = new ArrayList<ColumnMetadata>();
	    List<QuerySubject> querySubectList = module.getQuerySubject();
	    for (QuerySubject querySubject : querySubectList) {
	        setColumnMetadata(querySubject, null, metadataList, dataSet, module, datasetType, hidden);
	    }
	    dataSet.setColumnMetadata(metadataList);
	}

	private static void setColumnMetadata(QuerySubject querySubject, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {

		List<QueryItem> queryItemList = querySubject.getQueryItem();
		for (QueryItem item : queryItemList) {
			setQueryItemColumnMetadata(querySubject, null, item, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
		}
	}

	/**
	 * Missing source category defaults to COLUMN. DIMENSION_MEASURE and DIMENSION_REGULAR items
	 * add no column of their own, yet their child items are still visited. Child query items
	 * recurse with this column as their parent and the extended prefix.
	 */
	private static void setQueryItemColumnMetadata(QuerySubject querySubject, ColumnMetadata parentColumn, QueryItem item, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {
		List<ItemType> queryItems = item.getItem();
		ColumnMetadata.SourceCategory sourceCategory = null;
		if(item.getSourceCategory() != null) {
			sourceCategory = ColumnMetadata.SourceCategory.fromValue( item.getSourceCategory().toString());
		}
		else {
			sourceCategory = ColumnMetadata.SourceCategory.COLUMN;
		}

		if (idToPrepend != null) {
			// Example: prefix "Sales.Rev" and item "Amount" give "Sales.Rev.Amount", which becomes
			// this column's id and the prefix handed to its children.
			idToPrepend = idToPrepend + "." + item.getIdentifier();
		}
		ColumnMetadata metadata = new ColumnMetadata();
		if(    !sourceCategory.equals(ColumnMetadata.SourceCategory.DIMENSION_MEASURE)
				&& !sourceCategory.equals(ColumnMetadata.SourceCategory.DIMENSION_REGULAR)) {
			ColumnMetadata.Type type = getColumnType(item.getUsage());
			metadata.setCategory(null);
			// Levels, hierarchy levels and parent-child hierarchies ignore the declared datatype,
			// aggregate and facet sort; they are always STRING, COUNT and hierarchized order.
			if( sourceCategory.equals(ColumnMetadata.SourceCategory.LEVEL) || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL) || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD)) { // hierarchies, levels and parent-child
				if (item.isHierarchyHasMultipleRoots() != null) {
					metadata.setHierarchyHasMultipleRoots(item.isHierarchyHasMultipleRoots());
				}
				metadata.setDataType(ColumnMetadata.DataType.STRING);
				metadata.setXQEDataType(getXQEDataType(ColumnMetadata.DataType.STRING.toString()));		
				setAggregate(metadata, RegularAggregateType.COUNT);	
				FieldOrdering ordering = new FieldOrdering();
				ordering.setOrder(SortOrder.HIERARCHIZE);
				metadata.setDefaultSort(ordering);
			}
			else {
				metadata.setDataType(getColumnMetadataType(item.getDatatype(), ColumnMetadata.Type.FACT.equals(type)));
				metadata.setXQEDataType(getXQEDataType(item.getDatatype()));		
				setAggregate(metadata, item.getRegularAggregate());	
				metadata.setDefaultSort(getDefaultSorting(item.getIdentifier(), item.getFacetDefinition()));		
			}
			metadata.setColumnName(item.getIdentifier());
			metadata.setLabel(item.getLabel());
			if (idToPrepend != null) {
				metadata.setColumnId(idToPrepend);
			}
			else {
				// Without a prefix, idForExpression is preferred; when null or empty the id is the
				// query subject id, a dot and the item id, e.g. "Orders" and "Qty" give
				// "Orders.Qty".
				String colId = item.getIdForExpression();
				if( colId == null || colId.isEmpty() ) {
					colId = querySubject.getIdentifier() + "." + item.getIdentifier();
				}
				metadata.setColumnId(colId);
			}
			metadata.setType(type);
			metadata.setFormat(getJSONFormatFromXML(item.getFormat()));
			metadata.setQuerySubjectID(querySubject.getIdentifier());
			metadata.setQuerySubjectLabel(querySubject.getLabel());
			// Boolean.TRUE.equals treats a null hidden flag as not hidden.
			if (hidden || Boolean.TRUE.equals(item.isHidden())) {
				metadata.setHidden(Boolean.TRUE);
			}
			// The link is set both ways so the tree can be walked from parent or child.
			if (parentColumn != null) {		
				metadata.setParentColumn(parentColumn);
				parentColumn.addChildColumn(metadata);
			}
			// If facets are in play, set the value
			if( item.getFacetDefinition() != null ) {
				// When a facet definition is present its enabled value must be non-null, since
				// value() is called on it.
				metadata.setFacetEnabled( ColumnMetadata.FacetEnabled.fromValue(item.getFacetDefinition().getEnabled().value()));
			}

			if(null != item.isNullable()){
				metadata.setIsNullable(item.isNullable());
			}

			// Reads the XQE type set earlier in this method, so this must stay after both branches
			// that assign it.
			metadata.setSuggestedStats(inferSupportedStats(item, metadata.getXQEDataType()));

			metadata.setSourceCategory(sourceCategory);

			metadataList.add(metadata);
		}
		// Nested folders go through setFolderMetadata, which passes no parent, so their items are
		// not linked to this column.
		if (queryItems != null) {
			for (ItemType queryItemType : queryItems) {
				QueryItem queryItem = queryItemType.getQueryItem();
				if (queryItem != null) {
					setQueryItemColumnMetadata(querySubject, metadata, queryItem, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
				}
				ItemType.Folder nestedFolder = queryItemType.getFolder();
				if (nestedFolder != null) {
					setFolderMetadata(querySubject, nestedFolder, idToPrepend, metadataList, dataSet, module, datasetType, hidden);
				}
				// Handle any NamedSets
				NamedSet namedSet = queryItemType.getNamedSet();
				if (namedSet != null) {
					// the colId for the named set will be the hierarchy from namedSet.getRefToHierarchy() with the name of the
					// namedSet tacked onto it, as the named set is not available from the parent querysubject
					String namedSetID = namedSet.getRefToHierarchy() + "." + namedSet.getIdentifier();
					setNamedSetMetadata(namedSet, namedSetID, metadataList, dataSet, module, datasetType, hidden);
				}		
			}
		}
	}
	
	/** Returns the alias part of the passed reference, i.e. the text before the first "[" without the
	 *  separator character directly preceding it.
	 * @param ref the reference to inspect.
	 * @return the alias, or null if there is none.
	 */
	private static String extractAlias(String ref) {
		
	    if( null == ref ) {
	        return null;
	    }
	    
		String alias = null;		
		int idxSQ = ref.indexOf( OPEN_SQUARE_BRACKET );
		
		// Examples: "A.[H]" has "[" at 2 and gives "A"; "[H]" has it at 0 and gives null; text
		// without "[" gives -1 and null.
		if( idxSQ > 0 ) {
			alias = ref.substring(0, idxSQ - 1 );
		}	
		
		return alias;
	}
	
	/**
	 * The hierarchy column is always STRING, COUNT, hierarchized, ATTRIBUTE, with a false
	 * multiple-roots flag. It is appended before its levels, and each level gets this column's id
	 * as prefix, so hierarchy "Time.Cal" with level ref "Year" yields "Time.Cal.Year".
	 */
	private static void setItemHierarchyMetadata(QuerySubject querySubject, ColumnMetadata parentColumn, ItemHierarchy item, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {

			if (idToPrepend != null) {
				idToPrepend = idToPrepend + "." + item.getIdentifier();
			}
			ColumnMetadata metadata = new ColumnMetadata();
			metadata.setCategory(null);
			metadata.setSourceCategory(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL);
			metadata.setHierarchyHasMultipleRoots(false);
			metadata.setDataType(ColumnMetadata.DataType.STRING);
			metadata.setXQEDataType(getXQEDataType(ColumnMetadata.DataType.STRING.toString()));		
			setAggregate(metadata, RegularAggregateType.COUNT);
			FieldOrdering ordering = new FieldOrdering();
			ordering.setOrder(SortOrder.HIERARCHIZE);
			metadata.setDefaultSort(ordering);		
			metadata.setColumnName(item.getIdentifier());
			metadata.setLabel(item.getLabel());
			if (idToPrepend != null) {
				metadata.setColumnId(idToPrepend);
			}
			else {
				String colId = querySubject.getIdentifier() + "." + item.getIdentifier();
				metadata.setColumnId(colId);
			}
			metadata.setType(ColumnMetadata.Type.ATTRIBUTE);
			metadata.setQuerySubjectID(querySubject.getIdentifier());
			metadata.setQuerySubjectLabel(querySubject.getLabel());
			if (hidden || Boolean.TRUE.equals(item.isHidden())) {
				metadata.setHidden(Boolean.TRUE);
			}
			if (parentColumn != null) {		
				metadata.setParentColumn(parentColumn);
				parentColumn.addChildColumn(metadata);
			}

			metadataList.add(metadata);	

			// add children
			List<LocalRefType> levels = item.getLocalRef();		
			for (LocalRefType level : levels) {
				setLevelMetadata(querySubject, metadata, level.getRef(), metadata.getColumnId(), metadataList, dataSet, module, datasetType, hidden);
			}
	}
		
	
	/**
	 * The local ref string serves as both the column name and the id suffix; no label is set, and
	 * hidden comes only from the inherited flag. Since setItemHierarchyMetadata passes the
	 * hierarchy's non-null column id as prefix, the fallback id branch applies only when a null
	 * prefix is passed.
	 */
	private static void setLevelMetadata(QuerySubject querySubject, ColumnMetadata parentColumn, String  item, String idToPrepend, List<ColumnMetadata> metadataList,
			DataSet dataSet, Module module, String datasetType, Boolean hidden) {

			if (idToPrepend != null) {
				idToPrepend = idToPrepend + "." + item;
			}
			ColumnMetadata metadata = new ColumnMetadata();
			metadata.setCategory(null);
			metadata.setSourceCategory(ColumnMetadata.SourceCategory.LEVEL);
			metadata.setHierarchyHasMultipleRoots(false);
			metadata.setDataType(ColumnMetadata.DataType.STRING);
			metadata.setXQEDataType(getXQEDataType(ColumnMetadata.DataType.STRING.toString()));		
			setAggregate(metadata, RegularAggregateType.COUNT);
			FieldOrdering ordering = new FieldOrdering();
			ordering.setOrder(SortOrder.HIERARCHIZE);
			metadata.setDefaultSort(ordering);		
			metadata.setColumnName(item);
			if (idToPrepend != null) {
				metadata.setColumnId(idToPrepend);
			}
			else {
				String colId = querySubject.getIdentifier() + "." + item;
				metadata.setColumnId(colId);
			}
			metadata.setType(ColumnMetadata.Type.ATTRIBUTE);
			metadata.setQuerySubjectID(querySubject.getIdentifier());
			metadata.setQuerySubjectLabel(querySubject.getLabel());
			if (hidden) {
				metadata.setHidden(Boolean.TRUE);
			}
			if (parentColumn != null) {		
				metadata.setParentColumn(parentColumn);
				parentColumn.addChildColumn(metadata);
			}

			metadataList.add(metadata);	
	}
	
	/** Converts an XML-escaped format string to JSON. Strings without "&amp;" are returned as is.
	 * @param xmlFormat the format as stored in the metadata.
	 * @return the JSON format, or an empty string when no format is given.
	 */
	public static String getJSONFormatFromXML(String xmlFormat) {
		// Null or whitespace-only input gives an empty string.
		if (xmlFormat != null && xmlFormat.trim().length() != 0) {
			if (xmlFormat.contains("&amp;")) {
				// the format is escaped twice
				String result = StringEscapeUtils.unescapeXml(xmlFormat);
				// Two passes are needed: "&amp;lt;" becomes "&lt;" and then "<".
				result = StringEscapeUtils.unescapeXml(result);
				// The unescaped XML is converted with UTF-8 as the encoding argument.
				result = XMLToJSON.convertXMLToJSON(result, "UTF-8");
				return result;
			}
			return xmlFormat;
		}
		return "";
	}
	
	/**
	 * Returns null when the facet is missing or its enabled value is FALSE. AUTOMATIC gives
	 * ascending on the column itself; any other enabled value uses only the first sort item, and a
	 * null or empty sort list gives null. A sort on another item records it, e.g. column "Month"
	 * sorted descending by "MonthNo" gives DESC with referenced identifier "MonthNo".
	 */
	private static FieldOrdering getDefaultSorting(String identifier, FacetType facet) {
	    if (facet != null && !FacetTypeEnabled.FALSE.equals(facet.getEnabled())) {
	        FieldOrdering ordering = null;

	        if (FacetTypeEnabled.AUTOMATIC.equals(facet.getEnabled())) {
	            ordering = new FieldOrdering();
	            ordering.setOrder(SortOrder.ASC);
	        }
	        else {
	            SortListType sort = facet.getSortList();
	            if (sort != null) {
	                List<SortListType.SortItem> sorting = sort.getSortItem();
	                if (!sorting.isEmpty()) {
	                    ordering = new FieldOrdering();
	                    SortListType.SortItem sortItem = sorting.get(0);
	                    String ref = sortItem.getRef();
	                    if (!ref.equals(identifier)) {
	                        ordering.setReferencedIdentifier(ref);
	                    }
	                    // Any order other than ASCENDING, including null, becomes DESC.
	                    if (com.ibm.bi.platform.moser.common.generated.metadata.SortOrder.ASCENDING.equals(sortItem.getOrder())) {
	                        ordering.setOrder(SortOrder.ASC);
	                    }
	                    else {
	                        ordering.setOrder(SortOrder.DESC);
	                    }

	                    SortOrderNullPlacement nullPlacement = sortItem.getNullPlacement();
	                    // Without a null placement on the sort item, the ordering's placement is
	                    // left unset.
	                    if (nullPlacement != null) {
	                        if (SortOrderNullPlacement.FIRST.equals(nullPlacement)) {
	                            ordering.setNullPlacement(NullPlacement.FIRST);
	                        }
	                        else {
	                            ordering.setNullPlacement(NullPlacement.LAST);
	                        }
	                    }
	                }
	            }
	        }

	        return ordering;
	    }

	    return null;
	}

	/** Report metadata data types as defined by CM. Returns DECIMAL for facts and STRING otherwise when key is not found. 
     * @param key the input file data type key.
     * @param isFact whether it is a metrics column or not.
     * @return the metadata dataType
     */
	private static ColumnMetadata.DataType getColumnMetadataType(String key, boolean isFact) {
		// Matches upper-cased prefixes in order. Several need "(", so "varchar(30)" is STRING but
		// a bare "VARCHAR" falls to the default. TIMESTAMP and TIME match only exactly, so
		// "TIMESTAMP(6)" also falls through. An unmatched key such as "BOOLEAN" gives DECIMAL for
		// a fact and STRING otherwise.
		if (key != null) {
			String datatypeKey = key.toUpperCase();
			if (datatypeKey.startsWith("BIGINT"))
			{
				return ColumnMetadata.DataType.INTEGER;
			}
			else if (datatypeKey.startsWith("CHAR(")) 
			{
				return ColumnMetadata.DataType.STRING;
			}
			else if (datatypeKey.startsWith("DATE"))
			{
				return ColumnMetadata.DataType.DATE;
			}
			else if (datatypeKey.startsWith("DECIMAL") || datatypeKey.startsWith("NUMERIC"))
			{
				return ColumnMetadata.DataType.DECIMAL;
			}
			else if (datatypeKey.startsWith("DOUBLE")) 
			{
				return ColumnMetadata.DataType.DOUBLE;
			}
			else if (datatypeKey.startsWith("FLOAT")) 
			{
				return ColumnMetadata.DataType.FLOAT;
			}
			else if (datatypeKey.startsWith("INTEGER"))
			{
				return ColumnMetadata.DataType.INTEGER;
			}
			else if (datatypeKey.startsWith("NCHAR")) 
			{
				return ColumnMetadata.DataType.STRING;
			}
			else if (datatypeKey.startsWith("NVARCHAR("))
			{
				return ColumnMetadata.DataType.STRING;
			}
			else if (datatypeKey.startsWith("SMALLINT")) 
			{
				return ColumnMetadata.DataType.INTEGER;
			}
			else if ("TIMESTAMP".equals(datatypeKey)) 
			{
				return ColumnMetadata.DataType.DATETIME;
			}
			else if ("TIME".equals(datatypeKey)) 
			{
				return ColumnMetadata.DataType.TIME;
			}				
			else if ("DATE".equals(datatypeKey)) 
			{
				return ColumnMetadata.DataType.DATE;
			}				
			else if (datatypeKey.startsWith("TINYINT")) 
			{
				return ColumnMetadata.DataType.INTEGER;
			}
			else if (datatypeKey.startsWith("VARCHAR("))
			{
				return ColumnMetadata.DataType.STRING;
			}
			else if (datatypeKey.startsWith("STRING"))
			{
				return ColumnMetadata.DataType.STRING;
			}
		}
		return isFact ? ColumnMetadata.DataType.DECIMAL : ColumnMetadata.DataType.STRING;
	}
	
	/**
	 * Only exact, case-insensitive names match here; any other non-null key, including sized ones
	 * such as "decimal(10,2)", is passed lower-cased to DataTypeFactory.getType. A null key
	 * returns null, which inferSupportedStats accepts.
	 */
	private static IDataType getXQEDataType(String key) {
		if (key != null) {
			String datatypeKey = key.toUpperCase();
			if ("BIGINT".equals(datatypeKey)) {
				return DataTypeFactory.getLongType();
			}
			else if ("DATE".equals(datatypeKey)) 
			{
				return DataTypeFactory.getDateType();
			}
			else if ("DECIMAL".equals(datatypeKey) || "NUMERIC".equals(datatypeKey))
			{
				return DataTypeFactory.getDecimalType();
			}
			else if ("DOUBLE".equals(datatypeKey)) 
			{
				return DataTypeFactory.getDoubleType();
			}
			else if ("FLOAT".equals(datatypeKey)) 
			{
				return DataTypeFactory.getFloatType();
			}
			else if ("INTEGER".equals(datatypeKey))
			{
				return DataTypeFactory.getIntegerType();
			}
			else if ("SMALLINT".equals(datatypeKey))
			{
				return DataTypeFactory.getSmallintType();
			}
			else if ("TIMESTAMP".equals(datatypeKey)) 
			{
				return DataTypeFactory.getTimestampType();
			}
			else if ("TIMESTAMP_TZ".equals(datatypeKey)) 
			{
				return DataTypeFactory.getTimestampWithTZType();
			}							
			else if ("TIME".equals(datatypeKey)) 
			{
				return DataTypeFactory.getTimeType();
			}
			else if ("TIME_TZ".equals(datatypeKey)) 
			{
				return DataTypeFactory.getTimeWithTZType();
			}							
			else if ("TINYINT".equals(datatypeKey))
			{
				return DataTypeFactory.getTinyintType();
			}
			else if ("STRING".equals(datatypeKey))
			{
				return DataTypeFactory.getStringType();
			}
			else
			{
				// for all other types just return the XQE processing of that type
				String dtTxt = key.toLowerCase();
				return DataTypeFactory.getType(dtTxt);
			}

		}
		return null;
	}
	
	/**
	 * Only FACT maps to FACT; null and every other usage become ATTRIBUTE.
	 */
	private static ColumnMetadata.Type getColumnType(UsageType key) {
		if (UsageType.FACT.equals(key)) {
			return ColumnMetadata.Type.FACT;
		}
		else {
			return ColumnMetadata.Type.ATTRIBUTE;
		}
	}
	
	
	/** Set the list column's default aggregation method, based on the input file default aggregation method.
     * @param metadata the list column that needs to set aggregation
     * @param key file input default aggregation method
     */
	private static void setAggregate(ColumnMetadata metadata, RegularAggregateType key) {
		if (key == RegularAggregateType.NONE) {
			metadata.setDefaultAggregation(AggregateType.NONE);
		}
		else if (key == RegularAggregateType.AVERAGE) {
			metadata.setDefaultAggregation(AggregateType.AVG);
		}	
		else if (key == RegularAggregateType.AUTOMATIC) {
			metadata.setDefaultAggregation(AggregateType.AUTOMATIC);
		}
		else if (key == RegularAggregateType.CALCULATED) {
			metadata.setDefaultAggregation(AggregateType.CALCULATED);
		}
		else if (key == RegularAggregateType.COUNT) {
			metadata.setDefaultAggregation(AggregateType.COUNT);
		}
		else if (key == RegularAggregateType.COUNT_DISTINCT) {
			metadata.setDefaultAggregation(AggregateType.COUNTDISTINCT);
		}
		else if (key == RegularAggregateType.COUNT_NON_ZERO) {
			// COUNT_NON_ZERO has no matching aggregate and is reported as UNKNOWN.
			metadata.setDefaultAggregation(AggregateType.UNKNOWN);
		}
		else if (key == RegularAggregateType.MAXIMUM) {
			metadata.setDefaultAggregation(AggregateType.MAX);
		}
		else if (key == RegularAggregateType.MEDIAN) {
			metadata.setDefaultAggregation(AggregateType.MEDIAN);
		}
		else if (key == RegularAggregateType.MINIMUM) {
			metadata.setDefaultAggregation(AggregateType.MIN);
		}
		else if (key == RegularAggregateType.STANDARD_DEVIATION) {
			metadata.setDefaultAggregation(AggregateType.STDDEV);
		}
		else if (key == RegularAggregateType.TOTAL) {
			metadata.setDefaultAggregation(AggregateType.SUM);
		}
		else if (key == RegularAggregateType.VARIANCE) {
			metadata.setDefaultAggregation(AggregateType.VARIANCE);
		}		
		else {
			// Reached for a null key as well, e.g. a calculation without a regular aggregate.
			metadata.setDefaultAggregation(AggregateType.UNKNOWN);
		}
	}
	
	
	/** Set the Meta data of the data set.
     * @param dataSet the data set.
     * @param queryId the query GUID.
     */
	private static void setMeta(DataSet dataSet, String queryId) 
	{
		// Bundle id is the module identifier passed in; creator is a fixed tag and version is
		// always 1.
		Meta meta = new Meta();
		meta.setBundleID(queryId);
		meta.setCreator("NorbeviaXQE");
		meta.setVersion(1);
		dataSet.setMeta(meta);
	}
	
	
	/**
	 * Non-empty results always hold min, max, count and countNull. countDistinct is added for
	 * non-approximate types when an INTERVAL, NUMERIC or DECIMAL type has scale 0 and usage is not
	 * FACT, or for other types when usage is IDENTIFIER or ATTRIBUTE. A null or approximate XQE
	 * type gets only the four base stats. Example: "DECIMAL(10,0)" with ATTRIBUTE usage adds
	 * countDistinct; "DECIMAL(10,2)" does not.
	 */
	private static String[] inferSupportedStats(QueryItem item, IDataType xqeDataType){
        ArrayList<String> supportedStats = new ArrayList<String> ();
        // Items with a source category always pass; only uncategorised items with no expression or
        // an unsupported-marker expression return empty.
        if((null == item.getSourceCategory() && (null == item.getExpression() || item.getExpression().startsWith("'<unsupported:")))){
            return new String[0];
        }
        // Prefixes are checked case-sensitively on the raw declared datatype, not the upper-cased
        // form.
        if(null == item.getDatatype() || item.getDatatype().startsWith("CLOB") || item.getDatatype().startsWith("BINARY")){
            return new String[0];
        }
        supportedStats.add("min");
        supportedStats.add("max");
        supportedStats.add("count");
        supportedStats.add("countNull");
        if(null != xqeDataType && !xqeDataType.isApproximateNumeric()){
            if(null != item.getDatatype() && (item.getDatatype().startsWith("INTERVAL")
                    || item.getDatatype().startsWith("NUMERIC") || item.getDatatype().startsWith("DECIMAL"))){
                String dataType = item.getDatatype().trim();
                int commaIdx;
                // Scale is the text between the last comma and the closing parenthesis; if it does
                // not parse as an integer, countDistinct is simply not added.
                if((commaIdx = dataType.lastIndexOf(',')) != -1 && dataType.endsWith(")")){
                    try{
                        int scale = Integer.parseInt(dataType.substring(commaIdx + 1, dataType.length() - 1)) ;
                        if(scale == 0 && !UsageType.FACT.equals(item.getUsage())){
                            supportedStats.add("countDistinct");
                        }
                    }catch(NumberFormatException e){
                        //do nothing
                    }
                }
            }else if(UsageType.IDENTIFIER.equals(item.getUsage()) || UsageType.ATTRIBUTE.equals(item.getUsage())){
                supportedStats.add("countDistinct");
            }
        }        
        return supportedStats.toArray(new String[supportedStats.size()]);
    }
}
