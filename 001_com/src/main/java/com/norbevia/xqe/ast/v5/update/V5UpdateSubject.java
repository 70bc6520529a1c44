package com.norbevia.xqe.ast.v5.update;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidPropertyValueException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5 update subject node
 * <p>
 *
 * Holds the name, type and data source of the subject and its model name.
 */

public class V5UpdateSubject extends XQEQueryNode {

    public static final String NODE_TYPE_NAME = "V5UpdateSubject";
    public static final String V5_NODE_NAME = "updateSubject";
    public static final String PROP_STRING_NAME = "name";
    public static final String PROP_STRING_TYPE = "type";

    /* the data source */
    public  static final String PROP_STRING_DATASOURCE = "dataSource";

    public static final String PROP_STRING_MODEL = "model";
    public static final String PROP_OBJECT_METADATACONNECTION = "metadataConnection";
    private static final String PROP_STRING_MODEL_NAME = "modelName";

    /**
     * getType returns the node type constant
     *
     * @return int node type value
     * @see IXQEQueryNode#getType
     */
    public int getType()
    {
        // Must stay equal to the code V5UpdateSet.capture passes to the node factory when it
        // builds subjects.
        return V5NodeTypeEnum.UPDATESUBJECT;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * Captures the V5 XML node
     *
     * @param inputNode Input XML node to be captured
     * @throws V5InvalidAttributeException Thrown if an invalid attribute is encountered
     */
    public void capture( PlanningEnvironment env, Element inputNode ) throws V5InvalidAttributeException
    {
        // read and store all the attributes
        int size = inputNode.attributeCount();
        for ( int i = 0; i < size; i++ )
        {
            Attribute att = inputNode.attribute( i );
            String attname = att.getName();
            // Only name, dataSource and type may come from XML attributes. Model and metadata
            // connection are set later through their setters, and any other attribute throws.
            if ( attname.equals( PROP_STRING_NAME ) || attname.equals( PROP_STRING_DATASOURCE ) || attname.equals( PROP_STRING_TYPE ) )
            {
                setStringPropertyValue( attname, att.getValue() );
            }
            else
            {
                throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName() );
            }
        }
        // The element's text, not an attribute, becomes the model name. An element with no text
        // stores an empty string.
        setStringPropertyValue( PROP_STRING_MODEL_NAME, inputNode.getText() );
    }

    public String getV5UpdateSubjectName()
    {
      return (String) getPropertyValue( PROP_STRING_NAME );
    }
    
    /**
     * Returns the text captured from the updateSubject element, which is separate from the model
     * set by setModel.
     */
    public String getUpdateSubjectModelName()
    {
      return (String) getPropertyValue( PROP_STRING_MODEL_NAME );
    }

    /* 
     * Returns the model, or null if not set
     */
    public String getModel()
    {
      return (String)getPropertyValue( PROP_STRING_MODEL );
    }

    /* 
     * Setter
     */
    public void setModel( String model )
    {
      setPropertyValue( PROP_STRING_MODEL, model );
    }

    /*
     * Returns the connection associated with the node, if there is one, else null.
     */
    public MetadataConnection getMetadataConnection()
    {
        return (MetadataConnection) getPropertyValue( PROP_OBJECT_METADATACONNECTION );
    }

    /*
     * Sets the connection.
     */
    public void setMetadataConnection( MetadataConnection mdConnection )
    {
        setPropertyValue( PROP_OBJECT_METADATACONNECTION, mdConnection );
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
      // Null is rejected, but an empty string is stored as is.
      if ( value == null )
      {
        throw new V5InvalidPropertyValueException( XQEMessageKeys.V5_InvalidPropertyValue, name );
      }
      setPropertyValue( name, value );
    }

    public void execute() {}
    
}
