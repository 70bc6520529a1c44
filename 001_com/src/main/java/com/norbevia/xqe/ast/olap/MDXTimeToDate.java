/*
 * A set-operator node for the time-to-date MDX functions YTD, WTD, QTD and MTD. The chosen variant
 * is stored as an integer node property, not a field, and the constructor defaults it to YTD. That
 * property drives two name mappings: lower-case names for the XML trace and upper-case names for
 * MDX text. Questions about hierarchy, level, current member and empty member are answered from
 * the single member child at index 0, after the child categories are validated.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class MDXTimeToDate extends AbstractMDXSetOperator {

	/**
	 * Property key under which the variant code is stored. getSyntaxProperties lists the same key.
	 */
	public static final String PROPERTY_TIMETODATE_FUNCTION = "mdxTimeToFunction";

	/**
	 * Variant codes run from 0 to 3. The setter accepts any int, but both name lookups throw
	 * PLN_PlanFailed for a code outside this range.
	 */
	public static final int YTD_FUNCTION = 0;

	public static final int WTD_FUNCTION = 1;

	public static final int QTD_FUNCTION = 2;

	public static final int MTD_FUNCTION = 3;

	public MDXTimeToDate() {
		// Setting the default here gives the getter an Integer to cast and unbox from construction
		// on.
		setTimeToDateFunctionProperty(YTD_FUNCTION);
	}

	public int getType() {
		return OLAPNodeTypeEnum.MDX_TIMETODATE;
	}

	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_TIMETODATE) {
			return true;
		}
		return super.isOfCategory(category);
	}

	public String getMDXTextName() {
		return getMDXTimeToDateFunctionName();
	}

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		// Produces an apply element holding an empty element named after the variant (for example
		// "ytd"), followed by the member child's own dump.
		trace.beginElement(this.getMDTimeToDateFunctionName(), -1);
		trace.endElement();

		// Display the child
		getChild(0).dumpFormattedXMLQuery(trace);
		trace.endElement();
	}

	public int getMinimumNumberChildren() {
		return 1;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;

		// Only the member argument at index 0 is constrained. Any other index gets an empty
		// category list.
		if (index == 0) {
			categories = new int[1];
			categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER;
		} else {
			categories = new int[0];
		}

		return categories;
	}

	private String getMDTimeToDateFunctionName() {
		String mdFunctionName = null;

		int operatorType = getTimeToDateFunctionProperty();
		switch (operatorType) {
		case YTD_FUNCTION:
			mdFunctionName = "ytd";
			break;

		case WTD_FUNCTION:
			mdFunctionName = "wtd";
			break;

		case QTD_FUNCTION:
			mdFunctionName = "qtd";
			break;

		case MTD_FUNCTION:
			mdFunctionName = "mtd";
			break;

		default:
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		return mdFunctionName;
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("functionName", this.getMDTimeToDateFunctionName());
	}

	public int getTimeToDateFunctionProperty() {
		// The cast expects the Integer stored by setTimeToDateFunctionProperty. Any other object
		// under this key throws ClassCastException.
		return ((Integer) getPropertyValue(PROPERTY_TIMETODATE_FUNCTION))
				.intValue();
	}

	public void setTimeToDateFunctionProperty(int type) {
		// Stores a pooled Integer, so the getter above can cast and unbox it.
		setPropertyValue(PROPERTY_TIMETODATE_FUNCTION, XQEIntegerPool
				.getInteger(type));
	}

	private String getMDXTimeToDateFunctionName() {
		String mdxFunctionName = null;
		int operatorType = getTimeToDateFunctionProperty();
		switch (operatorType) {
		case YTD_FUNCTION:
			mdxFunctionName = "YTD";
			break;
		case WTD_FUNCTION:
			mdxFunctionName = "WTD";
			break;
		case QTD_FUNCTION:
			mdxFunctionName = "QTD";
			break;
		case MTD_FUNCTION:
			mdxFunctionName = "MTD";
			break;
		default:
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}
		return mdxFunctionName;
	}

	public MDXHierInfo getHierarchyInfo() {
		// Validation runs before the cast, so a child of the wrong category fails here rather than
		// with ClassCastException.
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
	}

	/*
	 * The level info is the level info of the member argument.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();

		MDXLevelInfo memberInfo = ((AbstractMDXMember) getChild(0))
				.getLevelInfo(hierarchy);

		IHierarchy memberHierarchy = memberInfo.getHierarchyInfo()
				.getProjectedHierarchy(0);

		if (memberInfo.getNumProjectedLevels(memberHierarchy) == 0) {
			return memberInfo;
		}

		return memberInfo;
	}

	public boolean isAscendantOrDescendantOfCurrentMember() {
		throwOnInvalidChildCategories();
		// Only a direct CurrentMember child counts. A member expression that merely contains
		// CurrentMember further down returns false.
		if (getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the member argument could resolve to an empty member.
	 */
	public boolean couldResolveToEmptyMember() {
		throwOnInvalidChildCategories();
		// Emptiness of the member depends entirely on the member argument.
		if (((AbstractMDXMember) getChild(0))
				.couldResolveToEmptyMember()) {
			return true;
		}
		return false;
	}

	public String[] getSyntaxProperties() {
		return new String[] { PROPERTY_TIMETODATE_FUNCTION };
	}

	@Override
	public boolean couldResolveToEmptySet(boolean ignoreTags,
			boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		// Delegates to the provider-specific check with only ignoreNonEmpty. The member argument
		// and the other flags are not consulted.
		return couldResolveToEmptySetForProvider(ignoreNonEmpty);
	}

}
