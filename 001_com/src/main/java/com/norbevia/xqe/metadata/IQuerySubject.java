package com.norbevia.xqe.metadata;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

/**
 * A Model Query Subject.  This represents the object in the metadata.  In
 * reality, some functionality from a physical query subject will also come through
 * this tree.
 */
public interface IQuerySubject extends IMetadata {

	/**
	 * Retrieves the definition type of the query subject.
	 * @return Query Subject Definition Type 
	 */
	public String getDefinitionType();
    /**
     * Option controlling how SQL is generated for this query subject.
     */
    public String getGeneratedSQLOption();
    public List<IModelDataSource> getDataSources();
    /**
     * Context filters, preview filters and security filters are kept as separate lists.
     */
    public List<IEmbeddedFilter> getFilters();
    public List<IEmbeddedFilter> getPreviewFilters();
    public List<IEmbeddedFilter> getSecurityFilters();
    /**
     * Determinants and column dependencies describe which items are determined by which keys, and
     * are used when grouping.
     */
    public List<IDeterminant> getDeterminants();
    public List<IColumnDependency> getColumnDependencies();
    /**
     * Query items and measures are returned together in a single list of IMetadata objects.
     */
    public List<IMetadata> getQueryItemsAndMeasures();
    /**
     * True when the underlying data has a unique index.
     */
    public boolean hasUniqueIndex();
    /**
     * SQL definition of the query subject, if one is defined.
     */
    String getSql();

    /**
     * Gets all of the parent objects of this QuerySubject
     * 
     * @return
     */
    IQuerySubject[] getQuerySubjectRefs();

    /**
     * Return an XQE AST representing the AST of the underlying model Query Subject.
     * Some AST nodes are marked to inform the downstream layers that they
     * represent nodes that could only originate from a query subject, not a report.
     * 
     * @param env - The planning environment that contains all of the parameter/user
     * information for this query.
     * 
     * @param filterRef - references of parameters that originate, directly or 
     * indirectly, from ancestor query subject.
     * 
     * @param qs - query subject originating the parameters.
     */
    IXQEQueryNode generateSQLAST(PlanningEnvironment env, IXQEQueryNode filterRef, IQuerySubject qs) throws ParseException;

    /**
     * Retrieve type of Query Subject:<ul>
     * <li> UNKNOWN
     * <li> STOREDPROCEDURE
     * <li> QUERYOPERATION
     * <li> MODELQUERYSUBJECT
     * <li> DBQSASVIEW
     * <li> DBQSWITHCALCULATIONFILTER
     * </ul>
     * @return Query Subject Type 
     **/
    QuerySubjectTypeEnum getQuerySubjectType();

    /**
     * retrieve generated definition usage of Query Subject:<ul>
     * <li> Automatic querySubject is geneerated to use based on various
     *      criteria.
     * <li> Query querySubject is generated in situations where its definition
     *      is an SQL statement and an SQL statement cannot be generated using
     *      the automatic query layout.
     * <li> Bridge querySubject is geneerated for ...
     * <li> SummaryQuery querySubject is generated ...
     * </ul>
     * @return Query Subject Usage Type 
     */
    QuerySubjectUsageEnum getQuerySubjectUsage();

    /**
     * Indicates if all the querySubject results are stored in the
     * local cache after the query has been executed.
     * 
     * Retrieve specified use-local-cache option of querySubject:<ul>
     * <li> FALSE: no
     * <li> TRUE: yes
     * </ul>
     * @return useLocalCache option
     */
    QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache();

    /**
     * Indicates the time, in seconds, the Data Services cache results for this Query Subject
     * before expiring the cache results.
     * 
     * @return Number of Seconds of Query Subject Data Cache Expiry 
     */
    String getQuerySubjectDataCacheExpiry();

    /**
     * Indicates if the query subject has been involved in Query Optimization Framework.
     * 
     * @return true if the query subject has been involved in join hint optimization
     * or false if the query subject has not been involved in join hint optimization
     * or null if the query subject can be involved in join hint optimization.
     */
    Boolean getInvolvedInJoins();

    /**
     * Sets flag to indicate if the query subject has been involved in Join Hint Optimization.
     * 
     * @param involvedInJoins	true for setting involved
     */
    void setInvolvedInJoins(boolean involvedInJoins);
    
    /**
     * Arguments of the stored procedure, used when the type is STOREDPROCEDURE.
     */
    public List<IProcParameter> getStoredProcArgs();
    
    /**
     * Whether this query subject may be used when building join paths.
     */
    public boolean getUseInJoinPath();

    public double getOrderOfMagnitude();

    /**
     * Which query items the generated select list includes: all items, only the used ones, or an
     * automatic choice.
     */
    public SelectListControl getSelectListControl(); 
    
    /**
     * querySubject type:<ul>
     * <li> StoredProcedure : has SQL expression as 'CALL proc_name(paramList)' and a proc-ref;
     * <li> Derived querySubject : has final-select an inline-view;
     * <li> Projection querySubject :
     * <li> DimensionView
     * </ul>
     **/
    public static enum QuerySubjectTypeEnum
    {
        /**
         * Types of query subject; getQuerySubjectType returns UNKNOWN when none of the others
         * applies.
         */
        UNKNOWN,
        STOREDPROCEDURE,
        QUERYOPERATION,
        MODELQUERYSUBJECT,
        DBQSASVIEW,
        DBQSWITHCALCULATIONFILTER;
    }

    public static enum QuerySubjectUsageEnum
    {
        AUTOMATIC,
        BRIDGE,
        SUMMARY_QUERY
    }

    public static enum QuerySubjectUseLocalCacheEnum
    {
          /**
           * Written as an enum rather than a boolean, these constants must not be confused with
           * Boolean.FALSE and Boolean.TRUE.
           */
          FALSE
        , TRUE
    }
    
    public static enum SelectListControl
    {
        AUTOMATIC,
        ALLQUERYITEMS,
        USEDQUERYITEMS
    }
}
