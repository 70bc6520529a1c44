/*
 * Represents a query subject known only by name, whose mutable state is an optional shortcut and a
 * join flag. The name serves as both name and V5 unique name, so getID, equals and hashCode in
 * DMMetadata all key on it. Its definition, SQL, filters, data sources and item lists are not
 * modelled: those getters return null rather than empty lists, and generateSQLAST builds no tree,
 * so callers must handle null results.
 */
package com.norbevia.xqe.metadata.dynamic;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

public class DMQuerySubject
    extends DMMetadata
    implements IQuerySubject
{
  
  	@Override
  	public MetadataType getObjectType()
	{
		return MetadataType.QUERY_SUBJECT;
	}
  	
    private String mName = null;
    private IShortcut mShortcut = null;
    /**
     * Left null until setInvolvedInJoins is called, so getInvolvedInJoins can report unknown as
     * well as true or false.
     */
    private Boolean mInvolvedInJoinRelationship;

    public DMQuerySubject(String name)
    {
        // The same name feeds the base V5 unique name; getV5UniqueName below re-reads it through
        // getName.
        super(name);
        mName = name;
    }

    @Override
    public String getDefinitionType()
    {
        return null;
    }

	@Override
    public String getGeneratedSQLOption()
    {
        return null;
    }

    @Override
    public List<IModelDataSource> getDataSources()
    {
        // Null, not an empty list; the filter, determinant, dependency, item-list and
        // stored-procedure argument getters answer the same way.
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getFilters()
    {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getPreviewFilters()
    {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getSecurityFilters()
    {
        return null;
    }

    @Override
    public List<IDeterminant> getDeterminants()
    {
        return null;
    }

    @Override
    public List<IColumnDependency> getColumnDependencies()
    {
        return null;
    }

	@Override
    public boolean hasUniqueIndex()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getV5UniqueName()
    {
	 	// Routes the V5 unique name through getName, so a subclass that overrides getName also
	 	// changes this object's ID, equality and hash.
	 	return getName();
	}
	
    @Override
    public String getSql()
    {
        return null;
    }

    @Override
    public IQuerySubject[] getQuerySubjectRefs()
    {
        return null;
    }
    
    public IShortcut getShortcut()
    {
      return mShortcut;
    }

    public boolean isAccessedViaShortcut()
    {
      // True once setShortcut receives a non-null object; passing null to setShortcut makes it
      // false again.
      return (null != mShortcut);
    }
    
    public void setShortcut(IShortcut scObj)
    {
        mShortcut = scObj;
    }

    @Override
    public IXQEQueryNode generateSQLAST(
        PlanningEnvironment env, 
        IXQEQueryNode ownerQuery,
        IQuerySubject subjectToUse) 
            throws ParseException
    {
        // No SQL tree is produced for these subjects; callers get null instead of a node.
        return null;
    }

    @Override
    public QuerySubjectTypeEnum getQuerySubjectType()
    {
        return IQuerySubject.QuerySubjectTypeEnum.UNKNOWN;
    }

    @Override
    public QuerySubjectUsageEnum getQuerySubjectUsage()
    {
        return IQuerySubject.QuerySubjectUsageEnum.AUTOMATIC;
    }

    @Override
    public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache()
    {
        return IQuerySubject.QuerySubjectUseLocalCacheEnum.FALSE;
    }

    @Override
    public String getQuerySubjectDataCacheExpiry()
    {
        return "automatic";
    }

    @Override
    public List<IMetadata> getQueryItemsAndMeasures()
    {
        return null;
    }

    @Override
    public Boolean getInvolvedInJoins()
    {
        return mInvolvedInJoinRelationship;
    }

    @Override
    public void setInvolvedInJoins(boolean b)
    {
       // The boolean is boxed on assignment, so after the first call the flag is never null again.
       mInvolvedInJoinRelationship = b;
    }
    
    @Override
    public List<IProcParameter> getStoredProcArgs() 
    {
        return null;
    }

    @Override
    public boolean getUseInJoinPath() 
    {
        return false;
    }

    @Override
    public double getOrderOfMagnitude() 
    {
        return 0;
    }

    @Override
    public SelectListControl getSelectListControl() 
    {
        return IQuerySubject.SelectListControl.AUTOMATIC;
    }
}
