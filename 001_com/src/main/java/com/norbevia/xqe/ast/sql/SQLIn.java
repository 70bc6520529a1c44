package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

public class SQLIn extends SQLAbstractFunction {

	private static final String FUNCTION_NAME = "In";
	public static final String EXPRESSIONS_IN_IN_PREDICATE = "supports.expressionsInINPredicate";
    public static final String MAX_IN_LIST_LENGTH = "limits.maxLengthInClause";

    public static Node jjtCreate(SQLParser p, int id)
    {
        // The type code must match the value returned by getType.
        return create(p, id, SQLNodeTypeEnum.SQLIN);
    }

   @Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
	public int getType()
    {
        return SQLNodeTypeEnum.SQLIN;
    }

    @Override
    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    @Override
	protected String getKey()
    {
        // The capability key is the function name under the predicates prefix, for example
        // "predicates.In".
        return "predicates."
            + getFunctionName();
    }

    @Override
    protected String getCapabilityPrefix() {
        return getKey();
    }

    @Override
    public String getPattern(IDataSourceCapabilities capabilities) {
        return super.getOverloadedPattern(capabilities);
    }

    /**
     * Validate this expression.
     * @param dataSource The data source in which to check the current expression.
     * @param ul The list receiving the reasons why the expression is unsupported
     *
     * @return false if this expression is invalid errors are returned as XQEReasons
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
    {
        boolean result = super.isSupportedImpl(dataSource, ul);
             
        if (result) {
            // Further checks apply only when the right operand is a value-list node; any other
            // right operand keeps the result of the superclass check.
            if (getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST) {
                IDataSourceCapabilities capabilities = dataSource.getCapabilities();
                // When the source cannot evaluate expressions in an IN list, every entry in the
                // list has to be one of the two accepted node types.
                if (!capabilities.isSupported(EXPRESSIONS_IN_IN_PREDICATE)) {
                    // check to see that the value list only contains literals
                    result = hasOnlyLiterals(getChild(1));
                    if (!result) {
                        addUnsupportedReason(ul, "Unsupported expressions in IN predicate", this);
                    }                             
                }
                if (result) {
                    result = isInValueListSupported(dataSource, this);
                    if (!result) {
                        addUnsupportedReason(ul, "Unsupported value list", this);                      
                    }
                }
             }
        }
    
        return result;
    }

    /**
     * Returns whether or not the children of the value list contain literals.
     * @param node The value list node to scan for literals
     * @return true if the children of the value list contain only literals.
     */
    private boolean hasOnlyLiterals(IXQEQueryNode node) {
     
           boolean status = true;
           
           // The loop stops at the first entry that is not an accepted type; an empty list counts
           // as all literals.
           for (int i = 0; i < node.getNumberChildren() && status; i++) {
        	   IXQEQueryNode child = node.getChild(i);
                  if (child.getType() != SQLNodeTypeEnum.SQLLITERAL 
                       && child.getType() != SQLNodeTypeEnum.SQLPARAMETER)
                     status = false;
           }
           return status;

    }
    
    /**
     * Used to dynamically determine whether or not each value in the value list has
     * a pattern available.  If it has a pattern then it is supported in the IN clause values.
     * @param dataSource The data source in which this function is validated.
     * @param node The IN clause node
     * @return true if all of the expressions in the value list are supported.
     */
    public boolean isInValueListSupported(IDataSource dataSource, IXQEQueryNode node) {
          Boolean status = true;
          IDataSourceCapabilities capabilities = dataSource.getCapabilities();
          
          IXQEQueryNode valueList = node.getChild(1);
          int nParameters = valueList.getNumberChildren();
          // Slot 0 keeps the tested expression's type, while slot 1 is replaced for each list
          // entry, so a pattern is looked up for every pair of tested type and entry type.
          IDataType[] pTypes = new IDataType[2];
          
          // get the data type of the first parameter; the sql statement:
          // select a in (1,2) from table, the first parameter is 'a'
          pTypes[0] = ((IValueExpression)node.getChild(0)).getDataType();
          
          // iterate through each value in the value list
          for(int i = 0; i < nParameters && status == true; i++)
          {
              // get the pattern used for a single value in the list, built from the parameter 
              // template, the appropriate parameter type and formatting element
              
              pTypes[1] = ((IValueExpression)valueList.getChild(i)).getDataType();
              String pattern = generatePattern(capabilities, pTypes);
              // A missing or empty pattern for any single entry rejects the whole list.
              if (pattern == null || pattern.length() == 0) {
                  status = false;
              }
          }
        return status;    
    }

