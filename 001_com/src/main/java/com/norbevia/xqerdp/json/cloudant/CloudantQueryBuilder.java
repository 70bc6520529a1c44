package com.norbevia.xqerdp.json.cloudant;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * Converts a SQL query tree into a JSON query string for Cloudant databases
 */
public class CloudantQueryBuilder extends QueryFormatter {
    private static final String OPENING_BRACE = "{"; //$NON-NLS-1$
    private static final String CLOSING_BRACE = "}"; //$NON-NLS-1$

    private static final String SELECTOR = "selector"; //$NON-NLS-1$

    private SQLValueList fieldList; // Projection list

    protected String data; //Value of the DATA metadata property

    /**
     * Put fields into strings that should be bounded by quotes
     * @param str The string to convert.
     * @return The converted string.
     */
    private String getDelimitedKey(String str)
    {
         return String.format("\"%s\"", str); //$NON-NLS-1$
    }

    /**
     * Initialize a new CloudantQueryBuilder object.
     */
    public CloudantQueryBuilder() {
        super();
    }

    /**
     * Initialize a new CloudantQueryBuilder object from a parent CloudantQueryBuilder object.
     * @param parent The parent QueryFormatter used to initialize the new CloudantQueryBuilder.
     */
    public CloudantQueryBuilder(CloudantQueryBuilder parent) {
        // Only the projection list is shared with the parent; DATA is not copied, so a child
        // builder's bufferToString returns its raw buffer.
        this.fieldList = parent.fieldList;
    }

    /**
     * Set the query value associated with a CloudantQueryBuilder's data parameter.
     * @param s The query value associated with the CloudantQueryBuilder's data parameter.
     *        The data value is a query string that will be added to any query generated
     *        by a call to the CloudantQueryBuilder's bufferToString method.
     */
    public void setInitialQuery(String s) {
        this.data = s;
    }

    /**
     * Returns the generated query string.
     * @return The generated query string.
     */
    @Override
    public String bufferToString() {
        // When no relation supplied DATA, the buffer is returned unparsed, so it need not be valid
        // JSON.
        String query = buffer.toString();
        if( this.data == null ) {
            return query;
        }
        else {
            try {
                // Both strings must parse as JSON objects; a parse failure is rethrown unchecked
                // as XQERuntimeException.
                JSONObject q = JSONObject.parse( query );
                JSONObject d = JSONObject.parse( this.data );
                
                // Only the DATA selector is merged; any other keys in DATA are ignored.
                if( d.containsKey( SELECTOR ) ) {
                    if( !q.containsKey( SELECTOR ) ) {
                        // Append data selector
                        q.put( SELECTOR, d.get( SELECTOR ) );
                    }
                    else {
                        // Need to AND selectors
                        JSONArray jArray = new JSONArray();
                        jArray.add( q.get( SELECTOR ) );
                        jArray.add( d.get( SELECTOR ) );
                        
                        JSONObject andSelector = new JSONObject();
                        andSelector.put( "$and", jArray ); //$NON-NLS-1$
                        q.put( SELECTOR, andSelector );
                    }
                }                
                return q.toString();
            } catch (IOException e) {
                throw new XQERuntimeException( e );
            }
        }
    }

    /**
     * Parse the children of a SQLQueryNode and return them as an array of String objects.
     * @param node The parent node to dump.
     * @return The children of the node as an array of String objects.
     */
    private Object[] dumpChildren(SQLQueryNode node, IDataSourceCapabilities capabilities) {
        // Each child gets a fresh buffer in a child builder that shares fieldList, so sort keys
        // rendered there can resolve column numbers.
        QueryFormatter builder = new CloudantQueryBuilder( this );
        int nArgs = node.getNumberChildren();
        Object[] argValues = new Object[nArgs];
        for (int i = 0; i < nArgs; i++) {
            node.getChild(i).accept(builder, capabilities);
            // The child's text is captured before clear() so the same builder can be reused for
            // the next child.
            argValues[i] = builder.bufferToString();
            builder.clear();
        }
        return argValues;
    }

