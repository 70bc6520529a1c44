/*
 * Represents a SQL EXTRACT expression node whose extracted part is kept as an ExtractField
 * constant in the node's property map under "field". The field drives everything else here: the
 * function name and capability prefix used to look up the pattern, the result data type, the extra
 * integer parameter passed at evaluation, and whether a vector implementation class exists.
 * setField must be called before any method that reads the field, since those methods dereference
 * it directly.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractDay;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractEpoch;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractHour;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractMinute;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractMonth;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractSecond;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.date.XVectorExtractYear;

import java.util.List;

public class SQLExtract extends SQLAbstractFunction {
    /**
     * Each constant carries its SQL keyword, a numeric code that getParameter passes as the first
     * evaluation parameter, and an optional vectorized implementation class. TIMEZONE_HOUR and
     * TIMEZONE_MINUTE use the two-argument constructor, so their vector class stays null and they
     * are never vectorizable.
     */
    public enum ExtractField {
        YEAR("YEAR", 1, XVectorExtractYear.class), 
        MONTH("MONTH", 2, XVectorExtractMonth.class),
        DAY("DAY", 3, XVectorExtractDay.class), 
        HOUR("HOUR", 4, XVectorExtractHour.class), 
        MINUTE("MINUTE", 5, XVectorExtractMinute.class), 
        SECOND("SECOND", 6, XVectorExtractSecond.class), 
        TIMEZONE_HOUR("TIMEZONE_HOUR", 7), 
        TIMEZONE_MINUTE("TIMEZONE_MINUTE", 8),
        EPOCH("EPOCH", 9, XVectorExtractEpoch.class);

        private String key;
        private int value;
        private Class<?> vClass;

        ExtractField(String theKey, int theValue) {
            this.key = theKey;
            this.value = theValue;
        }
        
        ExtractField(String theKey, int theValue, Class<?> vectorClass) {
            this.key = theKey;
            this.value = theValue;
            this.vClass = vectorClass;
        }

        public String key() {
            return key;
        }

        public int value() {
            return value;
        }
        
        public Class<?> vectorClass() {
            return vClass;
        }
    }
    
    /**
     * Seconds are returned as a decimal with 11 digits in total and 9 after the point, which
     * leaves two integer digits for a value such as 59.123456789.
     */
    private static final int FRACTION_SECOND_PRECISION = 11;
    private static final int FRACTION_SECOND_SCALE = 9;

    public static final String PROP_OBJECT_FIELD = "field";    
    
    private static final String FUNCTION_NAME = "Extract";
    private static final String FUNCTION_NAME_SECONDS = "ExtractSecond";

	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLEXTRACT);
	}

	public SQLExtract() {
	}

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLEXTRACT;
    }
    
    public String getFunctionName() {
    	// Code 6 is SECOND, the only field that gets a separate function name; every other field,
    	// including EPOCH, uses the plain name.
    	return (this.getField().value() == 6) ? FUNCTION_NAME_SECONDS : FUNCTION_NAME ;
    }
    
    public void setField(SQLExtract.ExtractField field) {
        setPropertyValue(PROP_OBJECT_FIELD, field);
    }

    public SQLExtract.ExtractField getField() {
        return (SQLExtract.ExtractField) getPropertyValue(PROP_OBJECT_FIELD);
    }
    
    public boolean isProjectable() {
    	return true;
    }
    
    protected String getCapabilityPrefix() {
    	// The prefix is always built from the plain name, so SECOND yields
    	// "expressions.Extract.SECOND" even though getFunctionName returns the seconds-specific
    	// name; YEAR yields "expressions.Extract.YEAR".
    	return "expressions." + FUNCTION_NAME + "." + getField().key();
    }
    
    public String getPattern(IDataSourceCapabilities capabilities)
    {
    	return super.getOverloadedPattern(capabilities);
    }  
    
    /**
     * Compares two SQLExtract expressions using the base class comparison
     * and the extract field.
     */
    public boolean isSameExpression( IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        if( !super.isSameExpression( node, compareCalcDefiniton) ) {
            return false;
        }
       
        // This is reached only after the base comparison succeeds, and the fields are compared by
        // enum constant, so EXTRACT(YEAR ...) and EXTRACT(MONTH ...) over the same argument are
        // different expressions.
        return (getField().equals(( ( SQLExtract)node).getField()));
    }
 

    public IDataType getDataType() {
        // SECOND maps to the fractional decimal type and EPOCH to long; all remaining fields,
        // including the timezone parts, map to integer.
        int field = getField().value();
        if (field == 6) { // SECONDS
            return DataTypeFactory.getDecimalType(FRACTION_SECOND_PRECISION, FRACTION_SECOND_SCALE);
        } else if (field == 9) { // EPOCH
            return DataTypeFactory.getLongType();
        } else {
            return DataTypeFactory.getIntegerType();
        }
    }

    public IValue getParameter(XDataContext context, int i) {
        // With exactly one child, the field code is injected as parameter 0 and later indices
        // shift down: for MONTH, i=0 returns 2 and i=1 evaluates child 0. With any other child
        // count, i maps straight to child i.
        if (getNumberChildren() == 1) {
            if (i == 0) {
                return DataValueFactory.createIntegerValue(getField().value());
            }
            i--;
        }
        return ((SQLExpression) getChild(i)).execute(context);
    }
    
    /*
     * Only some EXTRACT fields are vectorizable.
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable = getField().vectorClass() != null;
        // The reason is recorded here, but the loop below does not run because its condition is
        // already false, so the children add no reasons of their own.
        if (!vectorizable) {
            this.addUnsupportedReasonForVQE(ul, "Unsupported EXTRACT with field: " + getField().key());
        }
        // The loop stops at the first child that is not vectorizable, so only that child's reasons
        // are added to ul.
        for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
            IXQEQueryNode child = getChild(i);
            vectorizable = ((ISQLQueryNode)child).isVectorizable(ul);
        }
        return vectorizable;
    }
    
    @Override
    public Class<?> getVectorClass() {
        return getField().vectorClass();
    }
}
