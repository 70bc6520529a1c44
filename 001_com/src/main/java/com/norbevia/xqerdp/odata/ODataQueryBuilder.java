/*
 * Builds an OData request URL, an entity set path plus query options, by visiting the engine's SQL
 * tree. The query block visit runs first and, when lazy loading is off, collects navigation paths
 * from its Xid list into paths and qualifiedNames; the nested visits then write $expand, $filter,
 * $select, $orderby and top options, each ending in '&', and the block finishes with $format=json.
 * Function, comparison and logical nodes format each child with a child builder that shares
 * qualifiedNames, then fill the node's pattern. For a tree Sort over Project over Filter over a
 * relation, the output reads Name?...$filter=...&$select=...&$orderby=...&$format=json.
 */
package com.norbevia.xqerdp.odata;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSelect;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLTop;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataQueryBuilder extends QueryFormatter
  {
    private static final String QUESTION_MARK = "?";

    private static final String S_DESC = "%s+desc";

    private static final String S_ASC = "%s+asc";

    private static final String FORWARD_SLASH = "/";

    /**
     * Index 0 stays null for the root source; entry i holds the slash-joined navigation path of
     * the i-th Xid. It is filled only when lazy loading is off.
     */
    private String[] paths;

    /**
     * Maps an Xid name to its full expand path; SQLFid also looks up table names here. Child
     * builders share this same map object, so entries added by the query block are seen when
     * children are formatted.
     */
    private Map<String, String> qualifiedNames = new HashMap<String, String>();

    /**
     * Read once per class load from configuration, defaulting to true; when true no $expand is
     * built.
     */
    private static boolean lazyLoading;

    static
      {
        final XQEConfiguration configuration = XQEConfigurationManager
                .getInstance().getConfiguration(ServiceEnumeration.XQE);
        lazyLoading = configuration.getBooleanProperty(
                "queryExecution.OData.lazyLoading[@value]", true);
      }

    /**
     * URLEncoder uses form encoding, so a space becomes '+' and '/' becomes %2F. UTF-8 is a
     * charset every JVM must provide, so the catch is not expected to run.
     */
    public void addEncodedText(String s)
      {
        try
          {
            addText(URLEncoder.encode(s, "utf-8"));
          }
        catch (UnsupportedEncodingException e)
          {
            throw new XQERuntimeException(e);
          }
      }

    /**
     * Constructor used by ODataConnection.getQueryBuilder().
     */
    public ODataQueryBuilder()
      {
      }

    /**
     * Constructs a builder that shares the qualified names of another builder.
     * Used for formatting the children of a node.
     * 
     * @param parent
     *          builder whose qualified names are shared
     */
    public ODataQueryBuilder(ODataQueryBuilder parent)
      {
        this();
        // Only the map is shared; paths stays null in the child builder.
        qualifiedNames = parent.qualifiedNames;
      }

    @Override
    public String bufferToString()
      {
        return buffer.toString();
      }

    private Object[] dumpChildren(SQLQueryNode node,
            IDataSourceCapabilities capabilities)
      {
        // One child builder is reused and cleared after each child, so each array entry holds only
        // that child's text; children a and b give {"a", "b"}.
        QueryFormatter formatter = new ODataQueryBuilder(this);
        int nArgs = node.getNumberChildren();

        Object[] argValues = new Object[nArgs];

        for (int i = 0; i < nArgs; i++)
          {
            ((SQLQueryNode) node.getChild(i)).accept(formatter, capabilities);
            argValues[i] = formatter.bufferToString();
            formatter.clear();
          }
        return argValues;
      }

    @Override
    public void visit(SQLAbstractFunction node,
            IDataSourceCapabilities capabilities)
      {
        // String.format fills the %s slots in child order; a pattern such as "%s eq %s" with
        // children Price and 10 gives "Price eq 10".
        addText(String.format(node.getPattern(capabilities),
                dumpChildren(node, capabilities)));
      }

    @Override
    public void visit(SQLBetween node, IDataSourceCapabilities capabilities)
      {
        visit((SQLAbstractFunction) node, capabilities);
      }

    @Override
    public void visit(SQLCall node, IDataSourceCapabilities capabilities)
      {
        addEncodedText(node.getName());
        SQLQueryItemList args = node.getArguments();
        // Each argument is written as name=value&, so the text ends with '&' after the last
        // argument; argument names are written unencoded.
        if (args.size() > 0)
          {
            // Arguments are passed as name=value pairs in the URL query.
            addText(QUESTION_MARK);
            for (int i = 0; i < args.size(); i++)
              {
                addText(args.get(i).getName()); // arg name
                addText("=");
                ((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
                addText("&");
              }
          }
      }

    @Override
    public void visit(SQLComparison node, IDataSourceCapabilities capabilities)
      {
        visit((SQLAbstractFunction) node, capabilities);
      }

    @Override
    public void visit(SQLExtract node, IDataSourceCapabilities capabilities)
      {
        visit((SQLAbstractFunction) node, capabilities);
      }

    @Override
    public void visit(SQLFid node, IDataSourceCapabilities capabilities)
      {

        // Prefix with the path of the child node, if any.
        if (node.getNumberChildren() > 0)
          {
            ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
            // The child's path comes first and is joined to this name with '/'.
            addText(FORWARD_SLASH);
          }
        // Scalar or multiset?
        if (DataTypeCode.isMultisetType(node.getDataType().getCCLTypeCode()))
          {
            // A source number above 0 marks a multiset reached through an Xid, so its full path
            // from qualifiedNames is used; with lazy loading on the map is empty and the bare name
            // is written.
            if (node.getSourceNo() > 0)
              {
                // Multiset referenced in expand.
                String name = node.getName();
                String qualifier = qualifiedNames.get(name);
                if (qualifier == null)
                  qualifier = name;
                addText(qualifier);
              }
            else
              {
                addText(node.getName());
              }
          }
        else
          {
            // Not a multiset; handling scalars.
            String qualifier = qualifiedNames.get(node.getTableName());
            // Scalars are qualified through their table name: if the map holds "Items" to
            // "Orders/Items", column Qty of table Items prints as "Orders/Items/Qty".
            if (qualifier == null)
              {
                // No expand; just use column name.
                addText(node.getName());
              }
            else
              {
                addText(String.format("%s/%s", qualifier, node.getName()));
              }
          }
      }

    @Override
    public void visit(SQLFilter node, IDataSourceCapabilities capabilities)
      {
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
        // The child's options come first, so the filter follows the entity set and any $expand.
        addText("$filter=");
        node.getPredicate().accept(this, capabilities);
        addText("&");
      }

    @Override
    public void visit(SQLFunction node, IDataSourceCapabilities capabilities)
      {
        String pattern = node.getPattern(capabilities);
        Object[] argValues = dumpChildren(node, capabilities);

        // Unlike the generic function visit, the pattern is filled by SQLAbstractFunction.format
        // instead of String.format.
        String sqlStr = SQLAbstractFunction.format(pattern, argValues);
        addText(sqlStr);
      }

    @Override
    public void visit(SQLIdentifier node, IDataSourceCapabilities capabilities)
      {
        addText(node.getName());
      }

    @Override
    public void visit(SQLIsNull node, IDataSourceCapabilities capabilities)
      {
        visit((SQLAbstractFunction) node, capabilities);
      }

    @Override
    public void visit(SQLLiteral node, IDataSourceCapabilities capabilities)
      {
        // Literals are written in the value's SPARQL form and are not URL-encoded.
        addText(node.getValue().getSPARQLLiteral());
      }

    @Override
    public void visit(SQLParameter node, IDataSourceCapabilities capabilities)
      {
        // Colons in the name are doubled before the name is wrapped in colons: name a:b becomes
        // :a::b:.
        addText(String.format(":%s:", node.getName().replace(":", "::")));
      }

    @Override
    public void visit(SQLLogical node, IDataSourceCapabilities capabilities)
      {
        String pattern = node.getPattern(capabilities);
        Object[] argValues = dumpChildren(node, capabilities);
        String fName = node.getFunctionName();

        // An OR whose parent is an AND has its operator pattern wrapped in parentheses, so it
        // keeps its grouping inside the AND. Subtypes other than OR and AND keep the node's own
        // pattern.
        if (node.getSubType() == SQLLogical.SubType.OR)
          {
            IXQEQueryNode parent = node.getParent();

            // 301027: parent is a logical node
            if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL
                    && ((SQLLogical) parent).getSubType() == SQLLogical.SubType.AND)
              {
                StringBuffer sBuffer = new StringBuffer();
                sBuffer.append("(");
                sBuffer.append(buildFormattedPatternForLogicalOperator(pattern,
                        fName));
                sBuffer.append(")");
                pattern = sBuffer.toString();
              }
            else
              {
                pattern = buildFormattedPatternForLogicalOperator(pattern,
                        fName);
              }
          }
        else if (node.getSubType() == SQLLogical.SubType.AND)
          {
            pattern = buildFormattedPatternForLogicalOperator(pattern, fName);
          }

        addText(String.format(pattern, argValues));

      }

    @Override
    public void visit(SQLProject node, IDataSourceCapabilities capabilities)
      {
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
        // The output list is written comma-separated in projection order, e.g.
        // $select=Name,Price&.
        addText("$select=");
        SQLValueList vList = node.getOutputList();
        for (int i = 0; i < vList.getNumberChildren(); i++)
          {
            if (i > 0)
              addText(",");
            ((SQLQueryNode) vList.getChild(i)).accept(this, capabilities);
          }
        addText("&");
      }

    @Override
    public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities)
      {
        // Without lazy loading, collect the navigation paths to expand.
        if (!lazyLoading)
              {

                // Each Xid's source number must point to an earlier entry, because paths[sourceNo]
                // is read while building: Orders (source 0) then Items (source 1) give
                // paths[1]="Orders" and paths[2]="Orders/Items".
                List<SQLXid> fidList = node.getXidList();
                if (fidList != null)
                  {
                    int nSources = fidList.size() + 1; // index 0 is the root source
                    paths = new String[nSources];

                    int i = 1;
                    for (SQLXid fid : fidList)
                      {
                        String name = fid.getName();
                        int sourceNo = fid.getSourceNo();
                        if (sourceNo == 0) // directly under the root source
                          paths[i] = name;
                        else
                          paths[i] = paths[sourceNo] + "/" + name;

                        qualifiedNames.put(name, paths[i]);
                        i++;
                      }
                  }
              }
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
        // The buffer is empty here only if the child wrote nothing, and then '?' is needed to
        // start the query string.
        if (buffer.length() == 0)
          addText(QUESTION_MARK);
        addText("$format=json");
      }

    @Override
    public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities)
      {
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
      }

    @Override
    public void visit(SQLRelation node, IDataSourceCapabilities capabilities)
      {
        addEncodedText(node.getName());
        addText(QUESTION_MARK);
        // Expand lists paths from index 1, comma-separated, e.g. "$expand=Orders,Orders/Items&".
        // paths stays null when the block had no Xid list.
        if (paths != null && !lazyLoading)
              {
                addText("$expand=");
                for (int i = 1; i < paths.length; i++)
                  {
                    if (i > 1)
                      addText(",");
                    addText(paths[i]);
                  }
                addText("&");
              }
      }

    @Override
    public void visit(SQLSelect node, IDataSourceCapabilities capabilities)
      {
        // Select nodes are not rendered; a tree that holds one fails here.
        throw new UnsupportedOperationException();
      }

    @Override
    public void visit(SQLSort node, IDataSourceCapabilities capabilities)
      {
        // Child 0 must be an SQLProject, since sort keys are resolved through its output list.
        SQLProject projNode = (SQLProject) node.getChild(0);
        SQLValueList vList = projNode.getOutputList();
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
        addText("$orderby=");
        IXQEQueryNode sortKeyList = node.getChild(1);
        for (int i = 0; i < sortKeyList.getNumberChildren(); i++)
          {
            if (i > 0)
              addText(",");
            // The builder shares this builder's qualified names, so sort expressions are printed
            // with their expand prefixes.
            QueryFormatter tmpFormatter = new ODataQueryBuilder(this);
            SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
            // The key's column number indexes the projection list, so the full projected
            // expression, with its expand prefix, is printed rather than the key's own name.
            SQLFid fid = (SQLFid) sortKey.getChild(0);
            ((SQLQueryNode) vList.getChild(fid.getColumnNo()))
                    .accept(tmpFormatter, capabilities);
            String name = tmpFormatter.bufferToString();
            // The text is added unencoded, so the '+' in "Price+asc" reaches the URL as the
            // form-encoded space between name and direction.
            if (sortKey.isAscending())
              addText(String.format(S_ASC, name));
            else
              addText(String.format(S_DESC, name));
          }
        addText("&");
      }

    @Override
    public void visit(SQLSortKeyList node, IDataSourceCapabilities capabilities)
      {
        for (int i = 0; i < node.getNumberChildren(); i++)
                  {
                    if (i > 0)
                      addText(",");
                    ((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
                  }
      }

    @Override
    public void visit(SQLSortKey node, IDataSourceCapabilities capabilities)
      {
        // SortKey contains the "ASC" or "DESC" information.
        SQLFid fid = (SQLFid) node.getChild(0);
        // Here the whole formatted string is encoded, so the '+' is sent as %2B and a '/' in the
        // name as %2F.
        String name = fid.getName();
        if (node.isAscending())
          addEncodedText(String.format(S_ASC, name));
        else
          addEncodedText(String.format(S_DESC, name));
      }

    @Override
    public void visit(SQLTop node, IDataSourceCapabilities capabilities)
      {
        ((SQLQueryNode) node.getChild(0)).accept(this, capabilities);

        // Top count can't be type other than literal.
        Value value = ((SQLLiteral) node.getChild(1)).getValue();
        // The count is the literal's integer value, filled into the node's pattern; a pattern with
        // one integer slot and a count of 10 writes 10 in that slot.
        int nRows = value.getInteger();
        String pattern = node.getPattern(capabilities);
        addText(String.format(pattern, nRows));
        addText("&");
      }

    @Override
    public void visit(SQLTableFunction node,
            IDataSourceCapabilities capabilities)
      {
        // Only '?' is written; the node's children and name are not visited.
        addText(QUESTION_MARK);
      }

    @Override
    public void visit(SQLValueExpression node,
            IDataSourceCapabilities capabilities)
      {
        // A value expression nested in another gets parentheses when its subtype's precedence
        // number is at least the parent's; equal precedence also brackets, so an operand that has
        // the same operator as its parent is wrapped too.
        IXQEQueryNode parent = node.getParent();

        // 301025: parent is a value expression node
        if (parent.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION
                && node.getSubType().precedence() >= ((SQLValueExpression) parent)
                        .getSubType().precedence())
          {
            addText("(");
            visit((SQLAbstractFunction) node, capabilities);
            addText(")");
          }
        else
          visit((SQLAbstractFunction) node, capabilities);
      }

  }