    @Override
    public boolean isExecutable(boolean localProcessing)
    {
        // Local execution is allowed only for a value-list right operand, and only when the tested
        // expression and every entry can run locally.
        boolean result = ((SQLExpression)getChild(0)).isExecutable(localProcessing) // test the first expression 
            && (getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST); // allow value list only

        if (result) {
            // test child node one by one
            for(IXQEQueryNode child : getChild(1).getChildren()) {
                result = ((SQLExpression)child).isExecutable(localProcessing);
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getParameterCount()
    {
        // Parameter 0 is the tested expression, followed by one parameter per list entry; for
        // example, a in (1,2) has 3 parameters.
        return 1
            + ((SQLValueList)getChild(1)).getNumberChildren();
    }
    
    
    @Override
    public IValue getParameter(XDataContext context, int index)
    {
        SQLValueList vList = (SQLValueList)getChild(1);
        SQLExpression child;
        if (index > 0) {
            // Parameter indexes after 0 are shifted down by one into the value list.
            child = (SQLExpression)vList.getChild(index - 1);
        }
        else {
            child = (SQLExpression)getChild(0);
        }
        return child.execute(context);
    }

    /**
     * Set the join predicate type flags for this value function.
     *
     * @param bitMask The bitmask containing all the join conditions
     * @see BitMask
     */
    @Override
    protected void analyzeJoinCondition(BitMask bitMask)
    {
        bitMask.set(13);
    }

    @Override
    public boolean isVectorizable(List<String> ul)
    {
    	// The right operand must be a value list or the second accepted node type; anything else
    	// is rejected in the final branch below.
    	boolean vectorizable = ((ISQLQueryNode)getChild(0)).isVectorizable(ul) && (getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST || getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY);

    	if(vectorizable && getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST){
    		for(IXQEQueryNode valueExpr : getChild(1).getChildren()){
    			// Inside a value list, every entry must be of the single accepted type and must
    			// itself be vectorizable.
    			if(valueExpr.getType() != SQLNodeTypeEnum.SQLLITERAL || !((SQLQueryNode)valueExpr).isVectorizable(ul)){
    				addUnsupportedReasonForVQE(ul, "Unsupported IN predicate value: " + valueExpr.getNodeTypeName());
    	    		vectorizable = false;
    	    		break;
    			}
    		}
    	}
    	else if(vectorizable && getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY){
    		for(IXQEQueryNode valueExpr : getChild(1).getChildren()){
    			if(!((ISQLQueryNode)valueExpr).isVectorizable(ul)){
    				addUnsupportedReasonForVQE(ul, "Unsupported IN predicate subquery value");
    	    		vectorizable = false;
    	    		break;
    			}
    		}
    	}
    	else{
    		addUnsupportedReasonForVQE(ul, "IN predicate contains unsupported children of type: " + getChild(1).getNodeTypeName());
    		vectorizable = false;
    	}

        return vectorizable;
    }

    @Override
	public Class<?> getVectorClass() {
		IDataType dataType = ((IValueExpression)getChild(0)).getDataType();
		
        IXQEQueryNode parent = getParent();
        // Nodes of this type are skipped so the context is decided by the first enclosing node of
        // another type.
        while (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
        	parent = parent.getParent();
        }
		
		boolean isFilter = parent.getType() == SQLNodeTypeEnum.SQLFILTER;
		
		String template;
		if(isFilter){
			template = "XVectorFilterInList%s";
		}
		else{
			template = "XVectorInList%s";
		}
		
		// The class name is built from the tested expression's type, and the Filter variant is
		// chosen when used in a filter context. A missing class yields null rather than an error.
		String className = "com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional." + String.format(template, getTypeName(dataType));
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

    @Override
    public boolean isProjectable() {
    	return getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLWHEN, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
    		&& getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLSUMMARYFILTER, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
    		&& getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
    		&& getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLJOIN, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
    		&& getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLHAVING, SQLNodeTypeEnum.SQLQUERYBLOCK) == null;
    }

	@Override
	public boolean isBooleanExpression() {
		return true;
	}
}
