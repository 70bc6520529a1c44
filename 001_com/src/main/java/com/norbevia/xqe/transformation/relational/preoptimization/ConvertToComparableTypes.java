/*
 * Resolves type mismatches among the expressions of simple and searched CASE nodes by wrapping
 * them in casts the data source can handle. passesNodeCondition admits a node only when its query
 * block has a data source, all of its children are supported there, the source reports a true
 * "dataType.promotion" capability for the mismatched pair (tried in either order), and the node
 * itself is not yet supported. apply then casts expressions pair by pair until no mismatch
 * remains, clears the node's mismatch flag, and recomputes whether the enclosing query block is
 * foreign.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.ISQLTypeComparable;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class ConvertToComparableTypes extends RQETransformation {
  public ConvertToComparableTypes() {
      mName = "Normalize Comparable Types.";
      mPassNumbers = new int[]{0};
      // apply casts the node to ISQLTypeComparable, so every node type registered here must
      // implement that interface.
      mTypes = new int[]{SQLNodeTypeEnum.SQLSEARCHEDCASE, SQLNodeTypeEnum.SQLSIMPLECASE};
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    SQLQueryBlock queryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = queryBlock.getDataSource();
    IDataSourceCapabilities capabilities = dataSource.getCapabilities();

    ISQLTypeComparable typeComp = (ISQLTypeComparable) node;
    IXQEQueryNode[] expressions = typeComp.getExpressions();
    // A non-null result is read as a pair, index 0 and index 1; null means the expressions already
    // agree and ends the loop below.
    IDataType []incompatibleTypes = SQLQueryNode.getIncompatibleDataTypes(expressions, dataSource);

    IXQENodeFactory factory = environment.getNodeFactory();

    // keep casting expressions until no incompatible pair of types remains
    while (incompatibleTypes != null) {
      IDataType fromType = incompatibleTypes[0];
      IDataType toDataType = incompatibleTypes[1];
      String key = capabilities.generateKey(CAST_PROP, incompatibleTypes);
      // no cast capability in this direction, cast the other way
      if(key == null) {
          fromType = incompatibleTypes[1];
          toDataType = incompatibleTypes[0];
      }
      for(int i=0; expressions.length > i; ++i) {
          // Matching is by type code alone, so two decimals with different precision or scale
          // count as the same type and both get cast.
          if (((ISQLQueryNode) expressions[i]).getDataType().getCCLTypeCode()== fromType.getCCLTypeCode()) {
              SQLCast castTo = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
              SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);

              IDataType childType = ((ISQLQueryNode) expressions[i]).getDataType();
              // The target keeps the expression's own precision and scale; only the type code
              // comes from toDataType.
              dType.setDataType(DataTypeFactory.getDataType(toDataType.getCCLTypeCode(),
                      childType.getPrecision(),
                      childType.getScale()));

              // The cast takes the expression's place in the tree first; the expression and the
              // target type then become its two children, in that order.
              expressions[i].exchange(castTo);
              castTo.addChild(expressions[i]);
              castTo.addChild(dType);
              // The array is updated so that the next mismatch check sees the cast node, not the
              // original expression.
              expressions[i] = castTo;
          }
      }
      incompatibleTypes = SQLQueryNode.getIncompatibleDataTypes(expressions, dataSource);
    }

    typeComp.setIncompatibleType(false);
    queryBlock.setForeign(true);
    ((SQLQueryNode)node).invalidateSupportCache();

    // The block's foreign flag is finally set from whether its first child is supported by the
    // data source, once the node's cached support has been cleared.
    queryBlock.setForeign(queryBlock.getChild(0).isSupported(dataSource));
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource ds = pQueryBlock.getDataSource();
    boolean result = (ds != null);
    ISQLTypeComparable typeComp = null;
    IDataType []incompatibleTypes =null;

    if(result) {
      typeComp = (ISQLTypeComparable)node;
      incompatibleTypes = SQLQueryNode.getIncompatibleDataTypes(typeComp.getExpressions(), ds);
      result = (incompatibleTypes != null && (childrenSupported(node,ds)));
    }

    if(result) {
       IDataSourceCapabilities capabilities = ds.getCapabilities();
       // When no key exists for this order, the pair is swapped in place and tried again; only the
       // local array changes.
       String key = capabilities.generateKey("dataType.promotion", incompatibleTypes);
       if(key == null) {
           IDataType tempType = incompatibleTypes[0];
           incompatibleTypes[0] = incompatibleTypes[1];
           incompatibleTypes[1] = tempType;
           key = capabilities.generateKey("dataType.promotion", incompatibleTypes);
       }
       // A key that exists but has no boolean value counts as false.
       result = (key != null && capabilities.getBooleanValue(key, false));
    }
    // A node the source already supports needs no casts, so it is rejected.
    return (result && !node.isSupported(ds));
  }

  private boolean childrenSupported(IXQEQueryNode node, IDataSource dataSource) {
      IXQEQueryNode[] children = node.getChildren();
      boolean supported = true;
      // Stops at the first unsupported child; a node with no children counts as supported.
      for(int i=0; i < children.length && supported;++i) {
         supported = children[i].isSupported(dataSource);
      }
      return supported;
  }

  private static final String CAST_PROP = "expressions.Cast";
}