    /**
     * Builds a query string from a SQLAbstractFunction query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLAbstractFunction,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLAbstractFunction node, IDataSourceCapabilities capabilities) 
    {
        // The pattern's format specifiers are filled positionally from the rendered children, so
        // the pattern must expect exactly that many arguments.
        addText(String.format(node.getPattern(capabilities), dumpChildren(node, capabilities)));
    }

    /**
     * Builds a query string from a SQLComparison query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLComparison,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLComparison node, IDataSourceCapabilities capabilities) {
        visit((SQLAbstractFunction) node , capabilities);
    }

    /**
     * Builds a query string from a SQLFid query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLFid,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLFid node, IDataSourceCapabilities capabilities) {
        // A field reference is a chain of SQLFid children; walking down and prepending each name
        // yields a dotted path, e.g. child "a" under "b" gives "a.b".
        StringBuilder b = new StringBuilder(node.getName());
        if (node.isFieldRef()) {
            do {
                node = (SQLFid) node.getChild(0);
                b.insert(0, ".").insert(0, node.getName()); //$NON-NLS-1$
            } while (node.getNumberChildren() > 0);
        }

        // Surround the field name with ".
        addText(getDelimitedKey(b.toString()));
    }

    /**
     * Builds a query string from a SQLFilter query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLFilter,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLFilter node, IDataSourceCapabilities capabilities) {
        // child 0 - input
        // child 1 - predicate

        // First dump the predicate
        QueryFormatter builder = new CloudantQueryBuilder( this );
        // The predicate is rendered into a separate builder so it can be wrapped by the filter
        // pattern before the input is rendered here.
        node.getChild(1).accept( builder, capabilities );
        // The leading comma assumes an earlier member, such as "fields", has already been written
        // to this buffer.
        addText(","); //$NON-NLS-1$
        addText(String.format(node.getPattern(capabilities), builder.bufferToString()));

        // Then dump children
        node.getChild(0).accept(this, capabilities);
    }

    /**
     * Builds a query string from a SQLIn query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLIn,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLIn node, IDataSourceCapabilities capabilities) {
        visit((SQLAbstractFunction) node , capabilities);
    }

    /**
     * Builds a query string from a SQLLiteral query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLLiteral,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLLiteral node, IDataSourceCapabilities capabilities) {
        addText(node.getValue().getJSONLiteral());
    }

    /**
     * Builds a query string from a SQLLogical query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLLogical,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLLogical node, IDataSourceCapabilities capabilities) {
        addText(String.format(node.getPattern(capabilities), dumpChildren(node, capabilities)));
    }

    /**
     * Builds a query string from a SQLProject query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLProject,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLProject node, IDataSourceCapabilities capabilities) {
        // child 0 - input
        // child 1 - output list
        fieldList = node.getOutputList();
        // fieldList is set before any sort key is visited, because SQLSortKey looks up its column
        // in it.
        Object[] argValues = dumpChildren(fieldList, capabilities);
        StringBuilder sBuilder = new StringBuilder();

        for (int i = 0; i < argValues.length; i++) {
            if (i > 0) {
                sBuilder.append(",");   //$NON-NLS-1$
            }

            sBuilder.append(argValues[i]);
        }

        // The projection is written first; filter and sort output follow with their own leading
        // commas.
        addText(String.format("\"fields\":[%1$s]", sBuilder.toString()));  //$NON-NLS-1$

        // dump out only the input
        node.getChild(0).accept(this, capabilities);
    }

    /**
     * Builds a query string from a SQLQueryBlock query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLQueryBlock,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities) {
        // Only add {} around statement if the top level in ast isn't a block.
        // Also, do not add units/blocks. eg.
        // { "selector": {"quantity_ordered": {"$gt": 0}}, "limit": 10, "fields":
        // ["batter_id","quantity_ordered"] }
        if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLRELATION) {
            addText(OPENING_BRACE);
        }
        node.getChild(0).accept(this, capabilities);
        if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLRELATION) {
            addText(CLOSING_BRACE);
        }
    }

    /**
     * Builds a query string from a SQLRangeVar query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLRangeVar,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities) {
        node.getChild(0).accept(this, capabilities);
    }

    
    /**
     * Builds a query string from a SQLRelation query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLRelation,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLRelation node, IDataSourceCapabilities capabilities) {
        // DATA is read here and merged into the final query by bufferToString; this node itself
        // adds no text.
        this.data = (String)node.getMetadataProperties().get( "DATA" ); //$NON-NLS-1$
    }
    
    /**
     * Builds a query string from a SQLSort query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLSort,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLSort node, IDataSourceCapabilities capabilities) {
        // child 0 - input
        node.getChild(0).accept(this, capabilities);

        Object[] argValues = dumpChildren( node.getSortKeyList(), capabilities );
        StringBuilder sBuilder = new StringBuilder();

        for (int i = 0; i < argValues.length; i++) {
            if (i > 0) {
                sBuilder.append(","); //$NON-NLS-1$
            }

            sBuilder.append(argValues[i]);
        }

        String pattern = node.getPattern(capabilities);
        // As in the filter, the comma separates this clause from text already written by the
        // input.
        addText(","); //$NON-NLS-1$
        addText(String.format(pattern, sBuilder.toString()));
    }
    
    /**
     * Builds a query string from a SQLSortKeyList query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLSortKeyList,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLSortKeyList node, IDataSourceCapabilities capabilities) {                
        for( int idx = 0; idx < node.getNumberChildren(); idx++ ) {
            //Process each sort key
            node.getChild( idx ).accept( this, capabilities );
        }
    }
    
    /**
     * Builds a query string from a SQLSortKey query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLSortKey,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override    
    public void visit(SQLSortKey node, IDataSourceCapabilities capabilities) {
        SQLFid fid = (SQLFid)node.getChild( 0 );
        
        //Find the column that the fid corresponds to
        fid = (SQLFid)fieldList.getChild( fid.getColumnNo() );
        
        QueryFormatter keyBuilder = new CloudantQueryBuilder( this );
        fid.accept( keyBuilder, capabilities );
        String keyName = keyBuilder.bufferToString();
        
        if( node.isAscending() ) {            
            addText( String.format("{%s: \"asc\"}", keyName ) ); //$NON-NLS-1$
        }
        else {
            addText( String.format("{%s: \"desc\"}", keyName ) ); //$NON-NLS-1$
        }
    }
    
    /**
     * Builds a query string from a SQLValueList query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLValueList,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void visit(SQLValueList node, IDataSourceCapabilities capabilities) {
        for( int idx = 0; idx < node.getNumberChildren(); idx++ ) {
            if( idx > 0 ) {
                addText( ",");              //$NON-NLS-1$
                addSpace();
            }
            node.getChild( idx ).accept( this, capabilities );
        }
    }

    /**
     * Builds a query string from a SQLParameter query node
     * @param node The node to convert.
     * @see com.norbevia.xqe.ast.sql.Visitor#visit(com.norbevia.xqe.ast.sql.SQLParameter,
     * com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */    
    @Override
    public void visit( SQLParameter node, IDataSourceCapabilities capabilities ) {        
        //Escape all occurrences of the ':' character in the parameter name.
        addText( String.format( ":%s:", node.getName().replace( ":", "::" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }    
}
