package com.ibm.bi.qs.model.api.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Operator of a calculation, read from and written to JSON as its short token, with one output
 * format per supported argument count.
 */
public enum CalcOperator {

    ADD("+", CalcOperatorFormat.ADD),
    SUBTRACT("-", CalcOperatorFormat.SUBTRACT),
    MULTIPLY("*", CalcOperatorFormat.MULTIPLY),
    DIVIDE("/", CalcOperatorFormat.DIVIDE),
	RANKTOP("ranktop", CalcOperatorFormat.RANKTOP, CalcOperatorFormat.RANKTOP_DIM),
    RANKBOTTOM("rankbottom", CalcOperatorFormat.RANKBOTTOM, CalcOperatorFormat.RANKBOTTOM_DIM);
    
    /**
     * Parameter count under which formats accepting any number of arguments are registered.
     */
    public final static int VARIABLE_LENGTH = -1;
    
    private final String value;
    /**
     * Keyed by parameter count, so two formats with the same count on one operator would leave
     * only the last one listed.
     */
    private Map<Integer, CalcOperatorFormat> formats = new HashMap<Integer, CalcOperatorFormat>();
    /**
     * Reverse lookup from JSON token to constant, filled once after all constants exist.
     */
    private static Map<String, CalcOperator> constants = new HashMap<String, CalcOperator>();

    static {
        for (CalcOperator c: values()) {
            constants.put(c.value, c);
        }
    }

    /**
     * Each format registers under its own parameter count; VARIABLE_LENGTH is -1, which no real
     * argument count can equal.
     */
    private CalcOperator(String value, CalcOperatorFormat ... formats) {
        this.value = value;
        for(CalcOperatorFormat format: formats){
        	this.formats.put(format.getParameterCount(), format);
        }
    }

    @Override
    @JsonValue
    public String toString() {
        return this.value;
    }

    @JsonCreator
    public static CalcOperator fromValue(String value) {
        CalcOperator constant = constants.get(value);
        if (constant == null) {
            // Unknown or null tokens fail deserialization rather than mapping to a default
            // operator.
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }
    
    /**
     * Returns a format String for the given number of parameters.
     * 
     * @param nParams number of parameters, or {@link #VARIABLE_LENGTH}
     * @return a format string to be used with {@link String#format}, or null if none is registered
     */
    public String getFormat(int nParams){
    	CalcOperatorFormat format = formats.get(nParams);
    	if(format == null){
    		return null;
    	}
    	return format.toString();
    }

}
