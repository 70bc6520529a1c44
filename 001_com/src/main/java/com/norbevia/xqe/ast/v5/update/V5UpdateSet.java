package com.norbevia.xqe.ast.v5.update;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5InvalidPropertyValueException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5 update set node
 * <p>
 *
 * Holds the update subjects and the model path of an update request.
 */

public class V5UpdateSet extends XQEQueryNode {

    public static final String NODE_TYPE_NAME = "V5UpdateSet";
    public static final String V5_NODE_NAME = "updateSet";
    public static final String PROP_STRING_MODEL_PATH = "modelPath";
    private static final String PROP_OBJECT_METADATA_CONNECTION = "metadataConnection";
    public static final String V5_VERSION = "v5Version";
 
    private Parameters parameters = new Parameters();

    /**
     * getType returns the node type constant
     *
     * @return Returns the node type
     * @see IXQEQueryNode#getType
     */
    public int getType()
    {
        // Node type code for update sets; V5UpdateSubject.getType returns 101071, the code capture
        // passes to the node factory.
        return V5NodeTypeEnum.UPDATESET;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * Captures the V5 XML node and any children
     *
     * @param inputNode Input XML node to be captured
     * @throws V5InvalidElementException Thrown if an invalid element is encountered
     */
    public void capture( PlanningEnvironment env, Element inputNode ) throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();

        // read and store all the attributes first
        int size = inputNode.attributeCount();
        // Only the v5Version attribute is accepted; any other attribute aborts capture with an
        // exception naming the attribute and this element.
        for ( int i = 0; i < size; i++ )
        {
            Attribute att = inputNode.attribute( i );
            String attname = att.getName();
            if ( attname.equals( V5_VERSION ) )
            {
              // Stored as an Integer, so getV5Version can map it; an empty value throws
              // V5InvalidPropertyValueException.
              setIntegerPropertyValue( attname, att.getValue() );
            }
            else
            {
              throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName() );
            }
        }
        // read and store all the child nodes at the second step
        List<Element> children = inputNode.elements();
        size = children.size();
        // Children are handled in document order, so update subjects are added, and later
        // executed, in the order they appear in the XML.
        for ( int i = 0; i < size; i++ )
        {
            Element child = children.get( i );
            String childname = child.getName();
            if ( childname.equals( V5UpdateSubject.V5_NODE_NAME ) )
            {
                // 101071 is the code V5UpdateSubject.getType returns, which the cast depends on.
                V5UpdateSubject node = (V5UpdateSubject)factory.createNode( V5NodeTypeEnum.UPDATESUBJECT );
                node.capture( env, child );
                this.addChild( node );
            } else if (childname.equals( PROP_STRING_MODEL_PATH )) {
              // The model path goes both on this node and into the request environment. If several
              // modelPath elements appear, the last one wins in both places.
              String modelPath = child.getText();
              setStringPropertyValue( PROP_STRING_MODEL_PATH, modelPath );
              env.getRequestEnvironment().setModelPath( modelPath );
            }
            else
            {
                // Any child other than updateSubject or modelPath aborts capture.
                throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName() );
            }
        }
    }

    public String getModelPath(){
      return (String)getPropertyValue( PROP_STRING_MODEL_PATH );
    }
    
    /*
     * Returns the connection associated with the node, if there is one, else null.
     */
    public MetadataConnection getMetadataConnection()
    {
        return (MetadataConnection) getPropertyValue( PROP_OBJECT_METADATA_CONNECTION );
    }


    /*
     * Sets the connection.
     */
    public void setMetadataConnection( MetadataConnection mdConnection )
    {
        setPropertyValue( PROP_OBJECT_METADATA_CONNECTION, mdConnection );
    }

    /*
     * Sets the parameters of the request.
     */
    public void setRequestParameters( Parameters aParameters )
    {
        this.parameters = aParameters;
    }

    public Parameters getRequestParameters()
    {
        return parameters;
    }
    
    /**
     * With no update subjects the query is reported as invalid (-1); otherwise the base class
     * decides.
     */
    public int isValidPlannedQuery()
    {
        IXQEQueryNode[] children = getChildren();
        if(0 == children.length)
        {
            // no update subjects, nothing to output
            return -1;
        }
        return super.isValidPlannedQuery();
    }
    
    public V5Version getV5Version()
    {        
      // No v5Version attribute means version ONE. A number V5Version maps to UNKNOWN is reported
      // as an internal error instead of being returned.
      Integer version = getIntegerPropertyValue( V5_VERSION );
      if ( version == null )
      {
        return V5Version.ONE;
      }
      V5Version v5version = V5Version.valueOf( version.intValue() );
      if ( v5version == V5Version.UNKNOWN )
      {
        throwInternalError( "Unknown V5 version number: " + version.intValue());
      }
      return v5version;
    }
    
    /**
     * Sets the property value.
     * Throws V5InvalidPropertyValueException if value is null or empty
     *
     * @param name The property name
     * @param value  The input value to be converted to integer object
     */
    public void setIntegerPropertyValue( String name, String value )
                                      throws V5InvalidPropertyValueException
    {
      if ( value == null || value.length() == 0 )
      {
        throw new V5InvalidPropertyValueException( XQEMessageKeys.V5_InvalidPropertyValue, name );
      }
      // Non-numeric text such as "abc" fails in Integer parsing with NumberFormatException, not
      // V5InvalidPropertyValueException.
      setPropertyValue( name, new Integer( value ) );
    }
   
    /**
     * Sets the property value.
     * Throws V5InvalidPropertyValueException if value is null
     *
     * @param name The property name
     * @param value The input value
     */
    public void setStringPropertyValue( String name, String value )
                                     throws V5InvalidPropertyValueException
    {
      // Unlike the integer setter, an empty string is accepted here.
      if ( value == null )
      {
        throw new V5InvalidPropertyValueException( XQEMessageKeys.V5_InvalidPropertyValue, name );
      }
      setPropertyValue( name, value );
    }
    
    public void execute(XDataContext context)
    {
      IXQEQueryNode[] children = getChildren();
      // Subjects run one after another in child order. Each non-null result set is released at
      // once and nothing is returned to the caller.
      for( int i=0; i < children.length; i++)
      {
        ITabularResultSet result = (ITabularResultSet)((XNode)children[i]).execute(context);
        if(null != result)
        {
          result.release();
        }
      }
    }
    
    public boolean isNoDataMode()
    {
      // A missing no-data-mode hint counts as false.
      Boolean isNoDataMode = getBooleanPropertyValue( V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName() );
      return (isNoDataMode != null ? isNoDataMode.equals( Boolean.TRUE ) : false );
    }
}
