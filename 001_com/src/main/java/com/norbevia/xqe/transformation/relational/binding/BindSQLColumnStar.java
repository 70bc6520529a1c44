package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 *  Expands a Star (tablename.*) into SQLFid invocations
 */
public class BindSQLColumnStar extends RQETransformation
{

	/**
	 * Default constructor
	 */
	public BindSQLColumnStar()
	{
		// The transformation runs in pass 3 unless a pass number is given.
		this(3);
	}

	/**
	 * Constructor.
	 * 
	 * @param passNumber
	 *            The pass this transformation applies to.
	 */
	public BindSQLColumnStar(int passNumber)
	{
		mName = "Bind SQLColumnStar.";
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mPassNumbers = new int[]
		{
			passNumber
		};
		mTypes = new int[]
		{
			SQLNodeTypeEnum.SQLCOLUMNSTAR
		};
	}

	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		// Get the parent SELECT which should already have all
		// the column information available
		SQLQueryNode project = (SQLQueryNode)node.getGrandParent();
		
		// Get the table name of the tablename.* the user
		// specified.
		String tableName = (((SQLColumnStar)node).getTableName());
		
		
		// Iterate the current SELECT clause's projection list
		// and find any columns which match the table name of the
		// SQLColumnStar. If our tablename is null then bind
		// every column in current query block
		SQLQueryItemList itemList = project.getQueryItemList();
		boolean tableFound = false;
		for (int i=0; i<itemList.size(); i++)
		{		
			SQLQueryItem item = itemList.get(i);
			String tName = item.getTableName();
			String cName = item.getName();
	
			// If the table name is null
			// or if it matches our SQLColumnStar's table name
			
			if (tableName == null || 
				(tName != null && tName.equals(tableName))) 
			{
				
				// The column wasn't hidden
				if (!item.isHidden()) 
				{
					// Create a new SQLFid to replace the star
					SQLFid fid = SQLBinderUtil.makeFid(environment, false, itemList, i);
					// Set the table name
					fid.setTableName(tName);
					// Set the name
					fid.setName(cName);
					// Get the position of this node relative to it's parent First
                    int pos = node.getParent().getPositionOfChild(node);
                    // We can add this node as a child at the position we just found.
                    node.getParent().addChild(fid, pos);
				}	
				// Tag that the table-name requested by the user exists
				tableFound = true;
			}
		}
		
		// The user specified a table but we couldn't find it.
		if (!tableFound) 
		{	
			// Also reached for an unqualified star over an empty item list, with a null table
			// name.
			throw new BindRelationNotFoundException(tableName);
		}
		
		// Extract the star.  It's now pointless.
		node.extract();
	}
}
