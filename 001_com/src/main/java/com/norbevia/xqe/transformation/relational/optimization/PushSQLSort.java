package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transformation that moves a sort sitting above a foreign query block down inside that block, so
 * the data source does the ordering, then rewrites each sort key into a form the data source
 * accepts.
 */
public class PushSQLSort extends RQETransformation
{
   /**
    * Property set on a sort once its keys have been rewritten by applyTransformation.
    */
   protected static final String NORMALIZE_SQL_SORT_APPLIED = "NormalizeSQLSortApplied";

   public PushSQLSort()
   {
      mName = "Push sort node into foreign query block.";
      mPassNumbers = new int []{ 7 };
      mTypes = new int [] { SQLNodeTypeEnum.SQLSORT };
   }

   /**
    *  A private inner helper class that creates aliases which are unique
    *  among the output columns of a select list.
    */
   private static class UniqueAliasHelper
   {
      private static final String ALIAS_PREFIX = "C";
      Set<String> uniqueNames = new HashSet<String>();

      /**
       * Seeds the set with every existing alias, and with the name of any unaliased column that is
       * a plain column reference, so generated aliases never clash with either.
       */
      UniqueAliasHelper(SQLValueList valueList)
      {
         for (int i = 0; i < valueList.getNumberChildren(); i++)
         {
            if (valueList.getAlias(i) != null)
            {
               uniqueNames.add(valueList.getAlias(i));
            }
            else if (valueList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID)
            {
               uniqueNames.add(((SQLFid)valueList.getChild(i)).getName());
            }
         }
      }

      /**
       * Aliases start as the prefix plus the column number; if that name is taken, the prefix is
       * prepended again until it is free. For example, with "C3" already used, column 3 gets
       * "CC3". Each result is recorded, so later calls never return it again.
       */
      private String makeUniqueAlias(int columnNo)
      {
         // This attempts to generate an alias that is unique to the select block.
         String name = ALIAS_PREFIX + columnNo;
         while (uniqueNames.contains(name))
         {
            name = ALIAS_PREFIX + name;
         }
         uniqueNames.add(name);
         return name;
      }
   }

   /**
    * The node is the sort and its first child must be a query block; passesNodeCondition has
    * already checked that the block is foreign.
    */
   public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      // Move the sort below the query block, keeping its sort key list
      SQLSort sort = (SQLSort)node;
      IXQEQueryNode child = sort.getChild(0);
      // Capabilities are read before the tree is restructured, because afterwards the sort no
      // longer sits directly above the block.
      IDataSourceCapabilities capabilities = ((SQLQueryBlock)child).getDataSource().getCapabilities();
      // The key list is detached before extract, and re-added after the sort is reparented, so the
      // keys travel with it.
      IXQEQueryNode sortKeyList = sort.getChild(1).detach();
      sort.extract();

      child = child.getChild(0);
      // For this node type the projection to sort sits in the last child, so the sort is inserted
      // above that child instead.
      if (child.getType() == SQLNodeTypeEnum.SQLWITH)
      {
         child = child.getChild(child.getNumberChildren()-1);
      }
      child.insertParent(sort);
      sort.addChild(sortKeyList);

