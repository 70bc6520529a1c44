/*
 * Rewrites SQLRelation nodes so that the SQL sent to the data source reads only a sample of a
 * table's rows, as the table-sampling governors ask. passesNodeCondition picks relations that have
 * a sampling method. When a sampling table is named, the enclosing range variable's fullQSName
 * must also equal it. apply then checks join paths and data source capabilities, and turns a
 * requested row count into a percentage, using numRows metadata or a COUNT(*) subquery it plans
 * and runs itself. createSQLSampling then either inserts a TABLESAMPLE node above the relation or
 * wraps the relation in a parsed SELECT that keeps rows by a random value or by every nth row
 * number. Each processed relation is tagged with SAMPLING_QUERY_HINT_APPLIED, because the
 * transformation may run an unlimited number of iterations and the wrapped relation stays in the
 * tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMModelQueryAsView;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMSqlAsView;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableSample;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQETableSampleRowCountException;
import com.norbevia.xqe.function.numeric.Random;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTree;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.transformation.relational.binding.BindSQLRelation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Declares only static constants, so every decision is read from the node's governors, its data
 * source capabilities and the planning environment passed in.
 */
public class ApplySamplingQueryHintToTables extends RQPTransformation
{
    /**
     * Node property key, set to TRUE at the end of apply whether or not a sample was actually
     * built; passesNodeCondition returns false for any node carrying it.
     */
    public final static String SAMPLING_QUERY_HINT_APPLIED = "SamplingQueryHintApplied";

    /**
     * Threshold in calculatePercent: an adjusted percentage above 10 is multiplied by the 1.1
     * factor a second time.
     */
    private final static int TEN = 10;

    private final static int ONE_HUNDRED = 100;

    /**
     * Padding factor applied to the requested row count, so the sample asks for about 10% more
     * rows than requested.
     */
    private final static double ONE_POINT_ONE = 1.1;

    /**
     * Must match the alias written in SELECT_COUNT_SQL; it is the only projected column of the
     * count subquery.
     */
    private final static String COUNT_COLUMN_ALIAS = "C";
    
    /**
     * Double quote used to delimit table and column names in the generated SQL, and given to the
     * count query's formatter as its preferred delimiter.
     */
    private static final String DELIMITER = "\"";
    /**
     * Quoted correlation name T given to the sampled table inside the generated row-sampling
     * SELECTs; TABLE_ALIAS_PREFIX qualifies that table's columns.
     */
    private static final String TABLE_ALIAS = DELIMITER + "T" + DELIMITER;
    private static final String TABLE_ALIAS_PREFIX = TABLE_ALIAS + ".";
    private static final String SELECT_COUNT_SQL = "select COUNT(*) as C from ";

    /**
     * Argument types used to look up the seeded form of functions.Random in the data source
     * capabilities.
     */
    private static final IDataType RAND_SEED_DATATYPE_ARR[]    = { Random.getOutputType( null ) };
    /**
     * Empty argument list used to look up the olap.RowNumber function pattern.
     */
    private static final IDataType EMPTY_ARGS_ARRAY[]          = new IDataType[0];
    

    /**
     * Runs in pass 110, only on SQLRELATION nodes, with no cap on iterations; the
     * SAMPLING_QUERY_HINT_APPLIED mark is what prevents a repeat.
     */
    public ApplySamplingQueryHintToTables()
    {
        mName = "Apply Sampling QueryHInt To Tables";
        mPassNumbers = new int[]
        { 110 };
        mTypes = new int[]
        { SQLNodeTypeEnum.SQLRELATION };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        Governors governors = node.getGovernors();

        SQLRelation relation = (SQLRelation) node;
        // Looked up by model name and may be null; it is used only for the numRows shortcut and is
        // passed on to the count subquery.
        IDataSource dataSource = environment.getExecutionEnvironment().getDataSourceByModelName( relation.getModelDatasourceName() );
        boolean doSampling = true;
        // When a sampling table is named, passesNodeCondition has already matched this relation to
        // it, so the join check runs only when any relation could be chosen.
        String samplingTable = governors.getTableSamplingTable();
        // If sampling table is empty or null, then check for unsupported joins
        if ((samplingTable == null) || (samplingTable.length() == 0))
        {
            doSampling = checkForUnsupportedJoin( relation );
        }
        try
        {
            // Binding must come before the capability lookups below, which read
            // relation.getDataSource(); a relation that cannot be bound stops planning with an
            // internal error.
            BindSQLRelation.queryPhysicalModel( relation, environment );
        }
        catch ( BindRelationNotFoundException e )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Unable to bind SQL relation for sampling." );
        }
        IDataSourceCapabilities capabilities = relation.getDataSource().getCapabilities();
        // Both capabilities default to null; an absent or empty value means the source cannot do
        // that kind of sampling.
        String tableSampleCapability = capabilities.getStringValue( "sampling.tablesample", null );
        String rowSampleCapability = capabilities.getStringValue( "sampling.rowsample", null );

