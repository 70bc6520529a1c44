/*
 * Forecast node on ASTMemberAnalyticFunction whose Parameter enum maps declaration positions to
 * separate index numbers; setParameterIndexes stores an int array as a node property.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMemberForecastFunction extends ASTMemberAnalyticFunction {
	public static enum Parameter {
		ValueY(0),
		ValueX(1),
		StartsAt(2),
		History(3),
		ContextTuple(5),
		ModeledSet(6),
		Type(4);
		/**
		 * Returns 7 because Type is declared last; reordering or adding constants changes this
		 * count.
		 */
		static int getParameterNumber() { return Type.ordinal() + 1; }
		private int v5Index;
		/**
		 * Looks up by declaration order: parsedIndex 4 gives ContextTuple, hence 5, and 6 gives
		 * Type, hence 4; values outside 0 to 6 throw ArrayIndexOutOfBoundsException.
		 */
		static int mapToV5Index(int parsedIndex) { return Parameter.values()[parsedIndex].getV5Index(); }
		private Parameter(int fV5Index) { this.v5Index = fV5Index; }
		public int getV5Index() { return this.v5Index; }
	}
	
	public static final String PROP_INTARRAY_PARAMETERINDEXES = "parameterIndexes";
	
	public ASTMemberForecastFunction(int id){
	    super(id);
	}
	public ASTMemberForecastFunction(V5ExpressionParser p, int id) {
	    super(p, id);	
	}
	
	public static Node jjtCreate(int id) {
		return new ASTMemberForecastFunction(id);
	}
	
	
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberForecastFunction(p, id);
	}
	
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	}
	
	public void setParameterIndexes(int[] parameterIndexes)
	{
	this.setPropertyValue(PROP_INTARRAY_PARAMETERINDEXES, parameterIndexes);
	}
}
