package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * The SQLQueryItemList class represents a list of SQL Query Items 
 */
public class SQLQueryItemList extends ArrayList<SQLQueryItem> implements IXQEPersist
{
	private static final long serialVersionUID = 1L;
	
	private static final String STRING_NAME                     = "name";	

	/**
	 * The context number for this query item list
	 */
	private int contextNo;

	/**
	 * The parent list of items
	 */
	private SQLQueryItemList parent;
	
	/**
	 * Default constructor
	 */
	public SQLQueryItemList() 
	{
	}

	/**
	 * Constructor
	 * 
	 * @param nItems  the number of items 
	 */
	public SQLQueryItemList(int nItems) 
	{
		super(nItems);
	}
	
	/** 
	 * Gets the context number 
	 * 
	 * @return  the context number
	 */
	public int getContextNo() 
	{
		return contextNo;
	}
	
	/** 
	 * Sets the context number 
	 * 
	 * @param theContextNo  the context number
	 */
	public void setContextNo(int theContextNo) 
	{
		contextNo = theContextNo;
	}	
	
	/** 
	 * Gets the parent list 
	 * 
	 * @return  the parent list
	 */
	public SQLQueryItemList getParent() 
	{
		return parent;
	}
	
	/** 
	 * Sets the parent list 
	 * 
	 * @param theParent  the parent list
	 */
	public void setParent(SQLQueryItemList theParent) 
	{
		parent = theParent;
	}
	
	/**
	 * Makes a deep copy
	 * 
	 * @return    the copied object 
	 */
	public SQLQueryItemList copy() 
	{
		// The list is built with the current size as its initial capacity. Each item is copied
		// through SQLQueryItem.copy, which still shares the data types, model references and
		// attribute lists with the originals. The context number and parent are not copied.
		SQLQueryItemList qItemList = new SQLQueryItemList(size());
		
		for (SQLQueryItem qItem: this)
		{
			qItemList.add(qItem.copy());
		}
		
		return qItemList;
	}

	/**
	 * Forms a row type from the list
	 * 
	 * @return    the row type 
	 */
	public IDataType getDataType()
	{
		// The row fields are added in list order, so the field order follows the item order.
		RowType rowType = DataTypeFactory.getRowType();
		
		for (SQLQueryItem qItem: this)
		{
			rowType.addField(qItem.getName(), qItem.getDataType());
		}
		
		return rowType;
	}
	
	/**
	 * Gets the corresponding query item for a query item
	 * 
	 * @param qItem   the query item 
	 * @return    the corresponding query item  
	 */
	public SQLQueryItem getQueryItem(SQLQueryItem qItem)
	{
		// A null table name on the probe matches items from any table. The first item whose name
		// matches is returned, and the search gives null when nothing matches. The probe's name
		// must not be null.
		String tableName = qItem.getTableName();
		
		for (SQLQueryItem queryItem: this)
		{
			if (tableName != null && !tableName.equals(queryItem.getTableName()))
			{
				continue;
			}
			
			if (!qItem.getName().equals(queryItem.getName()))
			{
				continue;
			}
			
			return queryItem;
		}
		
		return null;
	}
	
	/**
	 * Gets the corresponding query item for a fid
	 * 
	 * @param fid   the fid 
	 * @return    the corresponding query item  
	 */
	public SQLQueryItem getQueryItem(SQLFid fid)
	{
		// This is the same matching as the item overload: a null table on the fid matches any
		// table, and the first match wins.
		String tableName = fid.getTableName();
		
		for (SQLQueryItem queryItem: this)
		{
			if (tableName != null && !tableName.equals(queryItem.getTableName()))
			{
				continue;
			}
			
			if (!fid.getName().equals(queryItem.getName()))
			{
				continue;
			}
			
			return queryItem;
		}
		
		return null;
	}
	
	/**
	 * Gets the corresponding parameter query item for a fid
	 * 
	 * @param fid   the fid 
	 * @return    the corresponding parameter query item  
	 */
	public SQLQueryItem getParameterQueryItem(SQLFid fid)
	{
		String tableName = fid.getTableName();
		
		for (SQLQueryItem queryItem: this)
		{
			// Non-parameter items are skipped first, so a same-named plain column is never
			// returned here.
			if (!queryItem.isParameter())
			{
				continue;
			}

			if (tableName != null && !tableName.equals(queryItem.getTableName()))
			{
				continue;
			}
			
			if (!fid.getName().equals(queryItem.getName()))
			{
				continue;
			}
			
			return queryItem;
		}
		
		return null;
	}

	/**
	 * Gets the corresponding query item for a name
	 * 
	 * @param name   the name 
	 * @return    the corresponding query item  
	 */
	public SQLQueryItem getQueryItem(String name)
	{
		// Only the name is compared, with no table check. The name must not be null, and the first
		// match is returned.
		for (SQLQueryItem queryItem: this)
		{			
			if (name.equals(queryItem.getName()))
			{
				return queryItem;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets whether there are any parameters in the list
	 * 
	 * @return    True if there are parameters, false otherwise 
	 */
	public boolean hasParameters()
	{
		for (SQLQueryItem qItem: this)
		{
			if (qItem.isParameter())
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void persist(XQEPersistContext ctx, String optionalName)
	{
		// Children are written only when beginElement returns true. Each item is written without a
		// property name, which is the form restore reads back as child elements.
		if (ctx.beginElement(this,optionalName,-1))
		{
			Iterator<SQLQueryItem> iter = this.iterator();
			while ( iter.hasNext() )
			{
				SQLQueryItem val = iter.next();
				ctx.elementProperty(null,val);
			}
			
			ctx.endElement();
		}
	}
	
	/**
	 * Each child element becomes one item, in document order, and null values are skipped. Items
	 * are appended to whatever the list already holds. The context number and parent are not
	 * restored, because persist never writes them.
	 */
	@Override
	public void restore(XQERestoreContext ctx,Element node)
	{
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		
		for (int index = 0; index < nChildren; index++ )
		{
			Object childValue = ctx.elementValue(childList.get(index));
			
			if (childValue != null )
			{
				add((SQLQueryItem)childValue);
			}
		}
	}
}
