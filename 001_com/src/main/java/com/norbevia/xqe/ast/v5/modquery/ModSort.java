/*
 * Builds a sort node from a modSort XML element, keeping a sort direction and a null placement as
 * properties and the modBaseSet and modSortBy elements as child nodes. capture must run before the
 * getters are useful: it checks and captures the children, then reads the attributes, then fills
 * in a null position that was not given, based on the final direction. The getters and setters
 * read and write the same property store that capture fills. isContextDependent inspects the
 * captured children and caches its answer in that same store.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 
 * <P>
 * Implements the v5 modSort node
 * 
 */
public class ModSort extends ModSet
{
    /***************************************************************************
     * Constants
     **************************************************************************/
    // node name
    public final static String      NODE_TYPE_NAME   = "ModSort";
    public final static String      V5_NODE_NAME     = "modSort";
    // attribute names
    public final static String      STR_NULL_POSITION = "nullPosition";
    // attribute values
    public final static String      STR_NULL_FIRST = "first";
    public final static String      STR_NULL_LAST = "last";
    /**
     * This key is not itself an accepted XML attribute; capture reads the "ascending" attribute
     * and stores the result under this key.
     */
    public final static String      BOOL_SORT_ASCENDING = "sortAscending";

    /***************************************************************************
     * Inherited methods
     **************************************************************************/

    public int getType()
    {
        return V5NodeTypeEnum.MODSORT;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * get sort order
     * 
     * @return true if sort is ascending
     */
    public boolean isSortAscending()
    {
        return getBooleanPropertyValue( BOOL_SORT_ASCENDING );
    }

    /**
     * set sort order
     * 
     * @param sortAscendingValue
     *            - true if sort is ascending
     */
    public void setSortAscending( boolean sortAscendingValue )
    {
        setPropertyValue( BOOL_SORT_ASCENDING, sortAscendingValue );
    }

    /**
     * set the null position, first or last;
     * capture defaults it based on the ascending property
     */
    public void setNullPosition( String nullPositionValue )
    {
        // The value is stored as given; nothing here checks it against STR_NULL_FIRST or
        // STR_NULL_LAST.
        setPropertyValue( STR_NULL_POSITION, nullPositionValue );
    }

    /**
     * get the null position, first or last
     */
    public String getNullPosition()
    {
        return (String) getPropertyValue( STR_NULL_POSITION );
    }

    public void capture( PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, 
    	V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();
        // process node elements
        List<Element> children = inputNode.elements();
        int size = children.size();
        // Records whether a modBaseSet child was seen. It holds the factory's result, so if the
        // factory yields null for modBaseSet the check after the loop still fails.
        V5QueryNode modBaseSet = null;
        for( int i = 0; i < size; i++ )
        {
            Element child = children.get(i);

            String childname = child.getName();
            // Any element other than modBaseSet or modSortBy aborts capture, even though earlier
            // children have already been added.
            if( ! childname.equals("modBaseSet") && ! childname.equals(ModSortBy.V5_NODE_NAME) )
                throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName() );
            V5QueryNode node = factory.createV5Node(childname);
            if( childname.equals("modBaseSet") )
                modBaseSet = node;
            if( node != null )
            {
                // The node is attached before its own capture runs, so it is already a child of
                // this node while its subtree is read.
                addChild(node);
                node.capture(env,child);
            }
        }
        if( modBaseSet == null )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            		"invalid modSort as it has no child of type modBaseSet" );
        }
        
        // process attributes
        size = inputNode.attributeCount();
        // The direction defaults to ascending before the attributes are read, so an element with
        // no ascending attribute sorts ascending.
        setSortAscending(true);
        for( int i = 0; i < size; i++ )
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if( attname.equals(ModSort.STR_NULL_POSITION) )
            {
                setNullPosition(att.getValue());
            }
            else if( attname.equals( "ascending" ) )
            {
                // Only the exact string "true" gives ascending. "TRUE", "1", "yes" or any other
                // value gives descending.
                setSortAscending(att.getValue().equals(Boolean.TRUE.toString()));
            }
            else
                throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());

        }
        // The default depends on the final direction, so it is applied after the loop. For
        // example, ascending="false" with no nullPosition yields "last". A nullPosition that was
        // given is kept as stored.
        if( getNullPosition()==null )
        {
            if( isSortAscending() )
                setNullPosition(ModSort.STR_NULL_FIRST);
            else
                setNullPosition(ModSort.STR_NULL_LAST);
        }
    }
    
    /**
     * @return true when modSort has modTuple in modSortBy
     */
    @Override
    public boolean isContextDependent()
    {
        // The result is cached under the key "contextDepedent" on the first call, so children
        // added after that call do not change it.
        Boolean b = (Boolean) getPropertyValue( "contextDepedent" );
        if( b==null )
        {
            b = false;
            // modSortBy children
            IXQEQueryNode[] sortBy = getChildrenOfType( V5NodeTypeEnum.MODSORTBY );
            // The node is context dependent only when there is exactly one modSortBy child and it
            // holds at least one modTuple child. No modSortBy child, or two of them, gives false.
            if( sortBy!=null && sortBy.length==1 )
            {
                // modTuple children
                IXQEQueryNode[] tuple = sortBy[0].getChildrenOfType( V5NodeTypeEnum.MODTUPLE );
                if( tuple!=null && tuple.length > 0 )
                {
                    b = true;
                }
            }
            setPropertyValue( "contextDepedent", b );
        }
        return b;
    }
}
