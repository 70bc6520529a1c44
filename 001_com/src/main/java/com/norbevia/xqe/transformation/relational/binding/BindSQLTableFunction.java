/*
 * Binds a table-function node in a query block by building its output query items and row data
 * type, choosing the method by the node's subtype. apply first binds column references in the
 * function's arguments. When the block has become a lateral derived table, it climbs to the block
 * that sits in a from list or join, marks that block lateral, and hands it the function's xids.
 * The subtype branch then fills in the items: XMLTABLE/JSON_TABLE, CURSOR, DATASET (a Parquet
 * file, swapped for a relation node), UNNEST, or a user-defined table function. getQueryItems and
 * getQueryItem turn a row type into items, nesting struct fields as attributes.
 * passesNodeCondition selects only nodes with no "queryItems" property yet.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.udf.IUDTableFunction;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindTableFunctionNotFoundException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Bind SQLTableFunction(type = 301038) node with query items.
 */
public final class BindSQLTableFunction extends RQETransformation {

  /**
   * Uses pass 3 when no pass number is given.
   */
  public BindSQLTableFunction() {
    this(3);
  }

  /**
   * Registers the transformation for one pass, visited bottom-up, matching only table-function
   * nodes.
   */
  public BindSQLTableFunction(final int passNumber) {
    mName = "Bind SQLTableFunction node.";
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    mPassNumbers = new int[] {passNumber};
    mTypes = new int[] {SQLNodeTypeEnum.SQLTABLEFUNCTION};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(final IXQEQueryNode node, final IPlanningEnvironment environment) {
    // The table function's parent must be a query block; the cast fails otherwise.
    SQLQueryBlock qBlock = (SQLQueryBlock) node.getParent();
    IExecutionEnvironment execEnv = environment.getExecutionEnvironment();
    IRequestEnvironment reqEnv = environment.getRequestEnvironment();
    SQLTableFunction fNode = (SQLTableFunction) node;

    // Argument column references are bound into a fresh item list chained under the block's
    // lateral query item list.
    SQLQueryItemList queryItems = new SQLQueryItemList();
    queryItems.setParent(qBlock.getLateralQueryItemList());
    int nColumns = SQLBinderUtil.bindColumns(environment, node, queryItems);
    // A block is lateral only when at least one column reference was bound; zero leaves it
    // non-lateral.
    qBlock.setLateral(nColumns > 0);

    if (qBlock.isLateralDerivedTable()) {
      // The function's xids are collected in document order before the climb, so the list reflects
      // this node only.
      List<SQLXid> xidList =
          CollectionCast.downcast(
              node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLXID, false),
              IXQEQueryNode.class,
              SQLXid.class);

      // climb to the query block that sits directly in a from list or a join
      SQLQueryBlock pQueryBlock = qBlock;
      // Each step moves to the nearest enclosing query block, and the loop stops at the first
      // block whose parent is a product or a join.
      while (pQueryBlock.getParent().getType() != SQLNodeTypeEnum.SQLPRODUCT
          && pQueryBlock.getParent().getType() != SQLNodeTypeEnum.SQLJOIN) {
        pQueryBlock = (SQLQueryBlock) pQueryBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      }

      IXQEQueryNode parent = pQueryBlock.getParent();
      // A lateral derived table whose block sits under a right outer or full outer join is
      // rejected. Inner and left joins and plain from lists pass.
      if (parent.getType() == SQLNodeTypeEnum.SQLJOIN
          && (((SQLJoin) parent).getJoinType() == SQLJoin.SubType.RIGHT_OUTER
              || ((SQLJoin) parent).getJoinType() == SQLJoin.SubType.FULL_OUTER)) {
        throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidLateralDerivedTable);
      }

      // The block found by the climb becomes lateral, and the collected xids go to the query block
      // that encloses it.
      pQueryBlock.setLateral(true);
      pQueryBlock = (SQLQueryBlock) pQueryBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      pQueryBlock.addXidList(xidList);
    }

    // Alias column names of the block. When this is null, getQueryItems takes the names from the
    // row type's fields instead.
    List<String> nameList = qBlock.getDerivedColumnList();

