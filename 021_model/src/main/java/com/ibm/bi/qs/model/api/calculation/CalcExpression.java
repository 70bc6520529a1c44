package com.ibm.bi.qs.model.api.calculation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * A calculation node whose operator is applied to an ordered list of nested parameters, each
 * either a value, a column or another expression.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
    "op",
    "params"
})
public class CalcExpression extends CalcParameter {

    @JsonProperty("op")
    private CalcOperator operator;
    @JsonProperty("params")
    private List<CalcParameter> parameters = null;

    @JsonProperty("op")
    public CalcOperator getOperator() {
        return operator;
    }

    @JsonProperty("op")
    public void setOperator(CalcOperator operator) {
        this.operator = operator;
    }

    @JsonProperty("params")
    public List<CalcParameter> getParams() {
        return parameters;
    }

    @JsonProperty("params")
    public void setParams(List<CalcParameter> parameters) {
        this.parameters = parameters;
    }
    
	/**
	 * Formats the operator of this expression with the given arguments.
	 * If no fixed-length format matches the number of arguments, the variable-length
	 * operator token is used to join the arguments.
	 * @param args List of objects that are inserted into the placeholders of the operator in the given order.
	 * @return the formatted expression
	 */
	public String formatExpression(Object[] args){
		// A fixed-arity format wins over the variable-length one, so RANKTOP with two arguments
		// uses the dimension form rather than a joined list.
		String formatter = getOperator().getFormat(args.length);
		
		if(formatter == null){
			formatter = getOperator().getFormat(CalcOperator.VARIABLE_LENGTH);
			if(formatter == null){
				// Thrown when the operator has neither a format for this argument count nor a
				// variable-length one, for example RANKTOP with three arguments.
				throw new IllegalArgumentException();
			}
			// The variable-length format is a separator, not a pattern: ADD with "a", "b", "c"
			// yields "a+b+c"; an empty array yields an empty string.
			StringBuilder sb = new StringBuilder();
			for(Object a : args){
				if(sb.length() >0){
					sb.append(formatter);
				}
				sb.append(a);
			}
			return sb.toString();
		}
		// Arguments fill the %s placeholders in order, so for RANKTOP_DIM the measure comes first
		// and the dimension second.
		return String.format(formatter, args);
	}    

}
