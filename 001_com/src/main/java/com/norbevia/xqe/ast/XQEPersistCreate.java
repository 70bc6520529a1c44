/*
 * Rebuilds persisted objects from XML elements during a restore, choosing the class by the
 * element's name. Most names map through a fixed chain of exact, case-sensitive comparisons to a
 * new empty instance. Edge and edge rowset objects are first linked to the dataset or edge the
 * restore context currently holds. Data value names are handed to DataValueFactory. create calls
 * restore on the new object with the same context and element. DataSource elements go through
 * DataSource.getOrAdd instead, and an unknown name yields null.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.bibushandler.datasource.DataSource;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailQuery;
import com.norbevia.xqe.query.parameters.BoundedRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.HierarchicalParmValueItem;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterCapabilities;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.query.parameters.SimpleParameterValueItem;
import com.norbevia.xqe.query.parameters.UnboundedEndRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.UnboundedStartRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.DimensionColumnInfo;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.MeasureColumnInfo;
import com.norbevia.xqe.resultsets.tabular.NumericColumnInfo;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.StringColumnInfo;
import com.norbevia.xqe.rsapi.RSAPICellRowset;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.AddGroupbodyMeasureValue;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CopyContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LinkSuppression;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LockContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.Remove;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameMUN;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameV5;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ResetIsCalculation;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.runtree.relational.decoration.ValueDecorationRule;
import com.norbevia.xqe.runtree.relational.olapengine.WindowDescriptor;
import com.norbevia.xqe.runtree.v5.XV5MasterDetailWindow;
import com.norbevia.xqe.runtree.v5.XV5PositionRow;
import com.norbevia.xqe.runtree.v5.XV5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import org.dom4j.Element;

/**
 * Class to create instances of known objects during the restore process
 */