    switch (fNode.getSubType()) {
      case XMLTABLE:
      case JSON_TABLE:
        /// SQL/XML & Nested JSON object constructor

        Collection<IDataSource> dataSources = SQLBinderUtil.getDataSources(reqEnv, node);
        // Null and non-relational data sources are skipped.
        for (IDataSource ds : dataSources) {
          if (ds != null && ds.isRelational()) {
            try {
              ConnectionUtil.connect(execEnv, ds);
            } catch (Throwable e) {
            }
          }
        }

        // These subtypes already carry their row type on the node, and the cast requires a
        // RowType.
        RowType dataType = (RowType) fNode.getDataType();
        fNode.setQueryItemList(getQueryItems(dataType, nameList));
        break;
      case CURSOR:
        // Re-use query item list from cursor SQLLiteral
        SQLLiteral literal = (SQLLiteral) node.getChild(0);
        ObjectValue literalValue = (ObjectValue) literal.getValue();
        IQueryReuseManager.CursorInfo info =
            (IQueryReuseManager.CursorInfo) literalValue.getObject();
        SQLQueryItemList qil = info.getQueryItemList();
        // The row type is rebuilt from those items, so the node's type and its new items agree.
        dataType = SQLBinderUtil.makeRowTypeFromQueryItems(qil);
        fNode.setDataType(dataType);
        fNode.setQueryItemList(getQueryItems(dataType, nameList));

        // Merge our collation with the data source one
        if (info.getCollation() != null) {
          execEnv.registerDataSourceCollationInformation(info.getCollation(), null);
        }
        break;
      case DATASET:
        // Parquet dataset
        SQLRelation relation = (SQLRelation) node.getChild(0);
        String name = relation.getName();
        SQLLiteral formatNode = (SQLLiteral) node.getChild(1);
        String format = formatNode.getValue().getString();
        String location = null;
        if (node.getNumberChildren() > 2) {
          SQLLiteral locationNode = (SQLLiteral) node.getChild(2);
          location = locationNode.getValue().getString();
        }
        // Without an explicit location, the request's dataset path is used when non-empty.
        // Otherwise the configured dataset service directory is used, with backslashes turned into
        // forward slashes.
        if (location == null) {
          String path = reqEnv.getDatasetPath();
          if (path == null || path.equals("")) {
            location = ConfigService.getInstance().getDatasetServiceDirectory();
            location = location.replace('\\', '/');
          } else {
            location = path;
          }
        }
        // Example: name "sales", format "Parquet", location "/data" give file "sales.parquet" and,
        // with File.separator "/", connection string ";LOCAL;PARQUET;URL=/data/sales.parquet".
        String dsName = name + "." + format.toLowerCase();
        String connectionString =
            String.format(";LOCAL;%s;URL=%s", format.toUpperCase(), location + File.separator + dsName);
        Map<String, Object> metadataProps = new HashMap<String, Object>();
        metadataProps.put("connectionString", connectionString);
        metadataProps.put("queryType", "relational");
        IDataSourceConnection connection = new SimpleDataSourceConnection(connectionString, null);
        IDataSource ds = new SimpleDataSource(name, format.toUpperCase(), connection, metadataProps);
        // The data source is registered before the file is read, so it stays registered even if
        // reading the footer fails.
        environment.getMultiRequestContext().addDataSource(ds);
        try {
          Configuration configuration = FlintUtils.getHadoopConfiguration();
          Path file = new Path(location, dsName);
          // touch the dataset file
          File parquetFile = new File(file.toString());
          // The modification time is set to the current whole second; the milliseconds are dropped
          // by the multiply.
          parquetFile.setLastModified(Instant.now().getEpochSecond() * 1000L);
          // Only the footer is read. NO_FILTER keeps the metadata of every row group, which the
          // row count below needs.
          ParquetMetadata metadata = ParquetFileReader.readFooter(configuration, file, ParquetMetadataConverter.NO_FILTER);
          FileMetaData fileMetadata = metadata.getFileMetaData();
          MessageType fileSchema = fileMetadata.getSchema();

          dataType = DataTypeFactory.getRowType();
          // Each top-level schema field becomes one column, in schema order. A group field raises
          // IllegalArgumentException, which escapes unwrapped because only IOException is caught.
          for (int i=0; i < fileSchema.getFieldCount(); i++) {
            Type field = fileSchema.getType(i);
            if (!field.isPrimitive()) {
              throw new IllegalArgumentException("Unsupported dataset column type: " + field);
            }
            IDataType dType = getDataType(field.asPrimitiveType());
            dataType.addField(field.getName(), dType);
          }

          // A relation node bound to the new data source replaces the table function in the tree,
          // so later transformations see a plain relation.
          SQLRelation relationNode = (SQLRelation) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRELATION);
          relationNode.setName(name);
          relationNode.setDataSource(ds);
          relationNode.setQueryItemList(getQueryItems(dataType, nameList));
          // Cardinality is the sum of row counts over all row groups; for example, groups of 1000
          // and 500 rows give 1500.
          long nRows = 0;
          for (BlockMetaData blockMetadata : metadata.getBlocks()) {
            nRows += blockMetadata.getRowCount();
          }
          relationNode.setCardinality(nRows);
          node.exchange(relationNode);
        } catch (IOException e) {
          throw new XQERuntimeException(e);
        }
        break;
      case UNNEST:
        // Child 0 is the option and the remaining children are the arguments.
        dataType = DataTypeFactory.getRowType();

        SQLQueryNode qNode = (SQLQueryNode) node.getChild(0);
        String option = ((SQLOption) qNode).getValue();
        // WITH ORDINALITY adds a leading unnamed integer column ahead of all argument columns.
        if (option.equals("WITH ORDINALITY")) {
          dataType.addField(null, DataTypeFactory.getIntegerType());
        }

