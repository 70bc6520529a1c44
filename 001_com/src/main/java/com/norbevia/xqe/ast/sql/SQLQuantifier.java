/*
 * Models a SOME, ANY or ALL quantifier placed under a comparison, with the choice stored as the
 * subType property. Its data type is its operand's type; for a row type, the type of the row's
 * first field is used instead. Data-source support is looked up under a capability key built from
 * the subtype. Vectorization is allowed only for a subquery operand combined with certain
 * comparison operators. Persistence writes the subtype as its enum constant name, and restore maps
 * it back by matching that name.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * SQL Node class which represents the Quantifier expression in SQL.
 * It is a child of SQLComparison
 * It has below properties:
 * 	1) SubType: Quantifier expressions like All, Some, Any
 * 
 * Syntax:
 * 	quantifier::=
 * 		( <comparison operator> SOME
 * 		| <comparison operator> ANY
 * 		| <comparison operator> ALL
 * 		)
 * 
 */
public class SQLQuantifier extends SQLExpression 
{
	public static Node jjtCreate(SQLParser p, int jjtid)
	{ 
		return SQLExpression.create( p, jjtid,SQLNodeTypeEnum.SQLQUANTIFIER);
	}
	
	// Top-level accept method.
	@Override
	public void accept (SQLQueryNodeVisitor v, IDataSourceCapabilities dsc)
	{ 
		v.visit(this, dsc);
	}
	/**
	 * Enumeration to represent a list of Quantifier Operators
	 *   SOME,
     *   ANY,
     *   ALL
     */
	public enum SubType
    {
        /**
         * These key strings build the capability key, so ALL gives predicates.All.
         */
        ALL("All"),
        SOME("Some"),
        ANY("Any");
        
        private SubType(String theKey)
        {
            key = theKey;
        }
        
        public String key(){return key;}
        
        private String key;
    }
	
	@Override
	public int getType()
	{
		return SQLNodeTypeEnum.SQLQUANTIFIER;
	}
	
	public static final String PROP_ENUM_SUBTYPE = "subType";

	public SubType getSubType()
	{
		// Returns null if the property was never set; getKey and isVectorizable use the result
		// without a null check.
		return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
	}
	
	public void setSubType(SubType subType)
	{
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
	}

	 
     @Override
	public IDataType getDataType()
    {
		// A subquery operand can yield a row type, so for a row the type of its first field is
		// used.
		IDataType type =((IValueExpression)getChild(0)).getDataType();
		if( type != null && type.getCCLTypeCode() == DataTypeCode.CCLDTYPEROW)
	    {
			type = ((RowType)type).getFieldDataType(0);
	    }
		return type;
    }
	
	@Override
    protected String getKey() 
	{
		
		// SOME gives predicates.Some, which is the capability key whose pattern isSupportedImpl
		// reads.
		return "predicates." + 
	                            getSubType().key() ;
    }

	@Override
	protected boolean isSupportedImpl(IDataSource ds, List<String> ul)
	{
		boolean result = super.isSupportedImpl(ds, ul);
		if( result == true)
		{
			IDataSourceCapabilities dataSourceCaps = ds.getCapabilities();
			String pattern = getPattern(dataSourceCaps);

			// A missing pattern, or the text false in any letter case, marks the quantifier as
			// unsupported.
			if( pattern == null || pattern.compareToIgnoreCase("false") ==0 )
			{
				result = false;
				addUnsupportedReason(ul, "Unsupported "+getKey(), this);
			}
		}
		
		return result;
	}

	@Override
	public boolean isVectorizable(List<String> ul)
	{
		// Stays false with no reason recorded when the operand is not a subquery.
		boolean vectorizable = false;
		//check that the quantifier is feding a subquery
		IXQEQueryNode child = getChild(0);
		if (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY)
		{
			// The parent is assumed to be a comparison; any other parent fails the cast.
			SQLComparison predicate = (SQLComparison)getParent();
			SubType subType = getSubType();
			// Since && binds tighter than ||, the accepted forms are = ALL, <> SOME and <> ANY;
			// for example, = ANY is rejected.
			vectorizable = (subType == SubType.ALL && 
					predicate.getSubType() == SQLComparison.SubType.EQUAL ||
					subType != SubType.ALL &&
					predicate.getSubType() == SQLComparison.SubType.NOTEQUAL);
			if (!vectorizable)
			{
				addUnsupportedReasonForVQE(ul, "Unsupported quantifier: "+ predicate.getSubType().key() + " "+  subType.key());				
			}
		}
		return vectorizable;
	}

	@Override
	public String[] getSyntaxProperties()
	{
		// subType is the only property that affects syntax.
		String[] syntaxProperties = new String[1];
		syntaxProperties[0] = PROP_ENUM_SUBTYPE;
		return syntaxProperties;
	}

	@Override
	protected boolean isSimpleType(XQEPersistContext ctx, Object value)
	{
		// Lets a SubType value be written as an attribute rather than as a nested element.
		return super.isSimpleType(ctx, value) || value instanceof SubType;
	}

	@Override
	protected void persistAttributeProperty(XQEPersistContext ctx, String key,
			Object value)
	{
		if (value instanceof SubType)
		{
			// The constant name is written (ALL, not All), with the sub: prefix that restore
			// relies on.
			ctx.property(key, ((SubType)value).name(), "sub:");
		}
		else
		{
			super.persistAttributeProperty(ctx, key, value);
		}
	}

	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	{
		final Namespace ns = att.getNamespace();
		// Attributes in the subtype namespace are matched by constant name; a value that matches
		// none leaves the property unset.
		if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType"))
		{
			for (SubType val : SubType.values())
			{
				if (val.name().equals(att.getValue()))
				{
					setPropertyValue(att.getName(), val);
					break;
				}
			}
		}
		else
		{
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
}
