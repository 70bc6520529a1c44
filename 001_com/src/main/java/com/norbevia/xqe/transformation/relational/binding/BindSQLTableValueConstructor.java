package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;

/**
 * Bind SQL table value constructor nodes(type = 301039).
 */
public final class BindSQLTableValueConstructor extends RQETransformation {

  /**
   * Defaults to binding pass 3.
   */
  public BindSQLTableValueConstructor() {
    this(3);
  }

  public BindSQLTableValueConstructor(final int passNumber) {
    mName = "Bind SQLTableValueConstructor node.";
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    mPassNumbers = new int[] { passNumber };
    mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR };
  }

  /**
   * Bind the table value constructor node to a data source that supports table
   * value constructors. The data source is attached to the parent SQLQueryBlock.
   * 
   * @param node        the table value constructor node
   * @param environment planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final IPlanningEnvironment environment) {
    SQLTableValueConstructor tValueCtor = (SQLTableValueConstructor) node;
    SQLQueryBlock qBlock = (SQLQueryBlock) (node.getParent());

    // Outside a lateral derived table, the rows may not reference columns. The first column found
    // is named in the error.
    if (!qBlock.isLateralDerivedTable()) {
      IXQEQueryNode[] columns = node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
      if (columns.length > 0) {
        throw new BindRuntimeException(
            XQEMessageKeys.PLN_InvalidColumnReference,
            ((SQLColumn) columns[0]).getName());
      }
    }

    // give unnamed query items the default name C<index>
    SQLQueryItemList queryItems = tValueCtor.getQueryItemList();
    // Indexes are zero-based, so an unnamed third item becomes "C2". Items that already have a
    // name keep it.
    for (int i = 0; i < queryItems.size(); i++) {
      if (queryItems.get(i).getName() == null) {
        queryItems.get(i).setName("C" + i);
      }
    }

    tValueCtor.setQueryItemList(queryItems);
    Collection<IDataSource> dataSources = SQLBinderUtil.getDataSources(environment.getRequestEnvironment(), node);
    // The first relational source that connects and reports "true" for this constructor's pattern
    // is attached to the block. Sources that fail to connect or fail the check are skipped. If
    // none qualifies, the block's data source is left unchanged.
    for (IDataSource dataSource : dataSources) {
      if (dataSource == null || !dataSource.isRelational()) {
        continue;
      }
      try {
        ConnectionUtil.connect(environment.getExecutionEnvironment(), dataSource);
        if (!dataSourceSupportsTableConstructor(dataSource, tValueCtor)) {
          continue;
        }
        qBlock.setDataSource(dataSource);
        break;
      } catch (Throwable e) {
        // if exception then this DS isn't appropriate
      }
    }
  }

  /**
   * Check the data source capabilities to see if the data source supports table
   * value constructor syntax.
   *
   * @param dataSource data source to check
   * @param tValueCtor  table value constructor statement to check
   */
  private boolean dataSourceSupportsTableConstructor(IDataSource dataSource, SQLTableValueConstructor tValueCtor) {
    // A null pattern means the source does not support the constructor. The comparison ignores
    // case.
    String pattern = tValueCtor.getPattern(dataSource.getCapabilities());
    return (pattern != null && (pattern.compareToIgnoreCase("true") == 0));
  }

  /**
   * @param node        the table value constructor to check
   * @param environment planning environment
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    // The node counts as unbound until its queryItems property is set.
    boolean status = (node.getPropertyValue("queryItems") == null);

    if (status) {
      super.traceQueryCondition(status, "Table value constructor has not been bound.", trace);
    } else {
      super.traceQueryCondition(status, "Table value constructor has been bound.", trace);
    }

    return status;
  }
}
