/*
 * Rewrites an XML query node into a SQL query node that reads from an XMLTABLE table function.
 * apply first turns the XMLCOLUMN children into the fields of a row type and removes them from the
 * tree. It then replaces the XML text child with the table function, whose arguments are the
 * XQuery text followed by one path literal per column. Finally it swaps the query node for a
 * V5SqlQuery holding one projected item per column name. passesNodeCondition stops it from running
 * again once the first child is a SQL query block.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5MdProjectedItem;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5.query.V5XmlQuery;
import com.norbevia.xqe.ast.v5.query.V5XmlText;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

/**
 * Transform V5 XmlQuery to V5SqlQuery with SQLTableFunction.
 * The XML text child is replaced by an XMLTABLE table function whose
 * arguments are the XQuery text and the path of each field; the query node
 * itself is replaced by a V5SqlQuery with one projected item per field.
 */
public final class BindV5XmlQuery extends Transformation
{
    public BindV5XmlQuery()
    {
        super();
        mName = "Bind V5 XML query.";
        mPassNumbers = new int[] { 13 };
		mTypes = new int[] { V5NodeTypeEnum.XMLQUERY };
    }

	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		RowType rowType = DataTypeFactory.getRowType();
		// Columns are taken in document order, so the row type fields, the path arguments and the
		// projected items below all line up by index.
		IXQEQueryNode[] children = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.XMLCOLUMN);
		ArrayList<String> nameList = new ArrayList<String>(children.length);
		for (int i = 0; i < children.length; i++) {
			IXQEQueryNode child = children[i];
			String name = (String)child.getPropertyValue("name");
			String xqeTypeStr = (String)child.getPropertyValue("type");
			IDataType dType = DataTypeFactory.getType(xqeTypeStr);
			rowType.addField(name, dType);
			nameList.add(name);

			// Each column is detached from the tree here, but the children array keeps the
			// references, so the path loop below can still read them.
			child.extract();
		}

		SQLTableFunction tableFunction = (SQLTableFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
    	tableFunction.setSubType(SQLTableFunction.SubType.XMLTABLE);
    	tableFunction.setDataType(rowType);

    	// With the columns extracted, the first child is cast to the XML text node that holds the
    	// XQuery.
    	V5XmlText xmlText = (V5XmlText)node.getChild(0);
    	String xmlTextValue = (String)xmlText.getPropertyValue("xQueryText");
		SQLLiteral xmlQuery = (SQLLiteral)nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		// The literal is typed as CHAR of exactly the text length; for example, a path of "a/b"
		// gives CHAR(3).
		xmlQuery.setDataType(DataTypeFactory.getCharType(xmlTextValue.length()));
		xmlQuery.setValue(xmlTextValue);
		tableFunction.addChild(xmlQuery);

		for (int i = 0; i < nameList.size(); i++) {
			IXQEQueryNode child = children[i];
			String path = (String)child.getPropertyValue("path");
			SQLLiteral xPath = (SQLLiteral)nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
			xPath.setDataType(DataTypeFactory.getCharType(path.length()));
			xPath.setValue(path);
			tableFunction.addChild(xPath);
		}
		// The table function takes the place of the XML text node, so the query node now has it as
		// a child.
		xmlText.exchange(tableFunction);

		V5SqlQuery sqlQuery = (V5SqlQuery)nodeFactory.createNode(V5NodeTypeEnum.SQLQUERY);
		sqlQuery.setPropertyValue("name", ((V5XmlQuery) node).getName());
		for (int i = 0; i < nameList.size(); i++) {
			String name = nameList.get(i);
			V5MdProjectedItem item = (V5MdProjectedItem) nodeFactory.createNode(V5NodeTypeEnum.MDPROJECTEDITEM);
			item.setPropertyValue("name", name);
			sqlQuery.addChild(item);
		}

        // The new SQL query replaces the whole XML query node.
        node.exchange(sqlQuery, true);
	}

	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
        XQETrace trace = environment.getTrace();
        boolean status = false;
    	// The transformation applies only while the first child is not yet a SQL query block.
    	if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLQUERYBLOCK) {
    		status = true;
    		traceQueryCondition(status, "The V5 XML query has not been bound.", trace);
    	}
    	else {
    		traceQueryCondition(status, "The V5 XML query has been bound.", trace);
    	}
    	return status;
	}
}
