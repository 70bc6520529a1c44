package com.ibm.bi.qs.model.api.calculation;

/**
 * A parameter of a calculation: a column (CalcDataParameter), a value (CalcValueParameter) or a
 * nested expression (CalcExpression); the CalcParameterDeserializer tells which from its keys.
 */
public class CalcParameter {
}
