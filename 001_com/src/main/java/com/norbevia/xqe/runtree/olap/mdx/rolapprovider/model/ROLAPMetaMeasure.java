package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * A measure represents the definition of a measure that is both in a Regular
 * Cube and a Query Subject. the measure is based on the measures in the
 * dimensional business view. The measure can be based on an expression, which
 * itself can be composed of measures in the business information model
 * representation
 * 
 * 
 */
public class ROLAPMetaMeasure extends ROLAPMetaObject {

	private static final String FORMAT_ATTRIBUTTE_STR = "format";
	private static final String BLANK_FORMAT_STR = "<formatGroup> </formatGroup>";
	// An array of references to all aggregations for this measure
	private ROLAPMetaAggregation[] aggregations = null;
	private String aggregationFunction = null;
	private String queryItem = null;
	private FormatId formatId = null;
	private Boolean isVisible = null;

	/**
	 * Returns the MEASUREFORMAT with fully resolved formats.
	 * 
	 * @return the MEASUREFORMAT.
	 */
	public FormatId getFormatId() {
		return formatId;
	}
	
	/**
	 * Sets the inherited formatId based on the formatIds of the measures which are used in this calculated
	 * measure calculation expression.
	 * 
	 * @param measuresList -
	 *            a list of candidate measures from which inherited formatIds should be taken.
	 * 
	 * @param identifersInCalcExpressionList
	 *            - list of identifiers which we assume are used in the calc expression of this measure. The matchesMeasure()
	 *            method is applied on this string list in order to find out if it or its qualified lookup name matches the
	 *            calc expression identifiers and therefore allow for the formatId inheritance.
	 *  
	 * 
	 */
	public void setInheritedFormatId(final List<IMember> measuresList, final List<String> identifersInCalcExpressionList) {
		
		// An explicit format from the model always wins; inheritance only fills in a missing one,
		// and a second call after a format is set does nothing.
		if (formatId == null) {
			List<FormatId> inheritedFormatIdList = new ArrayList<FormatId>();
			
			for (IMember measure : measuresList) {
				
				if (measure instanceof IROLAPMeasure) {
					
					if (ROLAPMeasure.matchesMeasure((IROLAPMeasure) measure, identifersInCalcExpressionList)) {
						FormatId id = ((IROLAPMeasure) measure).getFormatId();
						
						if (id != null) {
							inheritedFormatIdList.add(id);
						}
					}
				}
			}
			
			// if there is exactly one measure, take its formatId as the inherited formatId
			if (inheritedFormatIdList.size() == 1) {
				formatId = inheritedFormatIdList.get(0);
			// if there are more than one measure, resolve their formatIds to base formatId and set as the inherited formatId
			} else if (inheritedFormatIdList.size() > 0) {
				FormatId inheirtFormatId = FormatService.getInstance().formatResult("Add", inheritedFormatIdList);
				formatId = inheirtFormatId;
			}
		}
	}

	/**
	 * Generates the formatId for this measure. The measure must have
	 * valid format string property.
	 * 
	 * @param formatString
	 *            to generate formatid from.
	 * 
	 * @return the formatId for measure.
	 */
	public static FormatId generateFormatId(String formatString) {

		// If there is no format attribute, then we are done
		//
		if (formatString == null || formatString.trim().length() <= 0) {
			return null;
		}

		// A blank format group is not registered.
		if (BLANK_FORMAT_STR.equals(formatString)) {
			return null;
		}

		// The format string is passed to FormatService without a locale.
		//
		try {
			FormatService formatService = FormatService.getInstance();
			// disable all the when attributes
			formatString = disableWhenFormatting(formatString, "whenMissing=\"[^\"]*\"");
			formatString = disableWhenFormatting(formatString, "whenAnyError=\"[^\"]*\"");
			formatString = disableWhenFormatting(formatString, "whenDivideZero=\"[^\"]*\"");
			// replace &amp; with &
			formatString = formatString.replaceAll("&amp;", "&");
			return (formatService.registerV5Format(
					formatString,
					null));

		} catch (Throwable e) {
			// Any error results in no format id.
		}

		return null;
	}

	/**
	 * Removes every part of the format string that matches the given pattern.
	 * @param formatString the format string.
	 * @param pattern the regular expression of the part to remove.
	 * @return the format string without the matching parts.
	 */
	private static String disableWhenFormatting(String formatString,
			String pattern) {
		Pattern whenMissingPattern = Pattern.compile(pattern);
		// Split drops trailing empty strings, so a match at the very end leaves just the text
		// before it. For example "a whenMissing=\"x\" b" splits into "a " and " b", giving "a b".
		String[] result = whenMissingPattern.split(formatString);
		if (result.length > 1) {
			formatString = result[0];
			for (int index = 1; index < result.length; index++)
				formatString += result[index].trim();
		}
		return formatString;
	}

	/**
	 * Returns the method by which values at all levels are aggregated to the
	 * cube coordinate. Currently supported aggregation types are: sum, count,
	 * count-distinct, minimum, maximum, average, and median.
	 * 
	 * @return The aggregation type.
	 */
	public String getAggregationFunction() {
		// A missing aggregation element or function attribute is cached as an empty string, so the
		// DOM is read only once and null is never returned.
		if (this.aggregationFunction == null) {
			Element aggr = captureElement("aggregation");
			if (aggr != null) {
				this.aggregationFunction = aggr.attributeValue("function");
			}
			if (this.aggregationFunction == null) {
				this.aggregationFunction = "";
			}
		}
		return this.aggregationFunction;
	}

