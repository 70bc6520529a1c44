package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.IERPWhereClauseHandler;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPConstants;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPUtil;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.Iterator;
import java.util.List;

/**
 * Base for turning WHERE-clause nodes into SAP filters. Subclasses collect filters per query
 * subject type.
 */
public abstract class SAPWhereClauseHandler implements IERPWhereClauseHandler,SAPConstants{
	
	private final static String LEFT_PAREN = "(";
	private final static String RIGHT_PAREN = ")";
	private final static int SINGLE_QUOTE_ASCII = 0x27;
	
	protected String tableName;
	protected List<IMetadata> tableMetadata;
	
	public SAPWhereClauseHandler(String tabName, List<IMetadata> metadata){
		// Stored without its description, so the filters carry only the technical name.
		this.tableName = SAPUtil.removeDescription(tabName);// remove description starts here
		this.tableMetadata = metadata;
	}
	
	/**
	 * Handle SQLLogical node
	 * @param logical SQLLogical node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLLogical logical);
	
	/**
	 * Handle SQLLike node
	 * @param like SQLLike node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLLike like);
	
	/**
	 * Handle SQLIsNull node
	 * @param isNull SQLIsNull node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLIsNull isNull);
	
	/**
	 * Handle SQLIn node
	 * @param in SQLIn node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLIn in);
	
	/**
	 * Handle SQLComparison node
	 * @param comparison SQLComparison node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLComparison comparison);
	
	/**
	 * Handle SQLBetween node
	 * @param between SQLBetween node
	 */
	public abstract void handle(com.norbevia.xqe.ast.sql.SQLBetween between);
	
	/**
	 * Handle SQLQueryNode node
	 * @param queryNode SQLQueryNode node
	 */
	public void handle(SQLQueryNode queryNode){
		//Should use the visitor pattern. But for this case, this works fine.
		if(queryNode instanceof SQLLogical)
			handle((SQLLogical)queryNode);
		else if((Object)queryNode instanceof SQLLike)
			handle((SQLLike)(Object)queryNode);
		else if((Object)queryNode instanceof SQLIn)
			handle((SQLIn)(Object)queryNode);
		else if((Object)queryNode instanceof SQLIsNull)
			handle((SQLIsNull)(Object)queryNode);
		else if(queryNode instanceof SQLComparison)
			handle((SQLComparison)queryNode);
		else if(queryNode instanceof SQLBetween)
			handle((SQLBetween)queryNode);
	}
	
	/**
	 * Check if a field is a decimal type
	 * @param tabName table name
	 * @param fieldname field name
	 * @return true if field is a decimal, false otherwise
	 */
	protected boolean isDecimalField(String tabName, String fieldname){
		IDataType datatype = getDataType(tabName, fieldname);
		if (datatype == null)
			return false;
		switch(datatype.getCCLTypeCode()){
        	case DataTypeCode.CCLDTYPEFLOAT: // float
        	case DataTypeCode.CCLDTYPEDOUBLE: // double
        	case DataTypeCode.CCLDTYPEDECIMAL: // decimal
        		return true;
        	default:
        		return false;
		}
	}
	
	/**
	 * Get the technical name of a field
	 * @param tabName table name 
	 * @param columnName  Technical name + description 
	 * @return technical name
	 */
	protected String getTechnicalName(String tabName, String columnName){
		// tabName is ignored. For "Name(TECH)" this returns "TECH", the text between the first "("
		// and the first ")". It returns null if either bracket is missing or the value is null.
		String desc = null;//just to avoid exception, the caller need to make sure columnName has the right format. 
		if(columnName != null){
			int leftParenIndex = columnName.indexOf(LEFT_PAREN);
			int rightParenIndex = columnName.indexOf(RIGHT_PAREN);
			if (leftParenIndex > -1 && rightParenIndex > -1){
			  desc = columnName.substring(leftParenIndex+1,rightParenIndex);
			}
		}
		return desc;
	}
	
	/**
	 * Return column metadata
	 * @param tabName table name
	 * @param columnName  column name
	 */
	protected IMetadata getField(String tabName, String columnName){
		IMetadata col = null;
		if (tableMetadata == null)
			return null;
		
		// The loop does not stop at a match, so with duplicate names the last one wins.
		for(Iterator<IMetadata> iterator=tableMetadata.iterator();iterator.hasNext();){
			IMetadata mObj = iterator.next();
			if (mObj.getName().equals(columnName)){
				col = mObj;
			}
		}
		return col;
	}
	
	/**
	 * Get the dataType of a given IField
	 * @param tabName table name 
	 * @param columnName SAP metadata column 
	 * @return IDataType data type for the given IField
	 */
	protected IDataType getDataType(String tabName, String columnName){
		IMetadata col = null;
		if (tableMetadata == null)
			return null;

		col= getField(tabName, columnName);
		if (col != null){
			IDataType datatype = col.getDataType();
			return datatype;
		}
		return null;
	}
	
	/**
	 * Remove quotes surrounding a string
	 * @param str the input string
	 * @return new string without quotes
	 */
	protected String removeApostrophe(String str){
		String temp = str;
		if (str != null){
			// Only the text between the first two quotes is kept, so "'AB'C" gives "AB". With
			// fewer than two quotes, the input comes back unchanged.
			int idx1 = str.indexOf(SINGLE_QUOTE_ASCII);
			if (idx1 > -1){
				int idx2 = str.indexOf(SINGLE_QUOTE_ASCII,idx1+1);
				if (idx2 > -1)
				  temp = str.substring(idx1+1,idx2); 
				}
		}
		return temp;
	}
	
	/**
	 * Get a string surrounded by single quotes
	 * @param str a sub string in the sql query
	 * @return a quoted string
	 */
	protected String getQuotedString(String str){
		if(str != null){
			int len = str.length();
			if(len > 0){
				// A quote at either end counts as already quoted, so "'AB" is returned as is. An
				// empty string is also returned unquoted.
				if((str.charAt(0) == SINGLE_QUOTE_ASCII) || //quoted already
					(str.charAt(len-1) == SINGLE_QUOTE_ASCII)){
					return str;
				}
				StringBuilder sb = new StringBuilder();
				sb.append('\'');
				sb.append(str);
				sb.append('\'');
				str = sb.toString();
			}
		}
		return str;
	}
	
	/**
	 * Get operator for a SQLComparison node
	 * @param subType SubType of the SQLComparison node
	 * @return Correponding operator
	 */
	protected String getOperator(SQLComparison.SubType subType){
		if (subType == SQLComparison.SubType.LESS)
			return "<";
		else if (subType == SQLComparison.SubType.LESSEQUAL)
			return "<=";
		else if (subType == SQLComparison.SubType.GREATER)
			return ">";
		else if (subType == SQLComparison.SubType.GREATEREQUAL)
			return ">=";
		else if (subType == SQLComparison.SubType.EQUAL)
			return "=";
		else if (subType == SQLComparison.SubType.NOTEQUAL)
			return "<>";
		// Any other comparison subtype yields null, not an exception.
		return null;
	}
	
	/**
	 * Get operator for a SQLLogical node
	 * @param subType SubType of the SQLLogical node
	 * @return Correponding operator
	 */	
	protected String getOperator(SQLLogical.SubType subType){
		// Only AND and OR are supported. Any other logical subtype raises an ERPException.
		if(subType == SQLLogical.SubType.AND)
			return "AND";
		else if (subType == SQLLogical.SubType.OR)
			return "OR";
		else
			throw new ERPException(XQEMessageKeys.ERP_OperatorNotSupported,subType.name(),"");
	}
}
