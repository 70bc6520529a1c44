/*
 * Models a measure whose business name, units and aggregation function are read lazily from the
 * DOM and cached; captureContents forces all three before the DOM node is cleared.
 * getAliasedSQLExpression renders each SQL expression child by substituting its children's SQL
 * into the {$$n} placeholders of its template. It recurses through measure references and wraps
 * the result in the aggregation function unless an enclosing expression already aggregates.
 * getSQLTableExpressions collects the quoted tables touched by the first SQL expression, following
 * measure and attribute references. Aggregation children are cached in an array that
 * getBaseAggregation and setDimensionsOfDefaultAggregate use to pick and trim the default
 * aggregate.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import com.norbevia.cubics.providers.cubingservices.CSDimension;
import com.norbevia.cubics.providers.cubingservices.util.StringReplacer;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * A measure.
 */
public class CSMetaMeasure extends CSMetaObject {

	private String sqlExpression = null;
	/**
	 * Cached by getSQLTableExpressions.
	 */
	private String[] tableExpressions = null;
    /**
     * Aggregation children in child order, cached by getAggregations.
     */
    CSMetaAggregation [] aggregations = null;
    /**
     * Holds the function attribute of the aggregation element, or an empty string when there is
     * none; aggregationFnIsNull marks that case so the empty string is not taken as a function.
     */
    private String aggregationFunction = null;
    private boolean aggregationFnIsNull = false;
    private String units = null;
    /**
     * The captured flags let a missing attribute stay null without being read again.
     */
    private boolean unitsCaptured = false;
	private String businessName = null;
	private boolean businessNameCaptured = false;
	
	/** Retrieves the business name of the measure from its businessName attribute.
	 * @return String The business name of the measure
	 */
	public String getBusinessName() {
		if (businessName == null && !businessNameCaptured) {
			businessName = captureAttribute("businessName");
			businessNameCaptured = true;
		}
		return businessName;
	}