        String samplingMethod = governors.getTableSamplingMethod();
        // The method is compared without a null check; passesNodeCondition returns false when it
        // is null or empty. Only BERNOULLI, SYSTEM and NTH are checked here; any other method
        // skips this check and later goes to the row-sampling branch of createSQLSampling.
        if ( doSampling && (samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.BERNOULLI.name() ) || samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.SYSTEM.name() )) )
        {
            if ( tableSampleCapability == null || tableSampleCapability.isEmpty() )
            {
                throw new XQERuntimeException( XQEMessageKeys.PLN_UnsupportedFeature, "sampling.tablesample capability" );
            }
        }
        else if ( doSampling && samplingMethod.equalsIgnoreCase( "NTH" ) )
        {
            if ( rowSampleCapability == null || rowSampleCapability.isEmpty() )
            {
                throw new XQERuntimeException( XQEMessageKeys.PLN_UnsupportedFeature, "sampling.rowsample capability" );
            }
        }

        // A percentage of zero or less means the governors ask for a row count instead, which is
        // converted to a percentage below.
        double samplingPercent = governors.getTableSamplingPercent();
        if ( doSampling && (samplingPercent <= 0) )
        {
            // for percentage of row count, we will perform a query to DB to get the count.
            int rowCount = governors.getTableSamplingRowCount();
            if ( rowCount > 0 )
            {
                // For sources whose type passes isFlint or isColumnar, the numRows metadata
                // property gives the table size without a database query.
                if( dataSource != null && ( DataSourceTypeEnum.isFlint( dataSource.getType() ) || DataSourceTypeEnum.isColumnar( dataSource.getType() )) )
                {
                    Long pqRowCount = (Long) dataSource.getMetadataProperties().get( "numRows" );
                    if ( pqRowCount != null && pqRowCount.intValue() > 0 )
                    {
                        // Example: 1000 rows requested from a numRows of 100000 gives about 1.1
                        // percent.
                        samplingPercent = calculatePercent( rowCount, pqRowCount.intValue(), true );
                    }
                }
                // Still zero or less when the source is of another type or has no positive
                // numRows; in that case the table is counted with a subquery.
                if ( samplingPercent <= 0 )
                {
                    samplingPercent = calculateSamplingPercent( relation, rowCount, environment, dataSource, governors.getTableSamplingThrowOnSubquery() );
                }
            }
            else
            {
                // Neither a positive percentage nor a positive row count leaves nothing to size
                // the sample by, so planning stops.
                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "Invalid sampling row count value, less than or equal to zero." );
            }
        }

        // A percentage of 100 or more, for instance when more rows are requested than the table
        // holds, leaves the relation unsampled; it is still marked below.
        if ( doSampling && (samplingPercent < ONE_HUNDRED) )
        {
            createSQLSampling( relation, environment, samplingPercent );
        }

        // Mark the node so that passesNodeCondition does not select it again.
        node.setPropertyValue( SAMPLING_QUERY_HINT_APPLIED, Boolean.TRUE );
    }


    /*
     * Decides whether sampling may be applied to this SQLRelation when the dataset contains RQPJoinPath nodes.
     * Returns true when there are no join paths, or when the query subject to sample found along the join paths
     * is the one of this relation's RMQuery (or, for a model query subject, resolves to this very SQLRelation).
     */
    private boolean checkForUnsupportedJoin( SQLRelation relation )
    {
        // Join paths are searched across the whole enclosing dataset, not just this relation's
        // query, so joins elsewhere in the dataset also decide whether this relation may be
        // sampled.
        IXQEQueryNode rsapiDataset = relation.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
        IXQEQueryNode[] joinPathNodes = rsapiDataset.getDescendantsOfType( RQPNodeTypeEnum.RQPJOINPATH, false );
        if ((joinPathNodes == null) || (joinPathNodes.length == 0))
        {
            return true;
        }
        else
        {
            RQPJoinPath[] joinPaths = null;
            RQPJoinPath joinPath = null;
            // With a single join path it is used as is and joinPaths stays null, so the
            // model-query-subject step below cannot move on to another path.
            if (joinPathNodes.length == 1)
            {
                joinPath = (RQPJoinPath) joinPathNodes[0];
            }
            else
            {
                joinPaths = new RQPJoinPath[joinPathNodes.length];
                for (int i=0; i < joinPaths.length; i++)
                {
                    joinPaths[i] = (RQPJoinPath) joinPathNodes[i];
                    // Start with the first join path whose parent is an RQPQuery.
                    if ((joinPath == null) && (joinPaths[i].getParent().isOfCategory( RQPNodeTypeEnum.RQPQUERY )))
                    {
                        joinPath = joinPaths[i];
                    }
                }
            }
            // A relation outside an RMQuery, or one whose RMQuery has no query subject, cannot be
            // matched to a join path and is not sampled.
            RMQuery rmQuery = (RMQuery)relation.getAncestorOfCategory( RQPNodeTypeEnum.RMQUERY );
            if((rmQuery == null) || (rmQuery.getQuerySubject() == null))
            {
                return false;
            }

            String rmQuerySubjectID = rmQuery.getQuerySubject().getID();
            
            // Bounds the walk from one join path to the next at twice the number of paths, so
            // paths that lead back to each other cannot loop forever; running out of steps returns
            // false.
            int maxDepth = joinPathNodes.length * 2;
            for (int depth = 0; (joinPath != null) && (depth < maxDepth); depth++)
            {
                // getPotentialTableToSample may throw instead of returning, when a relationship
                // has no one side or when no single many-side subject remains.
                IQuerySubject potentialTable = getPotentialTableToSample( joinPath );
                if (potentialTable == null)
                {
                    return false;
                }
                else
                {
                    // Sampling is allowed only when the join's many-side subject is this
                    // relation's own query subject, matched by ID.
                    if (rmQuerySubjectID.equals( potentialTable.getID() ))
                    {
                        return true;
                    }
                    else if (potentialTable.getQuerySubjectType() == IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT)
                    {
                        // A model query subject may itself be the parent of another join path;
                        // following that path continues the walk one level down.
                        joinPath = null;
                        // Look for another join path with this potentialTable on it.
                        if (joinPaths != null)
                        {
                            joinPath = findJoinPath( joinPaths, potentialTable );
                        }

                        if (joinPath == null)
                        {
                            // The potential table is a model QuerySubject and we now need to find its SQLRelation.  
                            // Then verify that it is the SQLRelation that we are sampling.  If it is not, then return false.
                            RQPQuery rqpQuery = (RQPQuery) relation.getAncestorOfCategory( RQPNodeTypeEnum.RQPQUERY );
                            SQLRelation potentialRelation = getInvolvedSQLRelation( rqpQuery, potentialTable );
                            // Identity comparison: the model query subject must resolve to exactly
                            // this SQLRelation instance, not merely to the same table.
                            return ((potentialRelation != null) && (potentialRelation == relation));
                        }
                    }
                    else
                    {
                        // A many-side subject that is a different, non-model query subject means
                        // another table drives the join, so the walk stops and sampling is
                        // refused.
                        break;
                    }
                }
            }
            return false;
        }
    }


    /*
     * Given the RQPJoinPath nodes and the querySubject, returns the RQPJoinPath whose parent RMQuery has the
     * querySubject specified, or null if none is found.
     */
    private RQPJoinPath findJoinPath( RQPJoinPath[] joinPaths, IQuerySubject querySubject )
    {
        RQPJoinPath joinPath;
        for (int i=0; i < joinPaths.length; i++)
        {
            joinPath = joinPaths[i];
            // Join paths whose parent is not an RMQuery are skipped, since only an RMQuery parent
            // has a query subject to compare; subjects are matched by ID, not by object identity.
            if (joinPath.getParent().isOfCategory( RQPNodeTypeEnum.RMQUERY ))
            {
                RMQuery rmQuery = (RMQuery) joinPath.getParent();
                IQuerySubject rmQuerySubject = rmQuery.getQuerySubject();
                if (rmQuerySubject.getID().equals( querySubject.getID() ))
                {
                    return joinPath;
                }
            }
        }
        return null;
    }
    

    /*
     * Walks the relationships of the join path, collecting the query subjects on the many side of each
     * relationship and those on the one side. Returns null if the path holds anything other than
     * relationships; otherwise returns the single many-side query subject that is never on a one side,
     * and throws if there is not exactly one.
     */
    private IQuerySubject getPotentialTableToSample( RQPJoinPath joinPath )
    {
        
        List<IQuerySubject> potentialTables = new ArrayList<IQuerySubject>();
        List<IQuerySubject> oneCardTables = new ArrayList<IQuerySubject>();
        // Example: a chain A(one) to B(many), then B(one) to C(many), yields candidates B and C
        // and one-sides A and B; B is removed and C is returned.
        for (IMetadata path : joinPath.getJoinPath())
        {
            // A path holding anything other than relationships cannot be analysed, and the caller
            // then refuses sampling.
            if (!(path instanceof IRelationship))
            {
                return null;
            }

            IRelationship rel = (IRelationship) path;
            Enum<IRelationship.Cardinality> leftCard = rel.getLeftCardinality();
            Enum<IRelationship.Cardinality> rightCard = rel.getRightCardinality();
            // Shortcuts and folders at either end are resolved to their query subjects before any
            // comparison.
            IQuerySubject leftQuerySubject = getRefObjectQuerySubject( rel.getLeftRefObject() );
            IQuerySubject rightQuerySubject = getRefObjectQuerySubject( rel.getRightRefObject() );
            boolean oneFound = false;
            if ((leftCard.equals( IRelationship.Cardinality.ONE_ONE )) || (leftCard.equals( IRelationship.Cardinality.ZERO_ONE )))
            {
                oneCardTables.add( leftQuerySubject );
                oneFound = true;
            }
            if ((rightCard.equals( IRelationship.Cardinality.ONE_ONE )) || (rightCard.equals( IRelationship.Cardinality.ZERO_ONE )))
            {
                oneCardTables.add( rightQuerySubject );
                oneFound = true;
            }
            // A relationship with neither end ZERO_ONE or ONE_ONE stops planning with an internal
            // error.
            if (!oneFound)
            {
                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                        "Cannot apply sampling to query with joins, no querysubject found with cardinality of one." );
            }

            // When both ends are many-side the right end would win, but that case has already
            // thrown above; a one-to-one relationship adds no candidate.
            IQuerySubject potentialTable = null;
            if ((leftCard.equals( IRelationship.Cardinality.ONE_MANY )) || (leftCard.equals( IRelationship.Cardinality.ZERO_MANY )))
            {
                potentialTable = leftQuerySubject;
            }
            if ((rightCard.equals( IRelationship.Cardinality.ONE_MANY )) || (rightCard.equals( IRelationship.Cardinality.ZERO_MANY )))
            {
                potentialTable = rightQuerySubject;
            }
            // Candidates are kept without duplicates, so a subject on the many side of several
            // relationships counts once.
            if ((potentialTable != null) && (!potentialTables.contains( potentialTable )))
            {
                potentialTables.add( potentialTable );
            }
        }

        // Now remove all the one cardinality ones from potential tables, should only be one left.
        for (int i=(potentialTables.size()-1); i >= 0; i--)
        {
            IQuerySubject table = potentialTables.get( i );
            if (oneCardTables.contains( table )) 
            {
                potentialTables.remove( i );
            }
        }
        // Zero candidates (every many side is also a one side somewhere) and two or more
        // candidates both throw, so the caller never receives an empty result.
        if( potentialTables.size() == 1 )
        {
            return potentialTables.get( 0 );
        }
        throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                "Cannot apply sampling to query with joins, could not identify one querysubject for sampling." );
    }



    
    /**
     * Resolves a relationship end to its query subject: a shortcut to its target, a folder to its
     * owning query subject; anything else is taken to be a query subject and cast.
     */
    private IQuerySubject getRefObjectQuerySubject( IMetadata refObject )
    {
        IQuerySubject querySubject = null;
        if (refObject.getObjectType() == MetadataType.SHORTCUT)
        {
            querySubject = (IQuerySubject)((IShortcut)refObject).getTarget();
        }
        else if (refObject.getObjectType() == MetadataType.FOLDER)
        {
            querySubject = ((IQueryItemFolder)refObject).getQuerySubject();
        }
        else
        {
            querySubject = (IQuerySubject)refObject;
        }
        return querySubject;
    }

    
    /**
     * Every query item and measure is looked up in every RMQueryList under the RQPQuery. Items
     * with no relation are ignored, relations are compared by identity, and a second, different
     * relation throws.
     */
    private SQLRelation getInvolvedSQLRelation( RQPQuery rqpQuery, IQuerySubject querySubject )
    {
        // Returns null or the one SQLRelation used by the items of the query subject within the RQPQuery.
        SQLRelation relation = null;
        IXQEQueryNode[] listOfRmQueryList = rqpQuery.getDescendantsOfType( RQPNodeTypeEnum.RMQUERYLIST, false );
        for( IMetadata met : querySubject.getQueryItemsAndMeasures() )
        {
            for( IXQEQueryNode rmQueryList : listOfRmQueryList )
            {
                SQLRelation queryItemRelation = getSQLRelation( met, rmQueryList );
                if( queryItemRelation != null )
                {
                    if( relation == null )
                    {
                        relation = queryItemRelation;
                    }
                    else if( relation != queryItemRelation )
                    {
                        // Cannot sample as model query subject has more than one table inside it.
                        throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                "Cannot apply sampling to model query subject with multiple tables with only one RQPJoinPath in plan." );
                    }
                }
            }
        }
        return relation;
    }


    /**
     * The metadata must be a query item, since it is cast to IQueryItem. A model view recurses
     * into the items its expression refers to, and an SQL view or calc filter yields its single
     * SQLRelation. The result is null when no RMQuery matches or when a model view has no item
     * with the same V5 unique name.
     */
    private SQLRelation getSQLRelation( IMetadata metadata,
                                        IXQEQueryNode rmQueryList )
    {
        // Finds the SQLRelation behind the query item within the given RMQueryList, or null if there is none.
        RMQuery rmQuery = null;
        String uniqueName = null;
        IQueryItem queryItem = (IQueryItem) metadata;
        IQuerySubject querySubject = queryItem.getQuerySubject();
        // The RMQuery is chosen by the item's own query subject, which, for an item reached by
        // recursion, can differ from the caller's subject.
        rmQuery = ((RMQueryList)rmQueryList).getRMQuery( querySubject );
        uniqueName = queryItem.getV5UniqueName();
        
        if( rmQuery == null )
        {
            return null;
        }
        else if( rmQuery.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW )
        {
            // We need to find the item that uniqueName is on
            IXQEQueryNode rmQueryItemList = rmQuery.getFirstChildByType( RQPNodeTypeEnum.RMQUERYITEMLIST );
            IXQEQueryNode[] items = rmQueryItemList.getChildren();
            for( IXQEQueryNode rmItem : items )
            {
                RMQueryItem rmQI = (RMQueryItem) rmItem;
                String rmQIName = rmQI.getV5UniqueName();
                if( rmQIName.equals( uniqueName ) )
                {
                    // Now unwind the bound model identifiers recursively
                    IXQEQueryNode[] identifiers = rmQI.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
                    SQLRelation relation = null;
                    // Null results from referenced items are skipped; the first non-null relation
                    // is kept and any different one throws. Example: an item built from two items
                    // of the same table resolves to that one relation.
                    for( IXQEQueryNode id : identifiers )
                    {
                        V5BoundModelIdentifier v5BMId = (V5BoundModelIdentifier) id;
                        IMetadata met = v5BMId.getMetadata();
                        SQLRelation unwoundRelation = getSQLRelation( met, rmQueryList );
                        if( relation == null )
                        {
                            relation = unwoundRelation;
                        }
                        else
                        {
                            if( (unwoundRelation != null) && (relation != unwoundRelation) )
                            {
                                // Throw an exception as cannot sample when multiple sql relations involved
                                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "Cannot apply sampling to query with joins, RMModelQueryAsView using multiple tables." );
                            }
                        }
                    }
                    return relation;
                }
            }
        }
        else if( (rmQuery.getType() == RQPNodeTypeEnum.RMSQLASVIEW) ||
                 (rmQuery.getType() == RQPNodeTypeEnum.RMSQLCALCFILTER))
        {
            // return the SQLRelation as the bottom of the SQL query
            IXQEQueryNode[] sqlRelations = rmQuery.getDescendantsOfType( SQLNodeTypeEnum.SQLRELATION, false );
            if( sqlRelations.length == 0 )
            {
                return null;
            }
            else if( sqlRelations.length > 1 )
            {
                // Throw an exception as cannot sample when multiple sql relations involved
                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Cannot apply sampling to query with joins, found more than one SQLRelation." );
            }
            else
            {
                return (SQLRelation) sqlRelations[0];
            }

        }
        return null;
    }
    
    private double calculateSamplingPercent( SQLRelation relation, int rowCount, PlanningEnvironment environment,
            IDataSource dataSource, boolean throwOnSubquery)
    {
        // We will execute a count query to find the number of rows in the table and
        // then calculate the percentage needed for the requested number of rows.

        ExecutionEnvironment execEnvironment = environment.getExecutionEnvironment();
        // The count subquery is planned in a separate planning environment built from the current
        // execution and planning environments.
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment( execEnvironment, environment );
        
        final Properties props = new Properties();
        // The formatter includes the database name and quotes identifiers with DELIMITER, so the
        // count query names the same physical table as the relation.
        props.setProperty( "printDbName", "true" );
        props.setProperty( "preferredDelimiter", DELIMITER );
        
        SQLPlainQueryFormatter formatter = new SQLPlainQueryFormatter( props );
        // The relation's own Norbevia SQL becomes the FROM target, so the count covers exactly the
        // rows the sample will draw from.
        relation.getNorbeviaSQL( SQLCapabilities.getInstance(), formatter );
        
        // Build SQL
        String sql = SELECT_COUNT_SQL + formatter.bufferToString();
        String[] projectedColumns = { COUNT_COLUMN_ALIAS };

        V5QuerySet v5QuerySet = V5SubQueryBuilder.createTypeInSQLQuery( sql, projectedColumns, subQueryEnvironment, dataSource );
        
        RequestEnvironment subRequestEnvironment = subQueryEnvironment.getRequestEnvironment();
        ExecutionEnvironment execEnv = null;
        ExecutionEnvironmentContext env = null;
        XDataContext dataContext = null;
        // Defaults to 1, so an empty, null or non-numeric result still gives a non-zero divisor.
        // With a request of 1000 rows the percentage is then far above 100, and no sample is
        // taken.
        int actualRowCount = 1;
        
        try
        {
            // Order of setup: plan, mark planning active, enter the execution context, then push a
            // data context; the outer finally undoes the last two in reverse.
            PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery( v5QuerySet, subQueryEnvironment);
            subQueryEnvironment.setPlanningActive( subRequestEnvironment );
            execEnv = subQueryEnvironment.getExecutionEnvironment();
            env = ExecutionEnvironmentContext.enter( execEnv );
            dataContext = execEnv.pushDataContext();
            
            IHybridResultSet hybridResultSet = null;
            // The plan holds either an XSql node, which is run directly, or an XTree node; the
            // first one found in order is executed.
            XSql xSql = (XSql) plannedQuery.getFirstDescendantOfTypeOrdered( XNodeTypeEnum.XSQL, false );
            if (xSql == null)
            {
                XTree xTree = (XTree)plannedQuery.getFirstDescendantOfTypeOrdered( XNodeTypeEnum.XTREE, false );
                hybridResultSet = V5SubQueryBuilder.executeSubQuery( dataContext, xTree );
            }
            else
            {
                 hybridResultSet = V5SubQueryBuilder.executeSubQuery( dataContext, xSql );
             }
             
             try
             {
                 IValue value = V5SubQueryBuilder.getValueFromSubQuery(hybridResultSet);
                 if(value != null && value.getDataType().isNumeric())
                 {
                     // get only the integer portion and ignore any decimals
                     NumericValue numericValue = null;
                     // A ContextValue wraps the numeric value and is unwrapped before reading;
                     // getInteger drops any fraction.
                     if (value instanceof ContextValue)
                     {
                         numericValue =  (NumericValue)( (ContextValue) value).getValue();
                     }
                     else
                     {
                         numericValue = (NumericValue)value;
                     }
                     actualRowCount = numericValue.getInteger();
                 }
             }
             finally
             {
                 // The result set is released even when reading the value throws.
                 hybridResultSet.release();
             }
        }
        finally
        {
            // Only what was actually set up is undone, since planning or entering the context may
            // throw before these are assigned.
            if( execEnv != null && dataContext != null )
            {
                execEnv.popDataContext( dataContext );
            }
            if( env != null )
            {
                env.exit();
            }
        }
        // Runs after cleanup and before the optional throw, so the planning environment is
        // inactive whenever the count is reported by exception.
        subQueryEnvironment.setPlanningInactive();
        // Callers may ask for the row count to be reported through an exception
        if (throwOnSubquery)
        {
            // The exception carries the counted rows in place of a percentage, so no percentage is
            // computed in that case.
            throw new XQETableSampleRowCountException(actualRowCount);
        }
        return calculatePercent( rowCount, actualRowCount, true);
    }
    
    
    /**
     * Worked: 1000 of 100000 adjusted gives 1000 × 1.1 / 100000 × 100, about 1.1, which is not
     * above 10 and is returned; 20000 of 100000 gives about 22, above 10, so about 24.2. A
     * totalRowCount of zero with a positive rowCount yields infinity through double division, not
     * an exception.
     */
    public static double calculatePercent( int rowCount, int totalRowCount, boolean adjustPercentage)
    {
        double percentage;
        if (adjustPercentage)
        {
            // 1. Take the user count, and add 10% to that number
            // 2. If the resulting percentage is > 10, multiply it by an additional 10%.
            percentage = ((rowCount * ONE_POINT_ONE) / totalRowCount) * ONE_HUNDRED;
            if (percentage > TEN)
            {
                percentage = ( percentage * ONE_POINT_ONE);
            }
        }
        else
        {
            // The cast forces double division; integer division would give 0 for any rowCount
            // below totalRowCount.
            percentage = ((double)rowCount / totalRowCount) * ONE_HUNDRED; 
        }
        return percentage;
    }
    

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        if (!super.passesNodeCondition( node, environment ))
        {
            return false;
        }
        // Relations already processed are rejected whatever the governors say.
        if (node.getPropertyValue( SAMPLING_QUERY_HINT_APPLIED ) == null) 
        {
            Governors governors = node.getGovernors();
            String samplingTable = governors.getTableSamplingTable();
            String samplingMethod = governors.getTableSamplingMethod();

            // if sampling doesn't apply to any table, ignore the queryhint transformation
            if (samplingMethod == null || samplingMethod.length() == 0)
            {
                return false;
            }
            else if (samplingTable != null && samplingTable.length() > 0)
            {
                // the query subject name of the enclosing range variable must match the table used for sampling
                SQLRelation sqlrel = (SQLRelation)node;
                sqlrel.isDatabaseTable();
                // Uses the nearest SQLRANGEVAR ancestor; without one, a named sampling table
                // cannot be matched and the relation is skipped.
                SQLRangeVar rangevar = (SQLRangeVar)node.getAncestorOfType( SQLNodeTypeEnum.SQLRANGEVAR );
                if (rangevar != null)
                {
                    // The match is an exact, case-sensitive string comparison with the governor's
                    // table name.
                    String qsName = (String)rangevar.getPropertyValue( "fullQSName" );
                    if (qsName != null && qsName.equals( samplingTable ))
                    {
                        return true;
                    }
                }
            }
            else
            {
                // With no table named, every relation with a sampling method qualifies, and
                // apply's join check decides which one is actually sampled.
                return true;
            }
        }
        return false;
    }

    
    /**
     * A BERNOULLI or SYSTEM request uses the sampling.tablesample capability (default BERNOULLI)
     * to pick the TABLESAMPLE kind, so the capability, not the request, decides between the two.
     * Every other method uses sampling.rowsample (default NTH) to choose random or nth-row
     * filtering.
     */
    private void createSQLSampling( SQLRelation relation, PlanningEnvironment environment, double samplingPercent )
    {
        IDataSourceCapabilities capabilities = relation.getDataSource().getCapabilities();
        Governors governors = relation.getGovernors();
        String samplingMethod = governors.getTableSamplingMethod();
        
        if ( samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.BERNOULLI.name() ) || samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.SYSTEM.name() ) )
        {
            String desiredSamplingMethod = capabilities.getStringValue( "sampling.tablesample",
                    SQLTableSample.SubType.BERNOULLI.name() );
            if ( (SQLTableSample.SubType.BERNOULLI.name()).equalsIgnoreCase( desiredSamplingMethod ) )
            {
                createSQLTableSampling( relation, environment, SQLTableSample.SubType.BERNOULLI.name(), samplingPercent );
            }
            else if ( (SQLTableSample.SubType.SYSTEM.name()).equalsIgnoreCase( desiredSamplingMethod ) )
            {
                createSQLTableSampling( relation, environment, SQLTableSample.SubType.SYSTEM.name(), samplingPercent );
            }
            else
            {
                // A capability value other than the two known names stops planning.
                throw new XQERuntimeException( XQEMessageKeys.PLN_UnsupportedFeature, "sampling.tablesample capability" );
            }
        }
        else
        {
            String desiredSamplingMethod = capabilities.getStringValue( "sampling.rowsample", "NTH" );
            if ( "RANDOM".equalsIgnoreCase( desiredSamplingMethod ) )
            {
                createSQLRandRowSampling( relation, environment, samplingPercent );
            }
            else if ( "NTH".equalsIgnoreCase( desiredSamplingMethod ) )
            {
                createSQLNthRowSampling( relation, environment, samplingPercent );
            }
            else
            {
                // A row-sampling capability other than RANDOM or NTH stops planning.
                throw new XQERuntimeException( XQEMessageKeys.PLN_UnsupportedFeature, "sampling.rowsample capability" );
            }
        }
        // Turn local cache off as the SQL will no longer include all rows.
        governors.setLocalCache( "false" );
    }

    private void createSQLRandRowSampling( SQLRelation relation, PlanningEnvironment environment, double samplingPercent )
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryItemList itemList = relation.getQueryItemList();
        // A relation with no query items stops planning with an internal error.
        if ( itemList.isEmpty() )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unable to find query items in the relation." );
        }
        // Example: a percentage of 1.1 becomes 0.011, and rows are kept where their generated
        // value rn is below it.
        double probability = samplingPercent / ONE_HUNDRED;

        IDataSourceCapabilities capabilities = relation.getDataSource().getCapabilities();
        String randWithSeedCapability = capabilities.getFunctionPattern( "functions.Random", RAND_SEED_DATATYPE_ARR );

        Governors governors = relation.getGovernors();
        int seed = governors.getTableSamplingSeed();

        StringBuilder sql = new StringBuilder();
        sql.append( "SELECT * FROM  ( SELECT " );
        sql.append( TABLE_ALIAS_PREFIX );
        // The seeded form RANDOM(seed) is written only when a seed is set (-1 means none) and the
        // source reports a non-empty pattern for the seeded Random function; otherwise the
        // unseeded RANDOM() is written.
        if ( (seed == -1) || (null == randWithSeedCapability) || randWithSeedCapability.isEmpty() )
        {
            sql.append( "* , RANDOM() AS rn FROM " );
        }
        else
        {
            sql.append( "* , RANDOM(" );
            sql.append( seed );
            sql.append( ") AS rn FROM " );
        }
        sql.append( DELIMITER );
        // The text names the relation's database table in quotes only so that parsing yields a
        // placeholder relation, which is replaced by the original node below.
        sql.append( relation.getDatabaseName() );
        sql.append( DELIMITER );
        sql.append( " " );
        sql.append( TABLE_ALIAS );
        sql.append( ") RANDSAMPLE " );
        sql.append( " where " );
        sql.append( " RANDSAMPLE.rn < " );
        sql.append( probability );

        SQLProcessor parser = new SQLProcessor( nodeFactory );
        IXQEQueryNode node = null;

        try
        {
            // The text is parsed into a node tree with the environment's node factory, so it can
            // be grafted into the plan.
            node = parser.parseQuery( sql.toString() );
        }
        catch ( ParseException e )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Unable to generate SQL tree using RANDOM scalar function." );
        }

        // The relation's parent is replaced by the parsed query, then the parsed placeholder
        // relation is swapped for the original relation node, which ends up under the new wrapper.
        relation.getParent().exchange( node );
        IXQEQueryNode rel = node.getFirstDescendantOfTypeOrdered( SQLNodeTypeEnum.SQLRELATION, false );
        rel.exchange( relation, true );
        
        // Append a 0 to the correlation name of the views that use the original range variable name
        SQLRangeVar rangeVar = (SQLRangeVar)node.getAncestorOfType( SQLNodeTypeEnum.SQLRANGEVAR );
        // originalName is read once, before any renaming, so each view is compared against the
        // same name.
        String originalName = rangeVar.getName();
        String correlationName = originalName;
        // Check the children of the RMQueryList for RMModelQueryAsView or RMSqlAsView nodes
        RMQueryList rmQueryList = (RMQueryList)node.getAncestorOfType( RQPNodeTypeEnum.RMQUERYLIST );
        for( IXQEQueryNode child : rmQueryList.getChildren() )
        {
            if( RQPNodeTypeEnum.RMMODELQUERYASVIEW == child.getType() )
            {
                RMModelQueryAsView modelQueryAsView = (RMModelQueryAsView)child;
                if( originalName.equals( modelQueryAsView.getNameParts()[modelQueryAsView.getNameParts().length-1] ) )
                {
                    // correlationName accumulates: with a range variable named S, the first
                    // matching view becomes S0 and a second one S00, so each gets a distinct name.
                    correlationName = correlationName + "0";
                    modelQueryAsView.setCorrelationName( correlationName );
                }
            }
            else if( RQPNodeTypeEnum.RMSQLASVIEW == child.getType() )
            {
                RMSqlAsView sqlAsView = (RMSqlAsView)child;
                if( originalName.equals( sqlAsView.getNameParts()[sqlAsView.getNameParts().length-1] ) )
                {
                    correlationName = correlationName + "0";
                    sqlAsView.setCorrelationName( correlationName );
                    // The SQL view's own leading range variable is renamed too, so it carries the
                    // same name as the view's correlation name.
                    if( sqlAsView.getChildren().length != 0 )
                    {
                        if( SQLNodeTypeEnum.SQLRANGEVAR == sqlAsView.getChild( 0 ).getType() )
                        {
                            rangeVar = (SQLRangeVar)sqlAsView.getChild( 0 );
                            rangeVar.setName( correlationName );
                        }
                    }
                }
            }
        }
        
        // if there is an RSAPIDataset above, mark it as holding sampled data
        IXQEQueryNode dataSet = relation.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
        if ( dataSet != null )
        {
            ((RSAPIDataset)dataSet).setHasSampledData();
        }

    }

    private void createSQLNthRowSampling( SQLRelation relation, PlanningEnvironment environment, double samplingPercent )
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryItemList itemList = relation.getQueryItemList();
        if ( itemList.isEmpty() )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unable to find query items in the relation." );
        }

        // The row interval is the integer part of 100 / percent: 1.1 percent gives 90, 24.2 gives
        // 4, and any percent above 50 gives 1, which keeps every row.
        int nthRow = (new Double( ONE_HUNDRED / samplingPercent )).intValue();
        IDataSourceCapabilities capabilities = relation.getDataSource().getCapabilities();
        // The ROW_NUMBER pattern and the window capabilities select one of the four numbering
        // forms below.
        String rowNumberCapability = capabilities.getFunctionPattern( "olap.RowNumber", EMPTY_ARGS_ARRAY );
        boolean supportsConstantsInWindows = capabilities.isSupported( "supports.constantsInWindows" );
        StringBuilder select = new StringBuilder();
        select.append( "SELECT * FROM  ( SELECT " );
        select.append( TABLE_ALIAS_PREFIX );
        // if ROW_NUMBER() OVER ( ) is supported, then use that
        if ( (null != rowNumberCapability) && !rowNumberCapability.isEmpty() && (capabilities.isSupported( "supports.rowNumberNoOrderBy" ) || capabilities.isSupported( "supports.sqlserverWindowBehaviour" )) )
        {
            select.append( "* , ROW_NUMBER() OVER ( ) AS rn FROM " );
        }
        // if ROW_NUMBER() OVER ( ORDER BY NULL ) is supported, then use that
        else if ( (null != rowNumberCapability) && !rowNumberCapability.isEmpty() && supportsConstantsInWindows )
        {
            select.append( "* , ROW_NUMBER() OVER ( ORDER BY NULL ) AS rn FROM " );
        }
        else if ( ((null != rowNumberCapability) && !rowNumberCapability.isEmpty())
                || !supportsConstantsInWindows
                || !capabilities.isSupported( "olap.Window.Frame.Moving" ) )
        {
            // otherwise we use ROW_NUMBER() OVER ( ORDER BY item1 )
            select.append( "* , ROW_NUMBER() OVER ( ORDER BY " );
            select.append( TABLE_ALIAS_PREFIX );
            select.append( DELIMITER );
            select.append( itemList.get( 0 ).getName() );
            select.append( DELIMITER );
            select.append( ") AS rn FROM " );
        }
        else
        {
            // fall back to a running SUM(1) over a constant ordering
            select.append( "* , SUM(1)" ).append( " OVER ( ORDER BY NULL ROWS UNBOUNDED PRECEDING ) AS rn FROM " );
        }
        select.append( DELIMITER );
        select.append( relation.getDatabaseName() );
        select.append( DELIMITER );
        select.append( " " );
        select.append( TABLE_ALIAS );
        select.append( ") SAMPLENTH " );
        // Keeps the rows whose number is a multiple of nthRow: with nthRow 4, rows 4, 8, 12 and so
        // on.
        select.append( " where  MOD(" );
        select.append( "SAMPLENTH." );
        select.append( "rn, " );
        select.append( nthRow );
        select.append( ") = 0" );

        SQLProcessor parser = new SQLProcessor( nodeFactory );
        IXQEQueryNode node = null;

        try
        {
            node = parser.parseQuery( select.toString() );
        }
        catch ( ParseException e )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unable to generate SQL tree for selecting Nth row." );
        }

        // Same grafting as the random variant: the parent is replaced by the parsed query and the
        // placeholder relation by the original one. Unlike that variant, view correlation names
        // are left unchanged.
        relation.getParent().exchange( node );
        IXQEQueryNode rel = node.getFirstDescendantOfTypeOrdered( SQLNodeTypeEnum.SQLRELATION, false );
        rel.exchange( relation, true );

        // if there is an RSAPIDataset above, mark it as holding sampled data
        IXQEQueryNode dataSet = relation.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
        if ( dataSet != null )
        {
            ((RSAPIDataset)dataSet).setHasSampledData();
        }

        // Mark the window of the ROW_NUMBER aggregate as the sampling scope
        IXQEQueryNode[] listOfAggrNodes = node.getDescendantsOfCategory( SQLNodeTypeEnum.SQLAGGREGATE, false ).toArray(new IXQEQueryNode[0]);
        for( IXQEQueryNode aggrNode : listOfAggrNodes )
        {
            SQLAggregate sqlAggr = (SQLAggregate)aggrNode;
            if( SQLAggregate.SubType.ROW_NUMBER == sqlAggr.getSubType() )
            {
                SQLWindow sqlWindow = (SQLWindow) sqlAggr.getChild( 0 );
                sqlWindow.setSamplingScope( true );
                break;
            }
        }

    }

    private void createSQLTableSampling( SQLRelation relation, PlanningEnvironment environment, String samplingMethod, double samplingPercent )
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode parent = relation.getParent();
        IXQEQueryNode grandParent = parent.getParent();
        // When the relation sits under a project inside a range variable, the range variable is
        // moved to directly above the relation, so the TABLESAMPLE node inserted next lies between
        // the range variable and the relation.
        if ( (parent.getType() == SQLNodeTypeEnum.SQLPROJECT) && (grandParent.getType() == SQLNodeTypeEnum.SQLRANGEVAR) )
        {
            grandParent.extract();
            relation.insertParent( grandParent );
        }

        SQLTableSample tableSample = (SQLTableSample) nodeFactory.createNode( SQLNodeTypeEnum.SQLTABLESAMPLE );
        relation.insertParent( tableSample );

        // The subtype follows the capability-chosen method passed in, not the governor's method.
        if ( samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.BERNOULLI.name() ) )
        {
            tableSample.setSubType( SQLTableSample.SubType.BERNOULLI );
        }
        else if ( samplingMethod.equalsIgnoreCase( SQLTableSample.SubType.SYSTEM.name() ) )
        {
            tableSample.setSubType( SQLTableSample.SubType.SYSTEM );
        }

        SQLLiteral literalPercent = (SQLLiteral) nodeFactory.createNode( SQLNodeTypeEnum.SQLLITERAL );
        // BigDecimal.valueOf uses the double's string form, so 1.1 gives scale 1; the decimal type
        // takes that scale with precision Integer.MAX_VALUE.
        BigDecimal decimalPercent = BigDecimal.valueOf( samplingPercent );
        DecimalType dataType = DataTypeFactory.getDecimalType( Integer.MAX_VALUE, decimalPercent.scale() );
        DecimalValue decimalValue = DataValueFactory.createDecimalValue( dataType );
        decimalValue.set( decimalPercent );
        // The percentage literal is the sample node's first child; a seed, when present, becomes
        // the second.
        literalPercent.setValue( decimalValue );
        // create a Literal for sample run
        tableSample.addChild( literalPercent );

        Governors governors = relation.getGovernors();
        int seed = governors.getTableSamplingSeed();
        // -1 means no seed, and the sample node then has only the percentage child.
        if ( seed != -1 )
        {
            SQLLiteral literalSeed = (SQLLiteral) nodeFactory.createNode( SQLNodeTypeEnum.SQLLITERAL );
            // The seed is stored as an integer-typed literal whose value is given as its decimal
            // string.
            literalSeed.setDataType( IntegerType.INTEGERTYPE );
            literalSeed.setValue( Integer.toString( seed ) );

            // create a Literal for sample run
            tableSample.addChild( literalSeed );
        }
    }
}
