/*
 * Builds the FROM and join structure of a relational SQL select in planning pass 3. It collects
 * the distinct table names behind the select's SQLColumn descendants and the containers of those
 * columns. For any container with a date hierarchy, it adds that hierarchy's table and its
 * calendar table, plus an equality predicate between them. It then creates a SQLProduct with one
 * range variable per table and joins multiple containers on same-named data items. All predicates
 * are ANDed into a SQLFilter, and the select node is marked with the sqlProductBuilt property so
 * the rule stops firing for it.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.datatype.DateType;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.ISQLQueryNode;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLCast;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLDataType;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRelation;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;

public class BuildSQLProduct extends SQLQueryRule {

	/**
	 * Property key set to Boolean.TRUE on the select node at the end of apply; passesNodeCondition
	 * accepts a node only while this property is null, so the product is built once per select
	 * node.
	 */
	private static final String SQLPRODUCT_BUILT = "sqlProductBuilt";
	
	public BuildSQLProduct() {
		mName = "Build a SQLProduct node.";
	    mPassNumbers = new int[] {3};
	    mTypes = new int[] {QueryNodeTypeEnum.SQLSELECT};
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQETrace tracer = environment.getTrace();

		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		boolean status = false;
		
		if (null == xQueryNode.getPropertyValue(SQLPRODUCT_BUILT)) {
			status = true;
		}
		
        // Trace the node's status.
        if (status) {
            traceNodeCondition(true, "SQLProduct node needs to be constructed.", tracer);
            
        } else {
            traceNodeCondition(false, "SQLProduct node has already been constructed.", tracer);
        }
		
		return status;
	}
	
	@Override
    public void apply(IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		SQLSelect selectNode = (SQLSelect) xQueryNode;
		List<String> tables = new ArrayList<String>();
	    List<IDataContainer> containers = new ArrayList<IDataContainer>();

		// Columns are visited in tree order, so the table list order, and with it the T0, T1, ...
		// aliases, follows the first appearance of each table. A container is recorded only when
		// one of its columns introduces a new table name.
		List<IXQEQueryNode> columns = xQueryNode.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SQLCOLUMN, false);
		for (IXQEQueryNode column : columns) {
			IDataItem dataItem = ((SQLColumn) column).getDataItem();
			String tableName = RelationalDataItems.getTableName(dataItem);
			if (!tables.contains(tableName)) {
				tables.add(tableName);
				if (!containers.contains(dataItem.getContainer())) {
					containers.add(dataItem.getContainer());
				}
			}
		}

	    List<IXQEQueryNode> predicates = new ArrayList<IXQEQueryNode>();
		for (IDataContainer container : containers) {
	        
			INode dateCat = null;
	        
	        // Takes the first node of the container whose concept is named cDate and whose
	        // __isDateHierarchy property is Boolean.TRUE, compared by identity. Containers without
	        // such a node add no date tables or predicates.
	        for (INode n : container.getNodes()) {
	            IConcept concept = n.getConcept();
	            if ("cDate".equals(concept.getName()) && Boolean.TRUE == n.getProperty("__isDateHierarchy")) {
	            	dateCat = n;
	            	break;
	            }
	        }

	        
	        if (null != dateCat) {
	        	IDataItem dataItem = MetadataHelper.getDefaultDataItem(dateCat);
	        	String tableName = RelationalDataItems.getTableName(dataItem);
	        	if (!tables.contains(tableName)) {
	        		tables.add(tableName);
	        	}
		        // The calendar table named by __calendarTable goes into the same table list as
		        // every other table, so it also gets its own range variable in the product.
		        String calTableIdent = (String) dateCat.getProperty("__calendarTable");
		        String calDateColumnIdent = (String) dateCat.getProperty("__calendarDateColumn");
		        assert(null != calTableIdent);
		        assert(null != calDateColumnIdent);
	        	if (!tables.contains(calTableIdent)) {
	        		tables.add(calTableIdent);
	        	}

	        	// The predicate compares the calendar date column with the date category's default
	        	// data item. A temporal item whose base type is not DATE, such as a timestamp, is
	        	// wrapped in a cast to DateType. A non-temporal item aborts planning with
	        	// EXE_WrongResultType.
	        	if (null != dataItem) {
	                IDataType dtype = dataItem.getDataType();
	                boolean needsCasting = false;
	                if (dtype.isTemporal()) {
	                	if (dtype.getBaseType() != BaseDataType.DATE) {
	                		needsCasting = true;
	                	}
		                SQLComparison vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON);
		                vExpr.setSubType(SQLComparison.SubType.EQUAL);
		                
		                // Left side of SQLComparison needs to be a column from the date lookup table
		                SQLColumn lColumn = SQLUtil.createSQLColumn(nodeFactory, calTableIdent, calDateColumnIdent);
		                // Right side of SQLComparison needs to be a column from the dataItem
		                SQLColumn rColumn = SQLUtil.createSQLColumn(nodeFactory, dataItem);

		                // The comparison's children are ordered calendar column first, then the
		                // data item side, either cast or plain.
		                vExpr.addChild(lColumn);

		                if (needsCasting) {
		                	SQLDataType dataType = (SQLDataType)nodeFactory.createNode(QueryNodeTypeEnum.SQLDATATYPE);
		                    dataType.setDataType(new DateType());
		                	SQLCast cast = (SQLCast)nodeFactory.createNode(QueryNodeTypeEnum.SQLCAST);
		                	cast.addChild(rColumn);
		                	cast.addChild(dataType);
			                vExpr.addChild(cast);
		                } else {
			                vExpr.addChild(rColumn);
		                }
		                predicates.add(vExpr);
	                
	                } else {
		                throw new QLSRuntimeException(QLSMessageKeys.EXE_WrongResultType, "temporal", (dtype.toString()) );
	                }
	            }
	        }
		}
		
		// Create the SQLProduct
		ISQLQueryNode productNode = (ISQLQueryNode) nodeFactory.createNode(QueryNodeTypeEnum.SQLPRODUCT);
		// Each table becomes a range variable named T plus its list index, over a relation of that
		// name; for tables [SALES, CALENDAR] this yields T0 over SALES and T1 over CALENDAR.
		for (int i = 0; i < tables.size(); i++) {
			
			SQLRelation relation = (SQLRelation) nodeFactory.createNode(QueryNodeTypeEnum.SQLRELATION);
			relation.setTableName(tables.get(i));
			
			SQLRangeVar rangeVar = (SQLRangeVar) nodeFactory.createNode(QueryNodeTypeEnum.SQLRANGEVAR);
			rangeVar.setName("T" + i);
			rangeVar.addChild(relation);
			
			productNode.addChild(rangeVar);
		}
		
		xQueryNode.addChild(productNode);
		

		// If we have more than one container we have to join them on data items with matching names
		if (containers.size() > 1) {
			for (int i = 0; i < containers.size(); i++) {
				List<IDataItem> list1 = containers.get(i).getDataItems();
				for (int j = i + 1; j < containers.size(); j++) {
					List<IDataItem> list2 = containers.get(j).getDataItems();
					for (IDataItem dataItem : list1) {
						for (IDataItem dataItem2 : list2) {
							if (dataItem.getName().equals(dataItem2.getName())) {
				                SQLColumn lColumn = SQLUtil.createSQLColumn(nodeFactory, dataItem);
				                SQLColumn rColumn = SQLUtil.createSQLColumn(nodeFactory, dataItem2);
				                
				                SQLComparison vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON);
				                vExpr.setSubType(SQLComparison.SubType.EQUAL);
				                vExpr.addChild(lColumn);
				                vExpr.addChild(rColumn);
				                predicates.add(vExpr);
				                break;
							}
						}
					}
				}
			}
		}
		
		// Predicates are folded left into nested AND nodes, so p0, p1, p2 become AND(AND(p0, p1),
		// p2); a single predicate is used as is, and with none no filter is added.
		if (predicates.size() > 0) {
			IXQEQueryNode predicate = null;
			// Creates a predicate based on all the predicates we have collected
			for (int i = 0; i < predicates.size(); i++) {
				if (null == predicate) {
					predicate = predicates.get(i);
				} else {
					SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
					logical.setSubType(SQLLogical.SubType.AND);
					logical.addChild(predicate);
					logical.addChild(predicates.get(i));
					predicate = logical;
				}
			}
			// We then create a SQLFilter node with that predicate and add the filter as child of the xQuery node
			ISQLQueryNode filter = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLFILTER);
			filter.addChild(predicate);
			xQueryNode.addChild(filter);
		}

		// Stores the ordered table list on the select node and sets the marker property that
		// passesNodeCondition checks.
		selectNode.setTables(tables);
		selectNode.setPropertyValue(SQLPRODUCT_BUILT, Boolean.TRUE);
	}
}
