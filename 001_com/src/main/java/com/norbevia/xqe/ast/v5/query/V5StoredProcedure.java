/*
 * Builds the AST node for a stored procedure element from its child elements alone; attributes are
 * not examined. The text of dataSourceRef, canonicalName and type children is stored as a string
 * property keyed by the element's own name. Every element inside procParameters becomes a direct
 * child node built through the factory, in document order. Any other child name throws.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

public class V5StoredProcedure extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5StoredProcedure";

	public static final String V5_NODE_NAME = "storedProcedure";

	private static final String DATASOURCEREF = "dataSourceRef";

	private static final String CANONICALNAME = "canonicalName";

	private static final String TYPE = "type";

	private static final String PROCPARAMETERS = "procParameters";

	@Override
	public int getType()
	{
		return V5NodeTypeEnum.STOREDPROCEDURE;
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
		// The factory is needed only for the parameter elements.
		XQENodeFactory factory = env.getNodeFactory( );

		// children section
		List<Element> children = inputNode.elements( );
		int size = children.size( );
		for ( int i = 0 ; i < size ; i++ )
		{
			Element child = children.get( i );
			String childname = child.getName( );

			// The three simple children share one rule: the element's text is stored under the
			// element's name.
			if ( childname.equals( DATASOURCEREF ) )
			{
				String name = child.getText( );
				this.setStringPropertyValue( childname, name );
			}
			else if ( childname.equals( CANONICALNAME ) )
			{
				String name = child.getText( );
				this.setStringPropertyValue( childname, name );
			}
			else if ( childname.equals( TYPE ) )
			{
				String name = child.getText( );
				this.setStringPropertyValue( childname, name );

			}
			else if ( childname.equals( PROCPARAMETERS ) )
			{
				// The procParameters wrapper itself produces no node; each element inside it is
				// created, attached and then captured.
				List<Element> gChildren = child.elements( );
				int size2 = gChildren.size( );
				for ( int j = 0 ; j < size2 ; j++ )
				{
					Element gchild = gChildren.get( j );
					String gchildname = gchild.getName( );

					V5QueryNode node = factory.createV5Node( gchildname );
					// A null from the factory skips that parameter without error, so unrecognised
					// parameter names are dropped rather than rejected.
					if ( node != null )
					{
						this.addChild( node );
						node.capture( env, gchild );
					}
				}
			}
			else
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement,
						childname,
						inputNode.getName( ) );
		}
	}

}