public class XQEPersistCreate implements IXQEPersistCreate
{

/**
 * Creates an empty object for the given element name, or returns null
 * if the name is not known.
 * @param name
 */
private IXQEPersist createByName(XQERestoreContext ctx, String name)

{
  // Stays null when no name matches, so unknown element names reach create as a null result with
  // no exception.
  IXQEPersist result = null;
  
  /*
   * Add objects as they are required
   */
  if (name.equals("SQLQueryItem"))
  {
    result = new SQLQueryItem();
  }
  else if (name.equals("ColumnInfo"))
  {
    result = new ColumnInfo();
  }
  else if (name.equals("DimensionColumnInfo"))
  {
    result = new DimensionColumnInfo();
  }
  else if (name.equals("MeasureColumnInfo"))
  {
    result = new MeasureColumnInfo();
  }
  else if (name.equals("NumericColumnInfo"))
  {
    result = new NumericColumnInfo();
  }
  else if (name.equals("StringColumnInfo"))
  {
    result = new StringColumnInfo();
  }
  else if (name.equals("RSAPIDataItem"))
  {
    result = new RSAPIDataItem();
  }
  else if (name.equals("RSAPIEdge"))
  {
    // The new edge is linked to whatever dataset the context holds when this element is reached,
    // so the result depends on the context's state at that point in the restore.
    RSAPIDataset ds = ctx.getDataset();
    RSAPIEdge edge = new RSAPIEdge();
    edge.setDataset(ds);
    result = edge;
  }
  else if (name.equals("RSAPICellRowset"))
  {
    result = new RSAPICellRowset();
  }
  else if (name.equals("RSAPIEdgeRowset"))
  {
    // Likewise takes the context's current edge; if the context holds none at this point, the
    // rowset is linked to whatever getEdge returns.
    RSAPIEdge edge = ctx.getEdge();
    RSAPIEdgeRowset edgeRowset = new RSAPIEdgeRowset();
    edgeRowset.setEdge(edge);
    result = edgeRowset;
 
  }
  else if (name.equals("SQLQueryItemList"))
  {
    result = new SQLQueryItemList();
  }
  else if (name.equals("ValueDecorationRule"))
  {
    result = new ValueDecorationRule();
  }
  else if (name.equals("RowsetInfo"))
  {
    result = new RowsetInfo();
  }
  else if (name.equals("ParameterInfo"))
  {
    // This class needs a constructor argument, so an empty string is passed; the object's state is
    // then filled by restore in create.
    result = new ParameterInfo("");
  }
  else if (name.equals("OrderBy"))
  {
    result = new OrderBy();
  }
  else if (name.equals("Join"))
  {
    result = new Join();
  }
  else if (name.equals("Relation"))
  {
    result = new Relation();
  }
  else if (name.equals("StoredProcedureArgument"))
  {
    // Nested classes are matched by their simple name alone, the same form that getSimpleName
    // gives in XQEPersistContext.getPropName.
    result = new XSql.StoredProcedureArgument();
  }
  else if (name.equals("WindowDescriptor"))
  {
    result = new WindowDescriptor();
  }
  else if (name.equals("ParameterCapabilities"))
  {
    result = new ParameterCapabilities();
  }
  else if (name.equals("XV5PositionRowRule"))
  {
    result = new XV5PositionRow.XV5PositionRowRule();
  }
  else if (name.equals("XV5SuppressRowRule"))
  {
    result = new XV5SuppressRowUsingEdgeContext.XV5SuppressRowRule();
  }
  else if (name.equals("XV5MasterDetailWindowSpec"))
  {
    result = new XV5MasterDetailWindow.XV5MasterDetailWindowSpec();
  }
  else
  if (name.equals("RequestParameters"))
  {
    result = new RequestParameters();
  }
  else
  if (name.equals("Parameters"))
  {
    result = new Parameters();
  }
  else
  if (name.equals("Parameter"))
  {
    result = new Parameter();
  }
  else
  if (name.equals("ParameterValues"))
  {
    result = new ParameterValues();
  }
  else
  if (name.equals("BoundedRangeParameterValueItem"))
  {
    result = new BoundedRangeParameterValueItem();
  }
  else
  if (name.equals("HierarchicalParmValueItem"))
  {
    result = new HierarchicalParmValueItem();
  }
  else
  if (name.equals("SimpleParameterValueItem"))
  {
    result = new SimpleParameterValueItem();
  }
  else
  if (name.equals("UnboundedEndRangeParameterValueItem"))
  {
    result = new UnboundedEndRangeParameterValueItem();
  }
  else
  if (name.equals("UnboundedStartRangeParameterValueItem"))
  {
    result = new UnboundedStartRangeParameterValueItem();
  }
  else
  if (name.equals("V5ParameterValueItem"))
  {
    result = new V5ParameterValueItem();
  }
  else if (name.equals("MasterDetailQuery"))
  {
    result = new MasterDetailQuery();
  }
  else if (name.equals("MasterDetailLink"))
  {
    result = new MasterDetailLink();
  }
  else
  if (name.equals("AddGroupbodyMeasureValue"))
  {
    result = new AddGroupbodyMeasureValue();
  }
  else
  if (name.equals("CopyContext"))
  {
    result = new CopyContext();
  }
  else
  if (name.equals("GenerateContext"))
  {
    result = new GenerateContext();
  }
  else
  if (name.equals("InsertCrosstabSpacer"))
  {
    result = new InsertCrosstabSpacer();
  }
  else
  if (name.equals("LinkSuppression"))
  {
    result = new LinkSuppression();
  }
  else
  if (name.equals("LockContextColumn"))
  {
    result = new LockContextColumn();
  }
  else
  if (name.equals("RelocateNestedLevelCalculation"))
  {
    result = new RelocateNestedLevelCalculation();
  }
  else
  if (name.equals("Remove"))
  {
    result = new Remove();
  }
  else
  if (name.equals("RenameMUN"))
  {
    result = new RenameMUN();
  }
  else
  if (name.equals("RenameV5"))
  {
    result = new RenameV5();
  }
  else
  if (name.equals("ResetIsCalculation"))
  {
    result = new ResetIsCalculation();
  }
  else
  if (name.equals("BigDecimalValue") ||
      name.equals("BooleanValue") ||
      name.equals("CharValue") ||
      name.equals("DateValue") ||
      name.equals("DoubleValue") ||
      name.equals("FloatValue") ||
      name.equals("IntegerValue") ||
      name.equals("IntervalDayTimeValue") ||
      name.equals("IntervalYearMonthValue") ||
      name.equals("Long") ||
      name.equals("LongValue") ||
      name.equals("NCharValue") ||
      name.equals("NullValue") ||
      name.equals("NVarcharValue") ||
      name.equals("SmallDecimalValue") ||      
      name.equals("SmallintValue") ||
      name.equals("StringValue") ||      
      name.equals("TimestampValue") ||
      name.equals("TimeValue") ||
      name.equals("VarcharValue"))
  {
    // All data value names, including both "Long" and "LongValue", are built by the factory from
    // the name string; the factory's result is returned as is.
    result = DataValueFactory.createByName(name);
  }
  
  return result;
}


@Override
public IXQEPersist create(XQERestoreContext ctx, Element inputNode)
{
  // The planning environment is fetched for every element, although only the DataSource branch
  // uses it.
  PlanningEnvironment env = ctx.getPlanningEnvironment();
  IXQEPersist result = null;
  
  String name = inputNode.getName();
  // DataSource elements are handed whole to getOrAdd together with the execution environment, and
  // create does not call restore on that result.
  if (name.equals("DataSource"))
  {
    ExecutionEnvironment exec = env.getExecutionEnvironment();
    result = DataSource.getOrAdd(exec, inputNode);
  }
  else 
  {
    result = createByName(ctx, name);
    // restore runs only on an object that was built; a null from createByName is returned to the
    // caller unchanged.
    if (result != null)
    {
      result.restore(ctx, inputNode);
    }
  }
  return result;
}
}
