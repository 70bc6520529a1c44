package com.ibm.norbevia.tm1;

/**
 * The AttributeDefinition interface is a simple container for the attribute name and type. In conjunction with the
 * createAlternateHierarchy method, the AttributeDefinition array defines the ordered list of attributes that have associated
 * data for atomic elements.
 * 
 *
 */
public class AttributeDefinition
{
    private String        m_strName;
    private AttributeType m_eAttributeType;


    /**
     * A plain value holder; null is not checked.
     */
    public AttributeDefinition(String strName, AttributeType eAttributeType)
    {
        m_strName = strName;
        m_eAttributeType = eAttributeType;
    }

    /** 
     * Returns the name of the attribute.
     * 
     * @param void
     * @return The name of the attribute
     */
    public String getName()
    {
        return m_strName;
    }

    /** 
     * Returns the type of the attribute.
     * 
     * @param void
     * @return The Attribute Type enum
     */
    public AttributeType getType()
    {
        return m_eAttributeType;
    }
}
