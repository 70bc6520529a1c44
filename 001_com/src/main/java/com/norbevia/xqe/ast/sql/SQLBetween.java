/*
 * Models the BETWEEN predicate, whose child 0 is the tested value and children 1 and 2 are the
 * bounds. Its capability key "predicates.Between" also serves as the prefix for function-pattern
 * lookup. Vectorization requires comparable types across all three children and vectorizable
 * children. The vector class name is built from the first child's type, an enclosing NOT and a
 * filter context, then loaded by reflection.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

public class SQLBetween extends SQLAbstractBooleanFunction {
    private static final String FUNCTION_NAME = "Between";

    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLBETWEEN);
    }

    public SQLBetween() {
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLBETWEEN;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    protected String getKey() {
        return "predicates." + getFunctionName();
    }
    
    @Override
    protected String getCapabilityPrefix() {
    	// The prefix is the key rather than the bare name, so generatePattern looks up
    	// "predicates.Between" plus the empty suffix.
    	return getKey();
    }

    @Override
    public String getPattern(IDataSourceCapabilities capabilities) {
        // The pattern is chosen using the parameter types of all three children; a null or empty
        // capability pattern yields null.
        return super.getOverloadedPattern(capabilities);
    }

    @Override
    protected void analyzeJoinCondition(BitMask bitMask) {
        // Sets bit 11 instead of bit 23, which SQLAbstractFunction sets by default.
        bitMask.set(11);
    }

    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable;
        // Assumes exactly three children: value, lower bound, upper bound.
        IDataType dType = ((ISQLQueryNode) getChild(0)).getDataType();

        vectorizable = DataTypeComparator 
                .isComparableTo(dType, ((ISQLQueryNode) getChild(1)).getDataType()) 
                && DataTypeComparator
                        .isComparableTo(dType, ((ISQLQueryNode) getChild(2)).getDataType());
        if (!vectorizable) {
        	addUnsupportedReasonForVQE(ul,"BETWEEN predicate contains imcomparable data type");
        }
        
        // Skipped entirely when the types are incomparable, and it stops at the first
        // non-vectorizable child, so later children add no reasons to ul.
        for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
            vectorizable = vectorizable && ((ISQLQueryNode) getChild(i)).isVectorizable(ul);
        }
        return vectorizable;

    }

    @Override    
    public Class<?> getVectorClass() {
        String className = this.getVectorClassName();
            
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing generated class surfaces as a runtime exception rather than a checked one.
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Note the name of this method should be static getVectorClassName. But java does not allow
     * static and override at the same time.
     * 
     * @return String - the class name of vector expression for this class
     */
    public String getVectorClassName() {
        IValueExpression child = (IValueExpression)getChild(0);
        String typeName = this.getTypeName(child);
        boolean negated = false;
         String template = "XVector";
        // The parent is dereferenced without a null check, so the node must be attached to a tree.
        IXQEQueryNode parent = getParent();
         
         // Only a SQLLogical parent of subtype NOT makes the predicate negated.
         if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
        	 if(((SQLLogical)parent).getSubType() == SQLLogical.SubType.NOT){
        		 negated = true; 
             }
         }
         if (ASTUtil.isInFilterContext(this)) {
             template += "Filter";
         }
         if (negated) {
             template += "%sColumnNotBetween";
         } else {
             template += "%sColumnBetween";
         }
         template = COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_GENERATED + template;
         // With type name T, inside a filter context and under NOT, this yields the generated
         // package plus "XVectorFilterTColumnNotBetween".
         return String.format(template, typeName);
    }
}