	/**
	 * Returns the captured array of references to all ROLAPMetaAggregation
	 * objects for this measure. All aggregations that exist for this measure
	 * are captured and cached in a ROLAPMetaAggregation array.
	 * 
	 * @return the array of references to all ROLAPMetaAggregation objects for
	 *         this measure.
	 */
	public ROLAPMetaAggregation[] getAggregations() {

		// Cached after the first call; children added later are not picked up.
		if (aggregations == null) {

			ROLAPMetaAggregation aggr = null;
			// first get all child aggregations object
			ArrayList aggrList = new ArrayList();
			List<ROLAPMetaObject> children = getChildren();
			Iterator it = children.iterator();
			Object obj;
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof ROLAPMetaAggregation) {
					aggrList.add((ROLAPMetaAggregation) obj);
				}
			}

			aggregations = (ROLAPMetaAggregation[]) aggrList.toArray(new ROLAPMetaAggregation[0]);

		}

		return aggregations;

	}

	/**
	 * Returns the base aggregation for this measure. Multiple aggregations can
	 * be available for the same measure corresponding to different dimensional
	 * scopings. A base aggregation is one which has no dimensionalities. If
	 * there is no base aggregation, then null is returned.
	 * 
	 * @return the base aggregation
	 */
	public ROLAPMetaAggregation getBaseAggregation() {

		ROLAPMetaAggregation[] aggrs = getAggregations();

		ROLAPMetaAggregation aggr = null;

		// if there are no aggregations, then there is no way of knowing
		// what the base aggregation is.
		//
		if (aggrs.length == 0) {
			return null;
		}

		// If there is only one aggregation, then that is the one
		// we consider to be the base aggregation.
		if (aggrs.length == 1) {
			aggr = aggrs[0];
			return aggr;
		}

		// If there are more than one aggregations, then we will search
		// the aggregation list and look for an aggregation which
		// has no dimensions referenced.
		for (int i = 0; i < aggrs.length; i++) {
			aggr = aggrs[i];
			if (aggr.getDimensions().length == 0) {
				return aggr;
			}
		}

		// If all else fails, then we will return null.
		return null;

	}

	/**
	 * Returns the number of aggregations associated with this aggregate.
	 * 
	 * @return int - the number of aggregations
	 */
	public int getNumAggregations() {

		return getAggregations().length;

	}

	
	/**
	 * Returns <tt>true</tt> if this metaDimension is one of the dimensions in
	 * the aggregation. A caller will first call
	 * <code> getNumAggregations </code> to determine the number of aggregations
	 * for this metaMeasure, then call
	 * <code> isDimensionInAggregation </code> iterating through 0 to the number
	 * of aggregations -1. The user can then see which aggregations contain this
	 * dimension.
	 * 
	 * @param metaDimension
	 *            The dimension being checked in the aggregation.
	 * @param aggIndex
	 *            The index of the aggregation.
	 * 
	 * @return true The dimension is found in the aggregation.
	 */
	public boolean isDimensionInAggregation(
			ROLAPMetaDimension metaDimension,
			int aggIndex) {

		// aggIndex must be from 0 to getNumAggregations() - 1, otherwise the array access throws.
		List<ROLAPMetaDimension> aggDimensions =
				getAggregations()[aggIndex].getDimensionsAsList();

		if (aggDimensions.contains(metaDimension)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the corresponding queryItem.
	 * 
	 * @return the corresponding queryItem
	 */
	public String getQueryItem() {
		if (this.queryItem == null) {

			// This assumes a query item child exists; a measure without one fails here on first
			// call.
			queryItem = ((ROLAPMetaQueryItem) getFirstChildByType(ROLAPMetaQueryItem.class))
					.getRefObject();

		}

		return queryItem;
	}

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		collectNames();
		collectDescriptions();
		collectComplete();
		// The lazy getters are called here so that their values are cached before the DOM node is
		// cleared.
		getAggregationFunction();
		collectFormatId();
		this.isVisible();
		this.clearDOMNode();
	}

	/**
	 * Collect the formatId string from the model.
	 */
	private void collectFormatId() {
		this.formatId =  ROLAPMetaMeasure.generateFormatId(
				captureAttribute(FORMAT_ATTRIBUTTE_STR));
	}

	/**
	 * Overridden in ROLAPMetaCalculatedMeasure to return true.
	 * 
	 * @return True if this is a calculated measure
	 */
	public boolean isCalculated() {
		return false;
	}

	/**
	 * Returns whether the item is visible or not
	 * 
	 * @return true if item is visible
	 */
	public boolean isVisible() {
		if (this.isVisible == null) {
			String visibleAttribute = this.captureAttribute("visible");
			if (visibleAttribute == null) {
				// A missing visible attribute means visible; any value other than "true", in any
				// case, means hidden.
				this.isVisible = true;
			} else {
				this.isVisible = "true".equalsIgnoreCase(visibleAttribute);
			}
		}
		return this.isVisible;
	}

}