      applyTransformation(environment, capabilities, sort);
   }

   protected void applyTransformation(IPlanningEnvironment environment, IDataSourceCapabilities capabilities, IXQEQueryNode node)
   {
      XQENodeFactory nodeFactory = environment.getNodeFactory();

      SQLSort sort = (SQLSort)node;
      // The enclosing query block is looked up after the move, because the null ordering is stored
      // on it at the end.
      SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

      boolean supportsOrderByName    = capabilities.getBooleanValue("supports.orderByName");
      boolean supportsOrderByAlias   = capabilities.getBooleanValue("supports.orderByAlias");
      boolean supportsOrderByOrdinal = capabilities.getBooleanValue("supports.orderByOrdinal");

      IXQEQueryNode child = sort.getChild(0);
      // Descends through first children until a projection or group-by node is found; this assumes
      // one exists on that path.
      while ((child.getType() != SQLNodeTypeEnum.SQLPROJECT) && (child.getType() != SQLNodeTypeEnum.SQLGROUPBY))
      {
         child = child.getChild(0);
      }

      SQLValueList valueList = ((SQLProject) child).getOutputList();
      List<SQLAlias> aliasList = valueList.getAliasList();
      // Ordering by alias needs one alias slot per output column. An absent list is filled with
      // nulls, so the index-based get and set calls below cannot fail.
      if (supportsOrderByAlias && (null == aliasList))
      {
         aliasList = new ArrayList<SQLAlias>();
         for (int i=0; i<valueList.getNumberChildren(); i++)
           aliasList.add(null);

         valueList.setAliasList(aliasList);
      }

      SQLSortKeyList ordering = (SQLSortKeyList) sort.getChild(1);

      // Rewrite each sort key so that it refers to an output column by alias,
      // by name or by ordinal, depending on what the data source supports.
      UniqueAliasHelper helper = new UniqueAliasHelper(valueList);

      for (int i=0; i<ordering.getNumberChildren(); i++)
      {
         SQLSortKey orderItem = (SQLSortKey) ordering.getChild(i);
         child = orderItem.getChild(0);

         if (child.getType() == SQLNodeTypeEnum.SQLORDINAL)
         {
            if (supportsOrderByOrdinal)
            {
               // Ordinals are supported, leave the sort key as it is.
               continue;
            }
            else
            {
               SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
               // Ordinals are 1-based and virtual column numbers are 0-based, so ordinal 1 becomes
               // column 0.
               fid.setVirtualColumnNo(((SQLOrdinal)child).getValue() - 1);
               fid.setDataType(((SQLOrdinal)child).getDataType());
               child.exchange(fid);
               child = fid;
            }
         }

         if (child.getType() == SQLNodeTypeEnum.SQLFID)
         {
            SQLFid fid = (SQLFid)child;
            int columnNo = fid.getVirtualColumnNo();

            // Unrelated sort keys stay untouched when ordering by name is supported
            if (supportsOrderByName && orderItem.isUnrelated())
            {
               continue;
            }

            // Column numbers past the select list do not name an output column, so there is
            // nothing to refer to by alias or ordinal.
            if (columnNo >= valueList.getNumberChildren())
            {
               // The sort key does not refer to an output column, leave it untouched.
               continue;
            }

            IXQEQueryNode value = valueList.getChild(columnNo);

            // When both are supported, a plain column output is referenced by its name and only
            // computed outputs get an alias, which keeps the SELECT list unchanged where possible.
            if (supportsOrderByAlias && supportsOrderByName)
            {
               SQLAlias aliasNode = aliasList.get(columnNo);

               if (aliasNode == null)
               {
                  if (value.getType() == SQLNodeTypeEnum.SQLFID)
                  {
                     // Refer to the output column by its name
                     fid.setQualifiers((SQLFid) value);
                     fid.setName(((SQLFid)value).getName());
                  }
                  else
                  {
                     // Create new alias
                     aliasNode = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                     aliasNode.setName(helper.makeUniqueAlias(columnNo));
                     aliasList.set(columnNo, aliasNode);
                  }
               }

               if (aliasNode != null)
               {
                  // Use alias, found or created.
                  fid.dropQualifiers();
                  fid.setName(aliasNode.getName());
               }
            }
            else if (supportsOrderByAlias)
            {
               SQLAlias aliasNode = aliasList.get(columnNo);

               if (aliasNode == null)
               {
                  // Create new alias
                  aliasNode = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                  aliasNode.setName(helper.makeUniqueAlias(columnNo));
                  aliasList.set(columnNo, aliasNode);
               }
               // Use alias, found or created.
               fid.dropQualifiers();
               fid.setName(aliasNode.getName());
            }
            else if (supportsOrderByName)
            {
               String alias = null;

               // Check if output column has supported alias
               if (aliasList != null)
               {
                  SQLAlias sqlAlias = aliasList.get(columnNo);

                  if (sqlAlias != null)
                  {
                     alias = sqlAlias.getName();
                  }
               }

               // If the FID's name differs from the output column's alias, or
               // the output expression is not a FID, refer to the output column
               // by ordinal or by its expression.
               if (((fid.getName() != null) && ((alias == null) || !fid.getName().equals(alias))) || (value.getType() != SQLNodeTypeEnum.SQLFID))
               {
                  if (supportsOrderByOrdinal)
                  {
                     // Insert an ordinal replacing the FID
                     SQLOrdinal ordinal = (SQLOrdinal) nodeFactory.createNode(SQLNodeTypeEnum.SQLORDINAL);
                     // Converts the 0-based column number back into a 1-based ordinal.
                     ordinal.setValue(columnNo + 1);
                     fid.exchange(ordinal, true);
                  }
                  else
                  {
                     // Substitute the output expression
                     fid.exchange(value, true);
                  }
               }
               else
               {
                  fid.setQualifiers((SQLFid) value);
                  fid.setName(((SQLFid) value).getName());
               }
            }
            else
            {
               // Neither names nor aliases are supported.
               // Insert an ordinal replacing the FID
               SQLOrdinal ordinal = (SQLOrdinal) nodeFactory.createNode(SQLNodeTypeEnum.SQLORDINAL);
               ordinal.setValue(columnNo + 1);
               fid.exchange(ordinal, true);
            }

            // If no null ordering is specified by the user,
            // we specify null ordering such that nulls are ordered last
            if (capabilities.isSupported("general.nullsOrdering") &&
                  orderItem.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
            {
               orderItem.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
            }
         }
      }

      // Save the null ordering in SQLQueryBlock
      int nSortKeys = ordering.getNumberChildren();
      // One entry per sort key in key order, including keys left untouched by the loop above.
      SQLSortKey.NullOrdering [] nullOrdering = new SQLSortKey.NullOrdering[nSortKeys];
      for (int i = 0; i < nSortKeys; i++)
      {
         SQLSortKey orderItem = (SQLSortKey) ordering.getChild(i);
         nullOrdering[i] = orderItem.getNullOrder();
      }

      qBlock.setNullOrdering(nullOrdering);

      // Mark this SQL sort as normalized.
      node.setPropertyValue(NORMALIZE_SQL_SORT_APPLIED, Boolean.TRUE);
   }


   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      SQLSort sort = (SQLSort) node;

      // The child passed in must be the foreign query block directly below the sort.
      boolean status = (sort.isPushable() && pushableSort(environment.getExecutionEnvironment(), sort, node.getChild(0)));

      if (status)
      {
         traceQueryCondition(status, "Sort can be pushed to a foreign query block.", trace);
      }
      else
      {
         traceQueryCondition(status, "Sort cannot be pushed to a foreign query block.", trace);
      }

      return status;
   }

   protected boolean pushableSort(IExecutionEnvironment env, SQLSort sort, IXQEQueryNode root)
   {
      boolean result = false;

      // Only foreign blocks that are not reusable queries can take the sort.
      if ((root.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) && ((SQLQueryBlock) root).isForeign() && ((SQLQueryBlock) root).getReusableQuery() == null)
      {
         IDataSource dataSource = ((SQLQueryBlock) root).getDataSource();
         IDataSourceCapabilities capabilities = dataSource.getCapabilities();
         boolean supportsExpressionsInOrderBy = capabilities.isSupported("supports.expressionsInOrderBy");
         boolean supportsOrderByAlias = capabilities.isSupported("supports.orderByAlias");
         boolean supportsOrderByOrdinal = capabilities.isSupported("supports.orderByOrdinal");

         result = true;

         // Some node types directly below the query block prevent pushing the sort

         IXQEQueryNode child = root.getChild(0);

         // These child types directly under the block rule out pushing the sort.
         if ((child.getType() == SQLNodeTypeEnum.SQLSORT) ||
               (child.getType() == SQLNodeTypeEnum.SQLNATIVESQL) ||
               (child.getType() == SQLNodeTypeEnum.SQLSPARQLQUERY) ||
               (child.getType() == SQLNodeTypeEnum.SQLCALL))
         {
            result = false;
         }
         else
         {
            if (child.getType() == SQLNodeTypeEnum.SQLWITH)
            {
               child = child.getChild(child.getNumberChildren()-1);
            }
            while ((child.getType() != SQLNodeTypeEnum.SQLPROJECT) && (child.getType() != SQLNodeTypeEnum.SQLGROUPBY))
            {
               child = child.getChild(0);
            }

            SQLValueList valueList = ((SQLProject) child).getOutputList();
            List<SQLAlias> aliasList = valueList.getAliasList();
            SQLSortKeyList sortKeyList = sort.getSortKeyList();

            // This is an assignment, not a comparison: result takes the feature check and gates
            // the limit and key-list checks.
            if (result = SQLSort.isFeatureSupported(capabilities))
            {
               int maxColumnsInOrderBy = capabilities.getIntegerValue("limits.maxColumnsInOrderBy");

               // A limit of zero or below is treated as no limit.
               result = ((maxColumnsInOrderBy <= 0) || (sortKeyList.getNumberChildren() <= maxColumnsInOrderBy));

               if (result)
               {
                  result = sortKeyList.isSupported(dataSource);
               }
            }

            for (int i = 0; (i < sortKeyList.getNumberChildren()) && result; i++)
            {
               SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
               IXQEQueryNode sortKeyExpr = sortKey.getChild(0);

               if (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLFID)
               {
                  if (!supportsExpressionsInOrderBy && !supportsOrderByAlias && !supportsOrderByOrdinal)
                  {
                     // Datasource doesn't support expressions in ORDER BY
                     // nor aliases nor ordinals.
                     // So, to push sort expressions into datasource, the column
                     // must map to outputlist column.

                     if ((aliasList != null) && (((SQLFid) sortKeyExpr).getVirtualColumnNo() < aliasList.size())
                           && (((SQLFid) sortKeyExpr).getVirtualColumnNo() < valueList.getNumberChildren()))
                     {
                        // Get sort column aliases
                        String alias = null;
                        SQLAlias sqlAlias = aliasList.get(((SQLFid) sortKeyExpr).getVirtualColumnNo());
                        IXQEQueryNode value = valueList.getChild(((SQLFid) sortKeyExpr).getVirtualColumnNo());

                        if (sqlAlias != null)
                        {
                           alias = sqlAlias.getName();
                        }

                        // A sort key without a name cannot be pushed
                        if (((SQLFid) sortKeyExpr).getName() == null)
                        {
                           result = false;
                        }

                        // Check if output column is aliased
                        else if ((alias != null) && ((SQLFid) sortKeyExpr).getName().equals(alias) && (value.getType() != SQLNodeTypeEnum.SQLFID))
                        {
                           result = false;
                           break;
                        }
                     }
                  }
               }
               else if (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLORDINAL)
               {
                  if (!supportsOrderByOrdinal)
                  {
                     // Datasource doesn't support ordinal in ORDER BY, so
                     // it requires sort columns to be present.
                     // So, to push sort columns into datasource, the column
                     // must map to outputlist column

                     IXQEQueryNode value = valueList.getChild(((SQLOrdinal) sortKeyExpr).getValue() - 1);

                     if (value.getType() != SQLNodeTypeEnum.SQLFID)
                     {
                        result = false;
                        break;
                     }
                  }
               }
            }

            if (result)
            {
               // Check to see if the data source does not support any of the null ordering requests in the sort key list
               // and if they are convertable into CASE expressions.
               if (sortKeyList.containNotSupportedNullOrdering(dataSource))
               {
                  result = sort.isNullOrderingConvertableToCase(dataSource);
               }
            }

            // Check if sort key is a localized column and sorting locale is compatible with the data source server
            // If not, we don't push the sort to the server but rather sort locally
            if (result && sort.isCollationIdRequired())
            {
               // A connection is borrowed only when a collation check is needed. The finally block
               // returns it even if the check throws.
               IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider(dataSource.getType());
               IConnectionPool connectionPool = env.getConnectionPool();
               ConnectionParameters parameters = new ConnectionParameters();
               parameters.put(new DataSourceParameter(dataSource));
               parameters.put(new RunLocaleParameter(env.getRequestEnvironment().getRunLocale(), false));
               IPooledConnection pooledConnection =
                  connectionPool.borrowConnection(provider.getProviderInstanceName(), parameters, provider.getConnectionSelector(), provider.getConnectionFactory());
               try
               {
                  // The loop stops at the first text-typed key that reports the local sort as
                  // incompatible.
                  for (int i = 0; (i < sortKeyList.getNumberChildren()) && result; i++)
                  {
                     SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
                     // Check whether the SortKey is localized
                     if (sortKey.getDataType().isTextType())
                     {
                        // This is where we check that the locales are compatible or not.
                        result =
                           env.getLocalSortIsCompatibleWithServer((AbstractConnection) pooledConnection.getConnection());
                     }
                  }
               }
               finally
               {
                  pooledConnection.returnConnection();
               }
            }
         }
      }
      return result;
   }
}
