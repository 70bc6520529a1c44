package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Inside sort scope, replaces a self reference to a projected data item with an unqualified SQL
 * column naming that projection.
 */
public class ReplaceDataItemSelfRefInSortWithSQLColumnAlias
    extends RQPTransformation
{

    public ReplaceDataItemSelfRefInSortWithSQLColumnAlias()
    {
        mName = "Replace RQPDataItemSelfRef in RQPSort with SQLColum Alias";
        mPassNumbers = new int[] { 17 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEMSELFREF };
    }

    /**
     * When working inside the the scope of a RQPSort, we can change the node to 
     * a SQLColumn.  Requires that the referenced projection can be found; its
     * alias name is used when it has one.
     *
     * @param node The node for this transformation to act on.
     * @param environment The environment that the transformation is working with.
     */
    @Override
    public void apply( IXQEQueryNode node,
                       PlanningEnvironment environment )
    {
        RQPDataItemSelfRef dataItemSelfRef = (RQPDataItemSelfRef) node;
        RQPQuery rqpQuery = RQPNode.getRQPQuery( node );  
        RQPNode projItem = rqpQuery.findProjection( dataItemSelfRef.getName());

        if (null == projItem)
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_NotYetSupported_INTERNAL, 
                                           "ReplaceDataItemSelfRefInSortWithSQLColumnAlias requires projItem" );
        }
        
        String columnName;
        // A projection wrapped in an SQL alias (type 301028) is referred to by the alias name.
        if (projItem.getParent().getType() == SQLNodeTypeEnum.SQLALIAS) 
        {
            SQLAlias alias = (SQLAlias)projItem.getParent();
            columnName = alias.getName();
        }
        else 
        {
            columnName = dataItemSelfRef.getName(); 
        }
          
        SQLColumn sqlCol = (SQLColumn)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOLUMN);
        sqlCol.setName( columnName );
        // In order to keep the SQL is a mirror of the RQP as much as possible,
        // leave out the table name.
        
        V5QuerySet querySet = (V5QuerySet)rqpQuery.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        
        // The data source is recorded only when the query set has more than one data source, to
        // tell which one the column belongs to.
        if (querySet.getDataSources()!=null && querySet.getDataSources().size()>1)
        {
            associateDatasource(dataItemSelfRef, sqlCol);
        }
        
        node.exchange( sqlCol );
    }

    /**
     * Collects the distinct relational data sources of the query subjects in the referenced
     * projection, counting only subjects with exactly one data source; the column is tagged only
     * when exactly one such source results.
     */
    private void associateDatasource( RQPDataItemSelfRef dataItemSelfRef, SQLColumn sqlCol )
    {
        IXQEQueryNode[] v5BoundModelIdentifiers =
            dataItemSelfRef.getRefProjection().getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                                                                     true );
        if (v5BoundModelIdentifiers.length>0)
        {
            List<IModelDataSource> allds = new ArrayList<IModelDataSource>();
            for(int i=0;i<v5BoundModelIdentifiers.length;i++)
            {
                V5BoundModelIdentifier v5BoundModelIdentifier = (V5BoundModelIdentifier)v5BoundModelIdentifiers[i];
                List<IModelDataSource> datasources = v5BoundModelIdentifier.getQuerySubject().getDataSources();
                if (datasources!=null && datasources.size()==1)
                {
                    IModelDataSource ds = datasources.get( 0 );
                    if (ds.isRelational())
                    {
                        if (allds.isEmpty())
                        {
                            allds.add( ds);
                        }
                        else if (!allds.contains( ds ))
                        {
                            // out of scope. we only handle the case that all the sort items refer to the same datasource
                            allds.add( ds);
                        }
                    }
                }
            }
            // Zero or several distinct data sources leave the column untagged.
            if (allds.size() ==1)
                sqlCol.setPropertyValue( "dataSource", allds.get( 0 ) );
        }
    }
    
    /**
     * Determine if now is the appropriate time to run this transformation.
     *
     * @param node The node for this transformation to act on.
     * @param environment The environment that the transformation is working with.
     *
     * @return true or false depending upon whether the transformation can be applied or not.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
                                        PlanningEnvironment environment )
    {
        if (!super.passesNodeCondition( node, environment ))
        {
            return false;
        }

        XQETrace xqeTrace = environment.getTrace();

        // if the RQPDataItemSelfRef node is within a RQPSort scope.
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
        {
            RQPDataItemSelfRef dataItemSelfRef = (RQPDataItemSelfRef)node;
            if (dataItemSelfRef.isWithinSortScope())
            {
                traceNodeCondition( true,
                                    "RQPDataItemSelfRef node is within RQPSort scope.",
                                    xqeTrace 
                );
                return true;
            }
        }

        traceNodeCondition( false,
                            "RQPDataItemSelfRef node is NOT in RQPSort scope.",
                            xqeTrace 
        );

        return false;
    }
}
