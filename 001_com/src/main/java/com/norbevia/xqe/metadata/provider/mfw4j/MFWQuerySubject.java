/*
 * Represents a query subject in the model. It exposes properties, filters, determinants,
 * parameters, indexes, data sources and referenced query subjects through the connection and its
 * gateway. Name, ID, generateSQL option and subject type are fetched once and cached in fields,
 * while the definition type and SQL text are read again on every call. List-valued children come
 * from connection.queryMetadata and are downcast to the requested interface. getQuerySubjectType
 * combines the definitionType property with filter, determinant and calculation checks to classify
 * the subject.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IIndex;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MFWQuerySubject
	   extends  MFWAccessedViaShortcut
	   implements IQuerySubject
{
	private String id = null;
	private String name = null;
	/**
	 * UNKNOWN doubles as the not-yet-computed marker for getQuerySubjectType.
	 */
	private IQuerySubject.QuerySubjectTypeEnum querySubjectType = IQuerySubject.QuerySubjectTypeEnum.UNKNOWN;
	private String genSQLOption = null;
	
	static final long serialVersionUID = 7647274105530911872L;

	MFWQuerySubject( MFWMetadataConnection mfwConnection,
					 MFWMultiRequestHandle[] mfwHandle )
	{
		super( mfwConnection, mfwHandle );
	}

	public MetadataType getObjectType() { return MetadataType.QUERY_SUBJECT; }

	public String getDefinitionType() {
		MFWMultiRequestGateway gw = getConnection().getGateway();

		return gw.getObjectPropertyValue( getHandle(), 
				MFWModelRes.getInstance().RID_definitionType );
	}

    /**
     * Returns the value of the generateSQL property
     */
    public String getGeneratedSQLOption()
    {
		// Cached after the first read; a null reply leaves the field null, so it is fetched again
		// on the next call.
		if( genSQLOption == null ) {
			MFWMultiRequestGateway gw = getConnection().getGateway();
			
			genSQLOption = gw.getObjectPropertyValue( getHandle(), 
					                        MFWModelRes.getInstance().RID_generateSQL );
		}
		
		return genSQLOption;
    }

    /*
     * Returns a list of IDatasource objects associated with
     * this query subject.
     */
	public List<IDatasource> getDataSources()
	{
		MFWMultiRequestGateway gw = getConnection().getGateway();

		MFWMultiRequestHandle[] dsRefHandles = gw.getObjectChildren(
									getHandle(),
									MFWModelRes.getInstance().RID_dataSourceRef );

		// Each dataSourceRef child that is a property holds a reference string. resolveCrnID turns
		// it into a handle path, and the last handle is the data source itself. Non-property
		// children and references that resolve to nothing leave a null slot.
		MFWMultiRequestHandle[] dsHandles = new MFWMultiRequestHandle[dsRefHandles.length];
		for( int i=0; i<dsRefHandles.length; i+=1 ) {
			MFWMultiRequestHandle handle = dsRefHandles[i];
			if( handle.isProperty() ) {
				String value = gw.getPropertyValue( handle );
				MFWMultiRequestHandle[] target = gw.resolveCrnID( value );
				if( target.length > 0 )
					dsHandles[i] = target[target.length-1];
			}
		}

		List<IDatasource> result = new ArrayList<IDatasource>();
		// Null slots are skipped, so the list can be shorter than the number of refs; for example,
		// three refs with one unresolved give two data sources.
		for( int i=0; i<dsHandles.length; i+=1 ) {
			if( dsHandles[i] != null ) {
				IDatasource n = (IDatasource)
							getConnection().mfwObjectToMetadataObject( dsHandles[i] );
				result.add( n );
			}
		}
		return result;
	}

    /**
     * Returns a list of IEmbeddedFilter objects for the filterDefinition
     * property.
     */
    public List<IEmbeddedFilter> getFilters() {
       // queryMetatadata returns a list of the superclass
       List<IEmbeddedFilter> filters = CollectionCast.downcast(
    		     getConnection().queryMetadata( getHandle(),
                                                MFWModelRes.getInstance().RID_filterDefinition ),
    		     		IMetadata.class,IEmbeddedFilter.class );
       return ( filters );
    }

    /**
     * Returns a list of IEmbeddedFilter objects for the previewFilter
     * property.
     */
    public List<IEmbeddedFilter> getPreviewFilters() {
       // queryMetatadata returns a list of the superclass
       List<IEmbeddedFilter> filters = CollectionCast.downcast(
    		     getConnection().queryMetadata( getHandle(),
                                                MFWModelRes.getInstance().RID_previewFilter ),
    		     		IMetadata.class,IEmbeddedFilter.class );
       return ( filters );
    }

    /**
     * Returns a list of IEmbeddedFilter objects for the
     * securityFilterDefinition property.
     */
    public List<IEmbeddedFilter> getSecurityFilters() {
       // queryMetatadata returns a list of the superclass
       List<IEmbeddedFilter> filters = CollectionCast.downcast(
    		     getConnection().queryMetadata( getHandle(),
                                                MFWModelRes.getInstance().RID_securityFilterDefinition ),
    		     		IMetadata.class, IEmbeddedFilter.class);
       return (filters);
    }

    /**
     * Returns a list of IDeterminant objects for the determinant property.
     */
    public List<IDeterminant> getDeterminants() {
       // queryMetatadata returns a list of the superclass
       List<IDeterminant> determinants = CollectionCast.downcast(
    		     getConnection().queryMetadata( getHandle(),
                                                MFWModelRes.getInstance().RID_determinant ),
                                                IMetadata.class,IDeterminant.class);
       return (determinants);
    }

    /**
     * Returns a list of IProcParameter objects for the procParameter
     * property of a query procedure subject.
     */
    public List<IProcParameter> getStoredProcArgs() {
       // queryMetatadata returns a list of the superclass
       List<IProcParameter> args = CollectionCast.downcast(
    		     getConnection().queryMetadata( getHandle(),
                                                MFWModelRes.getInstance().RID_procParameter ),
                                                IMetadata.class,IProcParameter.class);
       return (args);
    }

	/**
	 * A query subject has no unique name here; getV5UniqueName and getID supply its identifier
	 * instead.
	 */
	public String getUniqueName() { return null; }
	public String getName() 
	{
		// Cached on first read; a null name is queried again on later calls.
		if( name == null ) {
			name = queryName();
		}
		
		return name;
	}
	
	public String getV5UniqueName()
	{
		return getID();
	}

	public String getID() {
		if( id == null ) {
			id=(queryValue(MFWModelRes.getInstance().RID_ID));
		}
		
		return id;
	}

	public String getSql() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		
		return gw.getObjectPropertyValue( getHandle(), 
                                          MFWModelRes.getInstance().RID_sql );
	}
	
	
    public IQuerySubject[] getQuerySubjectRefs() {
		MFWMultiRequestGateway gw = getConnection().getGateway();

        // These are the refobj entries under querySubjectRefs. Each is resolved like a data source
        // ref, except that shortcuts along the path are unwound, so the last handle is the target
        // query subject.
        MFWMultiRequestHandle[] refHandles = queryHandles( MFWModelRes.getInstance().RID_querySubjectRefs, MFWModelRes.getInstance().RID_refobj );

        MFWMultiRequestHandle[] querySubjectHandles = new MFWMultiRequestHandle[refHandles.length];
		for( int i=0; i<refHandles.length; i+=1 ) {
			MFWMultiRequestHandle handle = refHandles[i];
			if( handle.isProperty() ) {
				String value = gw.getPropertyValue( handle );
				MFWMultiRequestHandle[] target = gw.resolveCrnIDandUnwindShortcut( value );
				if( target.length > 0 )
					querySubjectHandles[i] = target[target.length-1];
			}
		}


        // Unlike getDataSources, the array keeps one slot per ref handle, so an unresolved ref
        // stays null at its position and callers must skip nulls.
        IQuerySubject[] result = new IQuerySubject[querySubjectHandles.length];

        for ( int i = 0; i < querySubjectHandles.length; i+=1 )
        {
            if (querySubjectHandles[i] != null ) {
                IQuerySubject n = (IQuerySubject) getConnection().mfwObjectToMetadataObject( querySubjectHandles[i] );

                result[i] = n;
            }
        }

        return result;

    }
    
    

	public QuerySubjectTypeEnum getQuerySubjectType() {
		// Worked out on the first call. The definitionType property maps storedProcedure,
		// queryOperation and modelQuery directly to their types.
		if( querySubjectType == IQuerySubject.QuerySubjectTypeEnum.UNKNOWN ) {
			IQuerySubject.QuerySubjectTypeEnum tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.UNKNOWN;
			String definitionType = (String)getProperty("definitionType");
			if (definitionType != null) {
				if (definitionType.equals("storedProcedure"))	{
					tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.STOREDPROCEDURE;
				} else if (definitionType.equals("queryOperation")) {
					tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION;
				} else if (definitionType.equals("modelQuery")) {
					tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT;
				}
			}
			
			// Any other or missing definitionType falls back to a database subject. It is
			// DBQSASVIEW when there are no embedded filters, no determinant that can group and no
			// calculated item, and DBQSWITHCALCULATIONFILTER otherwise. The checks short-circuit,
			// so later ones are skipped once one fails. Both branches store a non-UNKNOWN value,
			// so the classification runs only once per object.
			if ( tempQuerySubjectType == IQuerySubject.QuerySubjectTypeEnum.UNKNOWN ) {
				if (!connection.hasEmbeddedFilters(this) && !hasAtLeastOneGroupByDeterminant() && !hasCalculations()) {
					tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW;
				} else {
					tempQuerySubjectType = IQuerySubject.QuerySubjectTypeEnum.DBQSWITHCALCULATIONFILTER;
				}
			}
			querySubjectType = tempQuerySubjectType;
		}			
		
		return querySubjectType;
	}
	
	private boolean hasAtLeastOneGroupByDeterminant() {
		List<IDeterminant> determinantIds = getDeterminants();

		// Returns true at the first determinant whose getCanGroup is true; an empty list gives
		// false.
		for (IDeterminant det : determinantIds) {
			if (det.getCanGroup())
				return true;
		}
		return false;
	}

	/**
	 * Flattens the child tree into query items and measures in depth-first order, recursing into
	 * folders, hierarchies and levels. Any other kind of child is dropped.
	 */
	private List<IMetadata> getQueryItems(List<IMetadata> children) {
		List<IMetadata> ret = new ArrayList<IMetadata>();

		Iterator<IMetadata> it = children.iterator();
		while (it.hasNext()) {
			IMetadata object = it.next();
			if (object instanceof IQueryItem) {
				ret.add((IQueryItem) object);
			} else if (object instanceof IMeasure) {
				ret.add((IMeasure) object);
			} else if (object instanceof IFolder) {
				IFolder folder = (IFolder) object;
				List<IMetadata> folderChildren = folder.getChildMetadataObjects();
				ret.addAll(getQueryItems(folderChildren));
			} else if (object instanceof IHierarchy) {
				IHierarchy hier = (IHierarchy) object;
				List<IMetadata> hierChildren = hier.getChildMetadataObjects();
				ret.addAll(getQueryItems(hierChildren));				
			} else if (object instanceof ILevel) {
				ILevel level = (ILevel) object;
				List<IMetadata> levelChildren = level.getChildMetadataObjects();
				ret.addAll(getQueryItems(levelChildren));				
			}
		}

		return ret;
	}

	private boolean hasCalculations() {
		List<IMetadata> allQueryItems = getQueryItems(getChildMetadataObjects());
		for (IMetadata metadata : allQueryItems) {
			// Measures are collected too, but only query items are tested; one query item with a
			// non-null expression makes the subject count as calculated.
			if (metadata instanceof IQueryItem) {
				IQueryItem qi = (IQueryItem) metadata;
				if (qi.getExpression() != null) {
					return true;
				}
			}
		}

		return false;
	}	
	
    
    @SuppressWarnings(value = "unchecked")
	public boolean hasUniqueIndex() {
       
       // Indexes come from the index property; the result is true at the first unique one, and
       // false when there are none.
       List<IIndex> indices = CollectionCast.downcast(
		     getConnection().queryMetadata( getHandle(),
		                                    MFWModelRes.getInstance().RID_index ),
		     		IMetadata.class,IIndex.class);
       for (IIndex index : indices) {
          if (index.isUnique()) return true;
       }
       return false;
    }


}
