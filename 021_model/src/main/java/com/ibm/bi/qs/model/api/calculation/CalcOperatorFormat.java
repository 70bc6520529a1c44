/*
 * Pairs each output template with the argument count it accepts; CalcOperator files every format
 * under that count, and CalcExpression.formatExpression picks the one matching its arguments, so
 * RANKTOP_DIM with x and y gives rank(distinct aggregate(x FOR y) desc).
 */
package com.ibm.bi.qs.model.api.calculation;

public enum CalcOperatorFormat {

    /**
     * Registered under VARIABLE_LENGTH, so the symbol joins any number of arguments: ADD with a, b
     * and c has no format for three and falls back to give a+b+c.
     */
    ADD("+", CalcOperator.VARIABLE_LENGTH),
    SUBTRACT("-", CalcOperator.VARIABLE_LENGTH),
    MULTIPLY("*", CalcOperator.VARIABLE_LENGTH),
    DIVIDE("/", CalcOperator.VARIABLE_LENGTH),
	RANKTOP("rank(distinct %s desc)", 1),
	RANKBOTTOM("rank(distinct %s asc)", 1),
	RANKTOP_DIM("rank(distinct aggregate(%s FOR %s) desc)", 2),
	RANKBOTTOM_DIM("rank(distinct aggregate(%s FOR %s) asc)", 2);
    
    private final String format;
    private final int nParams;

    private CalcOperatorFormat(String format, int nParams) {
        this.format = format;
        this.nParams = nParams;
    }

    @Override
    public String toString() {
        return this.format;
    }
    
    public int getParameterCount(){
    	return nParams;
    }

}