	@Override
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getBusinessName();
		getUnits();
		getAggregationFunction();
		clearDOMNode();
	}

	/**
	 * @return the units of the measure
	 */
	public String getUnits() {
		if (this.units == null && !this.unitsCaptured) {
			this.units = captureAttribute("units");			
			this.unitsCaptured = true;
		}
		return this.units;
	}

	
	/**
	 * True only if every child of expr is a column; an expression with no children also gives
	 * true.
	 */
	public boolean getUsesColumnsOnly(CSMetaSqlExpression expr) {
		int childCount=expr.getChildCount();
		boolean usesColumnsOnly = true;
			
		for (int i=0;i<childCount;i++) {
			Object child=expr.getChild(i);
			if (child instanceof CSMetaColumn != true) {
				usesColumnsOnly = false;
			}
		}
		return usesColumnsOnly;
	}
	
	/**
	 * For a measure with aggregation SUM and one SQL expression child whose template is
	 * {$$1}*{$$2} over two columns, the result is SUM(col1*col2), with each column rendered
	 * through tabAliasMap. Several SQL expression children are joined with commas inside the one
	 * function call.
	 */
	public String getAliasedSQLExpression(boolean parentHasAggr, CSMetaObject parent, 
			HashMap<String,String> tabAliasMap) {
		boolean currentAggr=parentHasAggr;
		String aggr=getAggregationFunction();
		// getAggregationFunction returns an empty string when there is no function, so it is
		// turned back into null here to avoid wrapping in an empty function name.
		if (aggregationFnIsNull) {
			aggr = null;
		}
		
		// Once any level aggregates, currentAggr stays true for all nested parts, so referenced
		// measures are not wrapped again.
		if (!parentHasAggr && aggr != null) {
			currentAggr = true;
		}

		int operandCount=0;
		String aliasedSqlExpr="";
		
		Iterator it=children.iterator();
		while (it.hasNext()) {
			Object child=it.next();
			if (child instanceof CSMetaSqlExpression) {
				CSMetaSqlExpression expr = (CSMetaSqlExpression)child;
				String part=getAliasedSqlPart(expr,currentAggr,tabAliasMap);
				if (operandCount>0) {
					aliasedSqlExpr = aliasedSqlExpr + ",";
				}
				aliasedSqlExpr += part;
				operandCount++;
			}
		}
		// Only the outermost aggregating measure wraps. A SUM measure referenced inside another
		// SUM measure contributes its bare expression.
		if (!parentHasAggr && aggr != null) {
			String fn=aggr;
			if (fn != null) {
				aliasedSqlExpr = fn + "(" + aliasedSqlExpr + ")";
			}
		}

		return aliasedSqlExpr;
	}

	private String getAliasedSqlPart(CSMetaSqlExpression expr, boolean parentHasAggr, 
			HashMap<String,String> tabAliasMap) {	
		
		// Child i fills placeholder {$$i+1}; a child whose placeholder is absent from the template
		// is left out.
		String sqlExpressionPart=expr.getTemplate();
		ISQLExpression childExpr = null;
		int childCount = expr.getChildCount();
		
		for (int i=0;i<childCount;i++) {
			Object child=expr.getChild(i);
			String childExprString=null;
			// Measure references and non-column expressions are inserted in parentheses so they
			// keep their grouping inside the template. Columns are inserted bare and get the SQL
			// expression, not the measure's parent, as their context.
			if (child instanceof CSMetaMeasureRef) {
				childExprString = "(" + ((CSMetaMeasureRef)child).getAliasedSQLExpression(parentHasAggr,getParent(),tabAliasMap) + ")";
			} else {
				childExpr=(ISQLExpression)child;
				if (childExpr instanceof CSMetaColumn) {
					childExprString = childExpr.getAliasedSQLExpression(expr, tabAliasMap);
				} else {
					childExprString = "(" + childExpr.getAliasedSQLExpression(getParent(),tabAliasMap) + ")";				
				}
			}
			sqlExpressionPart = StringReplacer.substitute(sqlExpressionPart,"{$$" + (i+1) + "}",childExprString);
		}
		return sqlExpressionPart;
	}


	/**
	 * Only the first aggregation element is read.
	 */
	public String getAggregationFunction() {
		if (aggregationFunction == null && !aggregationFnIsNull) {
			Element aggr = captureElement("aggregation");
			if (aggr != null) {
				aggregationFunction = aggr.attributeValue("function");
			}
			if (aggregationFunction == null) {
				aggregationFnIsNull = true;
				aggregationFunction = "";
			}
		}
		return aggregationFunction;
	}

	public String[] getSQLTableExpressions() {
		// Scans only the first SQL expression child. The result is cached, keeps order and
		// duplicates, and is empty when there is no such child.
		if (tableExpressions == null) {
			CSMetaSqlExpression expr=(CSMetaSqlExpression)getFirstChildByType(CSMetaSqlExpression.class);

			ArrayList tableExpressionList = new ArrayList();
			
			if (expr != null) {
				int childCount=expr.getChildCount();
				for (int i=0;i<childCount;i++) {
					CSMetaObject child=expr.getChild(i);

					if (child instanceof CSMetaColumn) {
						// A column in schema S and table T becomes "S"."T".
						String tableExpression=
						"\"" + ((CSMetaColumn)child).getTableSchema() + "\"." +
						"\"" + ((CSMetaColumn)child).getTableName() + "\"";
						tableExpressionList.add(tableExpression);
					} else if (child instanceof CSMetaMeasureRef) {
						// References are resolved against this measure's parent, and their own
						// table expressions are appended.
						CSMetaMeasure measure=((CSMetaMeasureRef)child).getMeasure(getParent());
						String[] expressions=measure.getSQLTableExpressions();
						if (expressions != null) {
							for (int k=0;k<expressions.length;k++) {
								tableExpressionList.add(expressions[k]);
							}
						}
					} else if (child instanceof CSMetaAttributeRef) {
						CSMetaAttribute innerAttrib=((CSMetaAttributeRef)child).getAttribute(getParent());
						String[] expressions=innerAttrib.getSQLTableExpressions();
						if (expressions != null) {
							for (int k=0;k<expressions.length;k++) {
								tableExpressionList.add(expressions[k]);
							}
						}
					}
				}
			}
			tableExpressions= (String[])tableExpressionList.toArray(new String[0]);
		}
		return tableExpressions;
	}

	/** Get the base aggregation: the only aggregation if there is just one,
	 *  otherwise the default aggregate (the one without dimensions), or null.
	 */
	public CSMetaAggregation getBaseAggregation() {
		CSMetaAggregation[] aggrs = getAggregations();

		if (aggrs.length == 0) {
			return null;
		}
		
		if (aggrs.length == 1) {
			return aggrs[0];
		}

		// Check for the default aggregate, which has no dimensions
		for (int i=0;i<aggrs.length;i++) {
			// With several aggregations, the first one without dimensions is taken as the default.
			if (aggrs[i].getDimensions().length == 0) {
				return aggrs[i];
			}
		}

		return null;
	}
	

	public CSMetaAggregation[] getAggregations() {
		if (aggregations == null) {
			CSMetaAggregation aggr=null;
			ArrayList aggrList = new ArrayList();
			Iterator it = children.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof CSMetaAggregation) {
					aggrList.add((CSMetaAggregation)obj);
				}
			}
			aggregations = (CSMetaAggregation[])aggrList.toArray(new CSMetaAggregation[0]);
		}
		return aggregations;
	}

	/**
	 * This method searches for the dimension in the given aggregation
	 * of this measure
	 * 
	 * @param metaDimension
	 * @param aggIndex index of the aggregation to search
	 * @return True if the dimension is in the aggregation list else false
	 */
    public boolean isDimensionInAggregation(CSMetaDimension metaDimension, int aggIndex) {
		// aggIndex must be between 0 and getNumAggregations() - 1; membership is tested with the
		// list's contains.
		ArrayList<CSMetaDimension> aggDimensions = (this.getAggregations()[aggIndex]).getDimensionsAsList();
		if(aggDimensions.contains(metaDimension))
			return true;

		return false;
	}
	
    /**
     * Get the number of aggregations for this measure
     * 
     * @return the number of aggregations
     */
	public int getNumAggregations() {
		return this.getAggregations().length;
	}
	
	/**
	 * This method removes the dimensions that are a part of other
	 * aggregations in the default aggregates. This gives true
	 * default dimensions for the default aggregates
	 * 
	 * @param cubeDimensions
	 */
	public void setDimensionsOfDefaultAggregate(Dimension[] cubeDimensions){

		// For aggregations {}, {Time} and {Store}, and cube dimensions Time, Store, Product and
		// the measures dimension, the default aggregate ends up with just Product.
		ArrayList<CSMetaDimension> resultDim = new ArrayList<CSMetaDimension>();
		HashSet<CSMetaDimension> otherDimensions = new HashSet<CSMetaDimension>(); //to hold dims' of other aggregations of this measure

		CSMetaAggregation defaultAggregate = null;

		this.getAggregations(); // This populates the data members of this CSMetaMeasure object, if not already done

		for (int i = 0; i < this.aggregations.length; i++) {
			CSMetaDimension[] dimensionsOfAnAggregate = this.aggregations[i].getDimensions();
			// If several aggregations have no dimensions, the last one becomes defaultAggregate.
			if(dimensionsOfAnAggregate.length == 0) { // Found 'default' aggregate 
				defaultAggregate = this.aggregations[i];
			} else {
				for (int j = 0; j < dimensionsOfAnAggregate.length; j++)
					otherDimensions.add(dimensionsOfAnAggregate[j]);
			}
		}

		if(defaultAggregate != null){ // default aggregate exists
			for (int i = 0; i < cubeDimensions.length; i++) {
				// Each cube dimension is cast to CSDimension; null entries and the measures
				// dimension are skipped.
				CSDimension csDimensionObj = (CSDimension)cubeDimensions[i];
				if(csDimensionObj == null || csDimensionObj.isMeasuresDimension())
					continue;

				CSMetaDimension csmetadimObj = csDimensionObj.getCSMetaDimesnion();
				if(csmetadimObj != null && !otherDimensions.contains(csmetadimObj))
					resultDim.add(csmetadimObj);
			}
			// Without a dimensionless aggregation, nothing is changed.
			defaultAggregate.setDimensions(resultDim);
		}
	}
}
