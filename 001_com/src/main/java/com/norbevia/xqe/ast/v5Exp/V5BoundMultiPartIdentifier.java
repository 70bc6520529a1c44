package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

public abstract class V5BoundMultiPartIdentifier extends V5SimpleNode {
    
    public static final String NODE_TYPE_NAME = "V5BoundMultiPartIdentifier";
    /****** PROPERTIES ******/
    /** Property key string identifier */
    public static final String PROP_STRING_IDENTIFIER = "identifier";
    /** Property key string[] nameParts -  identifier parsed into its name parts*/
    public static final String PROP_STRINGARRAY_NAMEPARTS = "nameParts";
    
    /**
     * Set the identifier
     * 
     * @param identifier
     *            Identifier
     */
    public void setIdentifier(String identifier)
    {
        setPropertyValue(PROP_STRING_IDENTIFIER, identifier);
    }

    /**
     * Get the identifier
     */
    public String getIdentifier()
    {
        return (String) getPropertyValue(PROP_STRING_IDENTIFIER);
    }
    
    public boolean isOfCategory(int category)
    {
        if(category==V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER)
                return true;
        return super.isOfCategory(category);
    }

    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER;
    }

    /**
     * @return name of the node type
     */
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    /**
    * @return Returns the entire name equivalent as an array of String (name parts)
    */
   public String[] getNameParts()
   {
       String[] parts = (String[]) getPropertyValue(PROP_STRINGARRAY_NAMEPARTS);
       // Parts set through setNameParts are used as they are, and parts derived here are not
       // cached. A null identifier throws a NullPointerException.
       if (parts == null)
       {
           try
           {
               // Identifiers not starting with "[" are split on dots, so "a.b.c" gives three
               // parts. Bracketed unique names are parsed instead, so dots inside brackets are not
               // split.
               if (!getIdentifier().startsWith("["))
               {
                   parts = getIdentifier().split("\\.");
               }
               else
               {
                   parts = UniqueNameParser.parse(getIdentifier());
               }
           }
           catch (UniqueNameParserException e)
           {
               throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, getIdentifier());
           }
       }
       return parts;
   } 

   
   /**
    * Sets the name parts, which then take precedence over the parts
    * derived from the identifier in getNameParts.
    * 
    * @param parts
    *           the name parts to use
    */
   public void setNameParts(String[] parts)
   {
       setPropertyValue(PROP_STRINGARRAY_NAMEPARTS, parts);
   }
   
    public String getColumnName()
    {
        String[] nameParts = this.getNameParts();
        // The column name is the last name part; for "a.b.c" that is "c".
        String columnName = nameParts[nameParts.length - 1];
        return columnName;
    }

    /**
     * @param node
     * @return true of the nodes are same.
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) 
    {
        boolean status = false;
        // Nodes match only when their type codes are equal and both identifiers are non-null and
        // equal. A null identifier on either side gives false.
        if ((getType() == node.getType()) && (getIdentifier() != null) && (((V5BoundMultiPartIdentifier)node).getIdentifier() != null))
        {
            if (getIdentifier().equals(((V5BoundMultiPartIdentifier)node).getIdentifier()))
                return true;
            else
                return false;
        }
        else
            return status;     
    }
}
