/*
 * Builds the AST node for an SQL query element. capture stores the name, dataSource and type
 * attributes as string properties and keeps the sqlText child's text. It lifts every element
 * inside mdProjectedItems into a direct child node built through the factory. Any other attribute
 * or child name throws. The model and query item list are never read from the input; other code
 * supplies them through their setters.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5SqlQuery extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5SqlQuery";

	public static final String V5_NODE_NAME = "sqlQuery";

	public static final String PROP_STRING_MODEL = "model";

	public static final String PROP_STRING_NAME = "name";

	public static final String PROP_STRING_DATASOURCE = "dataSource";

	public static final String PROP_STRING_TYPE = "type";

	private static final String PROP_OBJECT_QUERYITEMS = "queryItems";
	
	public static final String SQLTEXT = "sqlText";

	private static final String MD_PROJECTED_ITEMS = "mdProjectedItems";

	@Override
	public int getType()
	{
		return V5NodeTypeEnum.SQLQUERY;
	}

	@Override
	public String getNodeTypeName( )
	{
		return NODE_TYPE_NAME;
	}

	@Override
	public void capture( PlanningEnvironment env, Element inputNode ) throws V5InvalidAttributeException,
			V5InvalidElementException
	{
		XQENodeFactory factory = env.getNodeFactory( );

		// attributes section
		int size = inputNode.attributeCount( );
		for ( int i = 0 ; i < size ; i++ )
		{
			Attribute att = inputNode.attribute( i );
			String attname = att.getName( );
			// These are the only attributes accepted, and each is stored under its own name, so
			// getName and getSqlType read them back directly.
			if ( attname.equals( PROP_STRING_NAME ) || attname.equals( PROP_STRING_DATASOURCE )
					|| attname.equals( PROP_STRING_TYPE ) )
			{
				this.setStringPropertyValue( attname, att.getValue( ) );
			}
			else
				throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute,
						attname,
						inputNode.getName( ) );
		}

		// children section
		List<Element> children = inputNode.elements( );
		size = children.size( );
		for ( int i = 0 ; i < size ; i++ )
		{
			Element child = children.get( i );
			String childname = child.getName( );

			// The mdProjectedItems wrapper itself produces no node; its elements become children
			// of this node in document order.
			if ( childname.equals( MD_PROJECTED_ITEMS ) )
			{
				List<Element> grandchildren = child.elements( );
				int gsize = grandchildren.size( );
				for ( int j = 0 ; j < gsize ; j++ )
				{
					Element grandchild = grandchildren.get( j );
					String grandchildname = grandchild.getName( );

					// Grandchild names are not checked here; any name the factory returns null for
					// is skipped without error.
					V5QueryNode node = factory.createV5Node( grandchildname );
					if ( node != null )
					{
						this.addChild( node );
						node.capture( env, grandchild );
					}
				}
			}
			else if ( childname.equals( SQLTEXT ) )
			{
				// The statement text is stored under the key "sqlText", which is public as SQLTEXT
				// for other code to read.
				this.setStringPropertyValue( childname, child.getText( ) );

			}
			else
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement,
						childname,
						inputNode.getName( ) );
		}
	}

	public String getName( )
	{
		return (String) this.getPropertyValue( PROP_STRING_NAME );
	}

	public String getModel( )
	{
		return (String) this.getPropertyValue( PROP_STRING_MODEL );
	}

	public String getSqlType( )
	{
		return (String) this.getPropertyValue( PROP_STRING_TYPE );
	}

	/**
	 * capture never sets model, so getModel returns whatever was last passed here.
	 */
	public void setModel( String model )
	{
		this.setPropertyValue( PROP_STRING_MODEL, model );
	}

	/**
	 * The queryItems key is private, so this pair of methods is the only way this class exposes
	 * the item list.
	 */
	public void setQueryItemList( SQLQueryItemList queryItemList )
	{
		this.setPropertyValue( PROP_OBJECT_QUERYITEMS, queryItemList );
	}

	public SQLQueryItemList getQueryItemList( )
	{
		return (SQLQueryItemList) this.getPropertyValue( PROP_OBJECT_QUERYITEMS );
	}

	public IDataSource getDataSource( )
	{
		return (IDataSource) this.getPropertyValue( PROP_STRING_DATASOURCE );
	}
}
