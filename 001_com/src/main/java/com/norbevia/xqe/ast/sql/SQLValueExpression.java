package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;

import java.util.Collection;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Extends SQLAbstractFunction to represent an arithmetic operator such as ADD
 * (and the unary NEGATE).
 * <p>
 * Capabilities for these operators are looked up under the prefix
 * "operators.arithmetic." followed by the function name.
 *
 */
public class SQLValueExpression extends SQLAbstractFunction
{
    /**
     * SubType enum for SQLValueExpression nodes 
     */
    public enum SubType
    {
        NEGATE ("Negate", 1), 
        UNARYPLUS ("UnaryPlus", 1), 
        MULTIPLY ("Multiply", 2), 
        DIVIDE ("Divide",2), 
        SAFE_DIVIDE("SafeDivide", 2),
        /**
         * Precedence 1 binds tightest, so negation and multiplication group before addition and
         * concatenation.
         */
        ADD ("Add", 3), 
        SUBTRACT ("Subtract", 3), 
        CONCATENATE ("Concat", 3);
    
        /**
         * CTOR
         * @param theKey The key for this SubType value 
         * @param thePrecedence The precedence of this operator (1 is highest)
         */
        SubType(String theKey, int thePrecedence)
        {
            key = theKey;
            precedence = thePrecedence;
        }
        
        /**
         * @return The key for this SubType enum value.
         */
        String key()
        {
            return key;
        }
    
        /**
         * @return The ordering precedence of this SubType value.
         */
        public int precedence()
        {
            return precedence;
        }
        
        private String key;
        private int precedence;
    }

    /** Persistence property for the subtype enum */
    private static final String PROP_ENUM_SUBTYPE = "subType";
    
    /** Intermediate name for the query execution environment */
    public static final String ENV_IS_SET = "EnvIsSet";
    
    /**
     * Factory method used by the parser
     * @param p
     * @param id
     * @return The new node
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLVALUEEXPRESSION);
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
        return SQLNodeTypeEnum.SQLVALUEEXPRESSION;
    }

    /**
     * @return The SubType for this node
     */
    public SubType getSubType()
    {
        return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
    }
    
    /**
     * Sets the SubType of this node
     * @param type The SubType
     */
    public void setSubType(SubType type)
    {
        setPropertyValue(PROP_ENUM_SUBTYPE, type);
    }
    
    /**
     * @see com.norbevia.xqe.ast.sql.SQLAbstractFunction#getFunctionName()
     */
    @Override
    public String getFunctionName()
    {
        return getSubType().key();
    }
    
    /**
     * @see com.norbevia.xqe.ast.sql.SQLAbstractFunction#
     * getPattern(com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public String getPattern(IDataSourceCapabilities capabilities)
    {
        return super.getOverloadedPattern(capabilities);
    }
    
    /**
     * @see com.norbevia.xqe.ast.sql.SQLExpression#isProjectable()
     */
    @Override
    public boolean isProjectable()
    {
        return true;
    }
    
    /**
     * 
     * @see 
     * com.norbevia.xqe.ast.sql.SQLAbstractFunction#getCapabilityPrefix()
     */
    @Override
    protected String getCapabilityPrefix()
    {
        // For example, ADD yields "operators.arithmetic.Add".
        return CAPABILITY_PREFIX + getFunctionName();
    }
    
