/*
 * Represents a WITH clause. All children except the last are the named query blocks, and the last
 * child is the main query. Query items, output list, column count and vectorization context are
 * all taken from that last child. The name list is either a stored property or derived from the
 * named children's correlation names. Support needs a WITH pattern, or failing that, derived-table
 * support.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.LinkedList;
import java.util.List;

public class SQLWith extends SQLQueryNode{
    private final static String CAPABILITIES_KEY = "clauses.With";
    
    public final static String PROP_MAP_COMMONTABLEEXPRESSIONIDENTIFIER_INDEX = "identifierIndex";
    public final static String PROP_OBJECT_NAME_LIST = "nameList";
    
    public static Node jjtCreate(SQLParser p, int id){
        return create(p,id,SQLNodeTypeEnum.SQLWITH);
    }
    
    @Override
    public void accept( SQLQueryNodeVisitor v, IDataSourceCapabilities datasourceSpecificCapabilities )
    {
        v.visit( this, datasourceSpecificCapabilities );
    }

    
    @Override
    public int getType(){
        return SQLNodeTypeEnum.SQLWITH;
    }
    
    @Override
    public SQLQueryItemList getQueryItemList(){
        // Output shape comes from the last child, the main query, not from the named blocks.
        return ((SQLQueryNode)getChild(getNumberChildren()-1)).getQueryItemList();
    }

    @Override
    public SQLValueList getOutputList()
    {
        return ((SQLQueryNode)getChild(getNumberChildren()-1)).getOutputList();
    }
    
    @Override
    public int getNumberColumns()
    {
        return  ((SQLQueryNode)getChild(getNumberChildren()-1)).getNumberColumns();
    }
    
    @Override
    protected boolean isSupportedImpl( IDataSource dataSource, List<String> unsupportedReasons )
    {
        boolean result;
        result = super.isSupportedImpl( dataSource, unsupportedReasons );

        if( result )
        {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();

            // A missing WITH pattern is not fatal, because the "tables.derived" capability is
            // accepted instead.
            result = getPattern( capabilities ) != null;
            if( !result )
            {
                result = capabilities.getBooleanValue( "tables.derived" );
                if( !result )
                {
                    addUnsupportedReason( unsupportedReasons, "Unsupported " + getKey() + "or derived tables.", this );
                }
            }
        }

        return result;
    }
    
    /**
     * When no list is stored, a fresh list is built on every call from the correlation names of
     * children 0 to n-2, and it is not saved. With three children, it holds the names of the first
     * two.
     */
    public List<String> getNameList()
    {
        @SuppressWarnings("unchecked")
        List<String> tmp = (List<String>)getPropertyValue( PROP_OBJECT_NAME_LIST );
        if( tmp == null )
        {
            tmp = new LinkedList<String>();
            for( int i = 0; i < getNumberChildren() - 1; i++ )
            {
                tmp.add( ((ICorrelationName) getChild( i )).getCorrelationName() );
            }
        }
        return tmp;
    }
    
    /**
     * An empty pattern string counts as absent, so this returns true only for a non-empty value
     * under "clauses.With".
     */
    public static boolean isFeatureSupported( IDataSourceCapabilities capabilities )
    {
        String pattern = capabilities.getStringValue( CAPABILITIES_KEY, null );
        if( pattern != null && pattern.length() == 0 )
        {
            pattern = null;
        }

        return ( pattern != null);
    }
    
   @Override
    protected String getKey()
    {
        return CAPABILITIES_KEY;
    }

   /**
    * Scans only the named blocks, excluding the last child, and returns the first whose
    * correlation name equals the argument, or null if none matches.
    */
   public SQLQueryBlock getQueryByName(String name){
       SQLQueryBlock query = null;
       for (int i = 0;i < getNumberChildren() - 1;i++){
           SQLQueryBlock tmp =  (SQLQueryBlock)getChild(i);
           if (tmp.getCorrelationName().equals(name)){
               query = tmp;
               break;
           }
       }
       return query;
   }

    public void setNameList( List<String> nameList )
    {
        setPropertyValue( PROP_OBJECT_NAME_LIST, nameList );
    }
    
    @Override
    public XVectorContext getVectorizationContext()
    {
        // Vectorization context is delegated to the main query, like the output accessors above.
        return ((IVectorContext)getChild(getNumberChildren()-1)).getVectorizationContext();
    }

    public void resetNameList()
    {
        // The stored list must be removed first; otherwise getNameList would return that stale
        // list instead of rebuilding it from the current children.
        removeProperty( PROP_OBJECT_NAME_LIST );
        setNameList( getNameList() );
    }
}