        int nChildren = node.getNumberChildren();
        for (int i = 1; i < nChildren; i++) {
          qNode = (SQLQueryNode) node.getChild(i);
          IDataType dType = qNode.getDataType();
          // 103: multiset, 102: array
          if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEMULTISET) {
            RowType elementType = (RowType) ((MultisetType) dType).getElementType();
            for (int j = 0; j < elementType.getNumberColumns(); j++) {
              dataType.addField(elementType.getFieldName(j), elementType.getFieldDataType(j));
            }
            if (nChildren > 2) {
              throw new XQERuntimeException(
                  XQEMessageKeys.PLN_InvalidArgumentTypeCombinationForUnnestOperator);
            }

            if (option.equals("WITH ORDINALITY")) {
              throw new XQERuntimeException(
                  XQEMessageKeys.PLN_InvalidWithOrdinalityClauseForUnnestOperator);
            }
          } else if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY) {
            // An array argument adds one unnamed column of its element type. For example, UNNEST
            // of two integer arrays WITH ORDINALITY yields three columns: ordinality, then one per
            // array.
            dataType.addField(null, ((ArrayType) dType).getElementType());
          } else {
            // Any argument that is neither a multiset nor an array is rejected.
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentTypeForUnnestOperator);
          }
        }

        fNode.setDataType(dataType);
        fNode.setQueryItemList(getQueryItems(dataType, nameList));
        break;
      default:
        // User-defined TableFunction
        IUDTableFunction function =
            (IUDTableFunction)
                FunctionManager.getUserDefinedFunction(
                    fNode.getFunctionName(), fNode.getParameterTypes());
        if (function == null) {
          throw new BindTableFunctionNotFoundException(fNode.getFunctionName());
        }

        // Override data type based on table function alias column
        List<IDataType> types = qBlock.getDerivedColumnTypes();
        if (types != null) {
          dataType =
              DataTypeFactory.getRowType(
                  nameList.toArray(new String[0]), types.toArray(new IDataType[0]));
        } else {
          dataType = (RowType) function.getResultDataType(fNode);
        }

        fNode.setDataType(dataType);
        fNode.setFunction(function);
        fNode.setQueryItemList(getQueryItems(dataType, nameList));
        break;
    }
  }

  /**
   * Maps Parquet physical types: BINARY to varchar, INT32 to integer, INT64 to long, FLOAT to
   * float, DOUBLE to double. Any other primitive, such as BOOLEAN, throws.
   */
  private IDataType getDataType(PrimitiveType type) {
    switch (type.getPrimitiveTypeName()) {
      case BINARY:
        return DataTypeFactory.getVarcharType();
      case INT32:
        return DataTypeFactory.getIntegerType();
      case INT64:
        return DataTypeFactory.getLongType();
      case FLOAT:
        return DataTypeFactory.getFloatType();
      case DOUBLE:
        return DataTypeFactory.getDoubleType();
      default:
        throw new IllegalArgumentException(
            "Unsupported dataset column type: " + type.getPrimitiveTypeName());
    }
  }

  /**
   * Builds one item per column, indexed by column position. Names come positionally from nameList
   * when it is given, and from the row's field names otherwise.
   */
  private SQLQueryItemList getQueryItems(RowType dataType, List<String> nameList) {
    int nColumns = dataType.getNumberColumns();
    SQLQueryItemList queryItems = new SQLQueryItemList(nColumns);
    for (int i = 0; i < nColumns; i++) {
      String name;
      if (nameList != null) {
        name = nameList.get(i);
      } else {
        name = dataType.getFieldName(i);
      }

      queryItems.add(getQueryItem(name, dataType.getFieldDataType(i), i));
    }

    return queryItems;
  }

  /**
   * Struct-typed items get a nested attribute list, with each attribute indexed by its position
   * within the struct. The recursion also handles structs inside structs.
   */
  private SQLQueryItem getQueryItem(String name, IDataType dType, int index) {
    SQLQueryItem qItem = new SQLQueryItem(name, dType, index);
    // 104: struct
    if (dType.getCCLTypeCode() == DataTypeCode.CCLDTYPESTRUCT) {
      SQLQueryItemList attributes = new SQLQueryItemList();
      StructType sType = (StructType) dType;

      for (int j = 0; j < sType.getNumberColumns(); j++) {
        attributes.add(getQueryItem(sType.getFieldName(j), sType.getFieldDataType(j), j));
      }

      qItem.setAttributeList(attributes);
    }

    return qItem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    // The node qualifies only while it has no "queryItems" property, which marks it as not yet
    // bound.
    boolean status = node.getPropertyValue("queryItems") == null;

    SQLTableFunction currentTableFnNode = (SQLTableFunction)node;

    // check if current json_table is nested in another json_table
    if (currentTableFnNode.getSubType() == SQLTableFunction.SubType.JSON_TABLE &&
      currentTableFnNode.getParent() instanceof SQLTableFunction &&
      ((SQLTableFunction)currentTableFnNode.getParent()).getSubType() == SQLTableFunction.SubType.JSON_TABLE) {
      status = false;
    }

    if (status) {
      super.traceQueryCondition(status, "Table function has not been bound.", trace);
    } else {
      super.traceQueryCondition(status, "Table function has been bound.", trace);
    }

    return status;
  }

}
