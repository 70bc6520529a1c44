package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This abstract class represents information about a named element.
 * 
 */
public abstract class NamedElement
{
    // the name
    private String name;
    
    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName ()
    {
        // Null until it is set; parsed elements get their name from a required attribute.
        return name;
    }

    /**
     * Sets the name.
     * 
     * @param theName the name
     */
    public void setName (String theName)
    {
        name = theName;
    }

}