    /**
     * Extends the parent's impl to also require NULLIF support for a DIVIDE
     * operation.
     * 
     * @param dataSource
     *            The relational data source being tested
     * @param reasons
     *            Collection of unsupported reason strings to which new strings
     *            will be added when this method returns false.
     * @return True if this object is supported by data source. The dependence
     *         on the dataSource of the result is established only when it
     *         represents a DIVIDE operation.
     */
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons)
    {
        boolean result = super.isSupportedImpl(dataSource, reasons);
        if (result)
        {
            // Only DIVIDE depends on the data source here, needing NULLIF support. All other
            // subtypes accept whatever the parent decided.
            if (getSubType() == SubType.DIVIDE)
            {
                result = SQLNullIf
                        .isFeatureSupported(dataSource.getCapabilities());
                if (!result)
                {
                    addUnsupportedReason(reasons, "NULLIF not available", this);
                }
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    
    /**
     * Returns true if XQE will be able to vectorize this expression
     * Checks that both the operator is supported and the constant is supported
     * @param ul UnsupportedLogger
     */
    @Override
    public boolean isVectorizable(List<String> ul)
    {
        boolean vectorizable = true;
        int exprType = getChild(0).getType();        
        // At this point, we don't support constants in an expression.
        if (getSubType() == SubType.UNARYPLUS)
        {
            vectorizable = false;
            addUnsupportedReasonForVQE(ul, "Unsupported operator " + getSubType().key());
        }
        else if ( ( exprType == SQLNodeTypeEnum.SQLLITERAL )
                && ( (getSubType() == SubType.NEGATE) 
                        || (getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL)) )
        {
            vectorizable = false;
            addUnsupportedReasonForVQE(ul, "Unsupported literal " + getSubType().key() + " literal");
        } 
        else 
        {
            // Check children 
            for ( int i=0; i<getNumberChildren() && vectorizable; i++ ) 
            {
                vectorizable = ((ISQLQueryNode)getChild(i)).isVectorizable(ul);
            }
        }
        return vectorizable;
    }
    
    
    /**
     * Returns the vector expression class to be used in this usage.
     * @return class The class object for the expression.
     */
    public Class<?> getVectorClass()
    {
        String className = null;
        int nChildren = getNumberChildren();
        // A single child means a unary operator, and only a negate class name is built. UNARYPLUS
        // is reported as not vectorizable, so it does not reach here.
        if (nChildren == 1) 
        { 
            // negate
            IValueExpression child = (IValueExpression)getChild(0);
            className = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated." 
                    + String.format("XVectorFunctionNegate%s", 
                    getTypeName(child));
        } 
        else 
        { 
            // all others
            IValueExpression leftChild =
                    (IValueExpression)getChild(0);
            IValueExpression rightChild =
                    (IValueExpression)getChild(1);
            String lTypeName = getTypeName(leftChild);
            String rTypeName = getTypeName(rightChild);
            String template = null;
            // The left literal is tested first, so when both operands are literals the
            // ScalarColumn template is used. For example, an Integer literal Add Double column
            // gives "XVectorIntegerScalarAddDoubleColumn".
            if (leftChild.getType() == SQLNodeTypeEnum.SQLLITERAL)
            {
                template = "XVector%sScalar%s%sColumn";
            }
            else if (rightChild.getType() == SQLNodeTypeEnum.SQLLITERAL)
            {
                template = "XVector%sColumn%s%sScalar";
            }
            else
            {
                template = "XVector%sColumn%s%sColumn";
            }
            className = String.format(template, lTypeName, getFunctionName(), 
                    rTypeName);
            
            // Concatenation classes live in the character package and every other operator in
            // generated. A missing class surfaces as XQERuntimeException, not a checked exception.
            if (getSubType() == SubType.CONCATENATE) 
            {
                className = "com.norbevia.xqe.runtree.relational.vectorization.expressions.character." + className;
            } 
            else 
            {
                className = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated." + className;
            }
        }
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new XQERuntimeException(e);
        }
    }
    
    /** 
     * @param ctx
     * @param value
     * @return True if simple type
     */
    protected boolean isSimpleType(XQEPersistContext ctx,
            Object value) {
        return super.isSimpleType(ctx, value) || (value instanceof SubType);
    }
    
    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value)
    {
        if (value instanceof SubType)
        {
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

    /**
     * Gets the type name of this node
     * @param exprNode The given expression node
     * @return The type name of this node
     */
    @Override
    protected String getTypeName(IValueExpression exprNode)
    {
        IDataType dataType = exprNode.getDataType();
        String typeName;
        // Date operands map to "Date" regardless of what the shared type-name mapping would
        // return.
        if (dataType.isDate())
        {
            typeName = "Date";
        }
        else
        {
            typeName = SQLAbstractFunction.getTypeName(dataType);
        }
        return typeName;
    }

 
    /** 
     * For a divide of two integer operands whose relational data source
     * connection string contains "ibmcognos.decfloat=true", returns the
     * data type with code 12 instead of the inherited type.
     *  
     * @see com.norbevia.xqe.ast.sql.SQLAbstractFunction#getDataType()
     */
    @Override
    public IDataType getDataType()
    {
        IPlanningEnvironment env =
                (IPlanningEnvironment) getPropertyValue("EnvIsSet");
        if ((null != env) && (getSubType() == SubType.DIVIDE))
        {
            IDataType[] operDataTypes = getParameterTypes();
            if (operDataTypes.length == 2 && operDataTypes[0].isInteger()
                    && operDataTypes[1].isInteger())
            {
                IDataSource theDataSource = null;
                Collection<IDataSource> dataSources =
                        SQLBinderUtil.getDataSources(
                                env.getRequestEnvironment(), this);
                // Only the first non-null relational source found is checked, and iteration order
                // decides which one that is.
                for (IDataSource dataSource : dataSources)
                {
                    if ((dataSource != null)
                            && (dataSource.isRelational()))
                    {
                        theDataSource = dataSource;
                        break;
                    }
                }
                if (null != theDataSource)
                {
                    // The match is case-insensitive on the connection string, which must be
                    // non-null here or a NullPointerException follows.
                    if (theDataSource.getDataSourceConnection()
                            .getConnectionString().toLowerCase()
                            .contains("ibmcognos.decfloat=true"))
                    {
                        IDataType result = DataTypeFactory
                                .getDataType((byte) 12, 0, 0);
                        return result;
                    }
                }
            }

        }
        return super.getDataType();
    }

    private static final String CAPABILITY_PREFIX = "operators.arithmetic."; 

}
