package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * AST node used to represent the XQE function USER, and a number of 
 * VQE functions that return session information.
 */
public class SQLUser extends SQLExpression
{
    /**
     * SubType enum for SQLUser nodes
     *
     */
    public enum SubType
    {
        USER ("User", "USER"), 
        CURRENT_USER("Current_User", "CURRENT_USER"),
        SESSION_USER("Session_User", "SESSION_USER"),
        SYSTEM_USER("System_User", "SYSTEM_USER");

        private String key;
        private String userName;
        
        /**
         * CTOR
         * @param theKey The key
         * @param theUserName The user function name
         */
        private SubType(String theKey, String theUserName)
        {
            key = theKey;
            userName = theUserName;
        }
        
        /**
         * @return The key
         */
        String key()
        {
            return key;
        }
        
        /**
         * @return The UserName corresponding to this value
         */
        public String userName()
        {
            return userName;
        }
    }

    private static final String PROP_ENUM_SUBTYPE = "subType";
    
    /**
     * Factory method used by the parser
     * @param p
     * @param id
     * @return The new node
     */
    public static Node jjtCreate(SQLParser p, int id) {
        // The id passed here must match getType(); both use 301069.
        return create(p, id, SQLNodeTypeEnum.SQLUSER);
    }

    /**
     * @see 
     * com.norbevia.xqe.ast.sql.SQLExpression#accept(com.norbevia.xqe.ast.sql.util
     * .SQLQueryNodeVisitor, com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }
    
    /**
     * @see com.norbevia.xqe.ast.sql.SQLExpression#getType()
     */
    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLUSER;
    }

    /**
     * @see com.norbevia.xqe.ast.sql.SQLExpression#getDataType()
     */
    @Override
    public IDataType getDataType()
    {
        // Every session function yields the variant type, whatever the subtype.
        return DataTypeFactory.getVariantType();
    }

    /**
     * Returns the SubType of this node
     * @return The SubType of this node
     */
    public SubType getUserType()
    {
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }
 
    /**
     * @return The user function name of this node's SubType
     */
    public String getName()
    {
        // If no SubType was ever set or restored, subType is null and this throws
        // NullPointerException.
        SubType subType = getUserType();
        return subType.userName();
    }
    
    /**
     * Sets the SubType of this node
     * @param type The SubType
     */
    public void setUserType(SubType type)
    {
        setPropertyValue(PROP_ENUM_SUBTYPE, type);
    }
    
    /** 
     * @param ctx
     * @param value
     * @return true if simple type
     */
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) 
    {
        // Marks SubType values as simple so they are persisted as attributes through
        // persistAttributeProperty, not as nested content.
        return super.isSimpleType(ctx, value) || (value instanceof SubType);
    }
    
    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value)
    {
        if (value instanceof SubType)
        {
            // Persists the constant name, not the key or the user function name, so
            // restoreAttributeProperty can match it against SubType.name(). Renaming a constant
            // breaks restoring previously persisted nodes.
            ctx.property(key, ((SubType) value).name(), "sub:");
        }
        else
        {
            super.persistAttributeProperty(ctx, key, value);
        }
    }
    
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att,
            Element inputNode) {
    	Namespace ns = att.getNamespace(); 
    	// Only attributes in the SubType namespace are read as enum values. If no constant matches
    	// the attribute value, the property is silently left unset and getUserType returns null.
    	if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
    		SubType[] values = SubType.values();
        	for (SubType val : values) {
        		if (val.name().equals(att.getValue())) {
        			setPropertyValue(att.getName(), val);                    
                    return;
        		}
        	}
    	} else {
    		super.restoreAttributeProperty(ctx, att, inputNode);
    	}     
    }
}
