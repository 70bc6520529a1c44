package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfoCache;
import com.norbevia.xqe.ast.olap.util.OLAPMDXUtils;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents the MDX component: MEMBER
 * 
 * <pre>
 * <b>Grammar:</b> <br>
 * MEMBER this = Expressions
 */
public class MDXCalculatedMemberDefinition extends AbstractMDXNode {

	/** Property holding the formating string */
	public static final String STR_FORMAT_STRING = "FORMAT_STRING";

	/** Property to note if a solve order is absolute or not **/
	public static final String BOOL_ABSOLUTE_SOLVE_ORDER =
		"isAbsoluteSolveOrder";

	/** Property holding the solve order */
	public static final String PROP_CUSTOM_SOLVE_ORDER = "solveOrder";

	/**
	 * Property holding the custom unique name, which is localized and
	 * human-readable, e.g. CalculatedMember1
	 */
	public static final String PROP_CUSTOM_UNIQUE_NAME = "member";

	/** Property holding the captions convert from V5 calc */
	public static final String PROP_CUSTOM_V5_CAPTION = "v5Caption";

	/** Property holding the names convert from V5 calc */
	public static final String PROP_CUSTOM_V5_NAME = "v5Name";

	/**
	 * Property holding the parsed node id of the node in the AST this element
	 * was created from
	 */
	public static final String PROP_CUSTOM_V5_PARSED_NODEID = "v5ParsedNodeId";

	 /** Property to mark all calc member that are translated from V5 Level calc **/
    public static final String PROP_BOOLEAN_NESTED_LEVEL_CALC = "nestedLevelCalc";

	/** Property holding the custom unique name prefix */
	public static final String PROP_CUSTOM_PREFIX = "prefix";

	/** Property noting the associated hierarchy */
	protected static final String PROP_HIERARCHY = "hierarchy";

	/** Property noting the associated calc mem is a planner hierarchy **/
	protected static final String PROP_PLANNER_HIERARCHY =
		"isPlannerHierarchy";

	/**
	 * This is to separate if the calc mem is generated for a user defined
	 * hierarchy
	 */
	protected static final String PROP_USER_HIERARCHY = "isUserHierarchy";

	/* Property marking tags */
	public static final String PROP_BOOLEAN_IS_TAG = "isTag";

	/* Property marking fillter tags */
	public static final String PROP_BOOLEAN_IS_FILLER_TAG = "isFillerTag";

	/*
	 * Property marking whether we add comma in between of solve order and other properties
	 * true by default
	 */
	public static final String PROP_BOOLEAN_USE_COMMA_IN_SOLVE_ORDER =
		"useCommaInSolveOrder";

	/* Property marking filler tags */
	private static final String PROPERTY_FILLER_TAG_CONTEXT =
		"fillerTagContext";

	/**
	 * This property defines if adjustments have to be made when planning with a
	 * vertical calculation that uses this horizontal calculation because of the
	 * execution context of this calculation.
	 */
	private static final String PROPERTY_ADJUST_CONTEXT = "adjustByContext";

	/** Property holding bidirectional object reference graph */
	public static final String PROP_CALC_MEMBER_REFS = "calcMemberRefs";

	/** Property for this level */
	public static final String PROP_LEVEL = "level";

	/** Property indicate that this slicer calc is intersecting with several project calc **/
	public static final String PROP_INTERSECTS_WITH_SEVERAL_CALCS =
			"IntersectsWithSeveralCalcs";

	/** Property indicate that this calc member backs a group body of a non-detail group spec **/
	public static final String PROP_IS_NONDETAIL_GROUPBODY =
        "isNonDetailGroupBody";

	/**
	 * Constructor
	 */
	public MDXCalculatedMemberDefinition()
	{
		super();

		// init solve order
		setPropertyValue(PROP_CUSTOM_SOLVE_ORDER, XQEIntegerPool
				.getInteger(0));

		// use comma in solve order by default
		setPropertyValue(PROP_BOOLEAN_USE_COMMA_IN_SOLVE_ORDER, Boolean.TRUE);

		// Each definition gets its own reference list; copyContentTo never shares it.
		setPropertyValue(PROP_CALC_MEMBER_REFS, new ArrayList<MDXCalculatedMemberReference>());
	}

	public int getType()
	{
		return OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION;
	}

	public boolean isOfCategory(int category)
	{

		if (category == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}

	/***
	 * Generates the uniquename for a calculated member definition
	 * 
	 * Will produce a unique name of the form [dimension].[prefix][i] where i is
	 * a number.
	 * 
	 * this functon requires the following fields to be set in the calc member
	 * definition: prefix hierarchy
	 */
	public void generateUniqueName()
	{

		MDXQuery mdQuery = (MDXQuery) this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		IHierarchy hierarchy = getHierarchy();

		// A name cannot be built without the enclosing query, a hierarchy and a prefix, so
		// planning fails here.
		if (mdQuery == null || hierarchy == null || this.getPrefix() == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		String uniqueName =
				mdQuery.createCalculatedMemberUniqueName(hierarchy,
						this.getPrefix());

		this.setCustomUniqueName(uniqueName);

	}

	/**
	 * Returns the custom unique name
	 */
	public String getUniqueName()
	{
		return getCustomUniqueName();
	}

	/**
	 * Convenience method to get the external name of this calculated member
	 */
	public String getExternalName()
	{
		return (String) getPropertyValue("externalName");
	}

	/**
	 * Convenience method to set the prefix
	 * 
	 * @param prefix
	 */
	public void setPrefix(String prefix)
	{
		this.setPropertyValue(PROP_CUSTOM_PREFIX, prefix);
	}

	/**
	 * Convenience method to get the prefix
	 */
	public String getPrefix()
	{
		return (String) getPropertyValue(PROP_CUSTOM_PREFIX);
	}


	public void writeFormattedText(StringBuilder buffer)
	{
		//get MEMBER Tag
		buffer.append("MEMBER");

		//get space between MEMBER and defined name
		buffer.append(" ");

		//get unique name of the Calculated Member
		String externalName = getExternalName();

		if (externalName != null)
		{
			buffer.append(externalName);
		}
		else
		{
			buffer.append(getUniqueName());
		}

		boolean bUseQuote = false;

		boolean isTMRDirect = false;

		MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Only a TMR source whose capabilities exist and do not set v5.useLocalOLAP is treated as
		// direct, and that case never quotes the expression.
		if (mdxQuery != null
				&& mdxQuery.getDataSourceType()
						.equals("TMR"))
		{
			IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

			if (capabilities != null) {
				if (!capabilities.getBooleanValue(
							"v5.useLocalOLAP",
							Boolean.FALSE))
				{
					isTMRDirect = true;
				}
			}
		}

		// The expression is wrapped in single quotes unless the source is TMR direct or a Yukon
		// provider; with no enclosing query it is never quoted.
		if ((!isTMRDirect) &&
			(mdxQuery != null && !mdxQuery.isYukonProvider()))
		{
			bUseQuote = true;
		}

		// get space between defined name and the definition
		buffer.append(" ");

		// get AS Tag
		buffer.append("AS");

		buffer.append(" ");

		// format as 'expression'

		if (bUseQuote)
		{
			buffer.append("'");
		}

		StringBuilder tmpBuffer = new StringBuilder();
		int numberChildren = getNumberChildren();

		for (int i = 0; i < numberChildren; i++)
		{

			getChild(i).writeFormattedText(tmpBuffer);

		}

		// Inside quotes, embedded quotes must be escaped or the quoted definition would end early.
		if (bUseQuote)
		{
			String tmpStr = OLAPMDXUtils.escapeQuotes(tmpBuffer);
			buffer.append(tmpStr);
			buffer.append("'");
		}
		else
		{
			buffer.append(tmpBuffer);
		}

		// A solve order of 0, the constructor default, is left out of the text entirely.
		if (getSolveOrder() != 0)
		{
			// The same separator choice is used before every optional clause that follows, so the
			// flag controls all of them and not only SOLVE_ORDER.
			if (isUseCommaInSolveOrder())
				buffer.append(", ");
			else
				buffer.append(" ");

			buffer.append("SOLVE_ORDER =");
			buffer.append(" ");
			buffer.append(getSolveOrder());
		}

		// this check is for hierarchy member calculation.
		if (mdxQuery != null
				&& (getV5Caption() != null && getV5Caption().length() != 0))
		{
			String dataSourceType = mdxQuery.getDataSourceType();

			// Post-2005 MSAS and TMR direct take CAPTION; the other listed source types take
			// MEMBER_CAPTION; any other source gets no caption clause.
			if ( (DataSourceTypeEnum.isPostMSAS2005(dataSourceType)) || (isTMRDirect) )
			{
				if (isUseCommaInSolveOrder())
					buffer.append(", ");
				else
					buffer.append(" ");

				buffer.append("CAPTION =");
				buffer.append(" ");
				buffer.append("'");
				buffer.append(OLAPMDXUtils.escapeQuotes(new StringBuilder(getV5Caption())));
				buffer.append("'");
			}
			else if (dataSourceType.equals("PC")
					|| dataSourceType.equals("RO")
					|| dataSourceType.equals("TM")
					|| dataSourceType.equals("TMR")
					|| dataSourceType.equals("EB")
					|| dataSourceType.equals("BW"))
			{
				if (isUseCommaInSolveOrder())
					buffer.append(", ");
				else
					buffer.append(" ");

				buffer.append("MEMBER_CAPTION =");
				buffer.append(" ");
				buffer.append("'");
				buffer.append(OLAPMDXUtils.escapeQuotes(new StringBuilder(getV5Caption())));
				buffer.append("'");
			}

		}

		String formatString = (String) getPropertyValue(STR_FORMAT_STRING);

		// For Yukon providers a format string set on the first child is used when this node has
		// none.
		if (mdxQuery != null && mdxQuery.isYukonProvider()
				&& formatString == null)
		{
			formatString =
					(String) getChild(0).getPropertyValue(STR_FORMAT_STRING);
		}

		if (formatString != null)
		{
			if (isUseCommaInSolveOrder())
				buffer.append(", ");
			else
				buffer.append(" ");

			buffer.append("FORMAT_STRING =");
			buffer.append(" ");
			buffer.append("\"");
			buffer.append(formatString);
			buffer.append("\"");
		}
	}

	public void dumpFormattedXMLQuery(XQETrace trace)

	{
		trace.beginElement("calculatedMember", -1);

		if (getSolveOrder() != 0)
		{
			trace.attribute("solveOrder", getSolveOrder());
		}

		trace.beginElement("ci", -1);
		trace.attribute("type", "qs:member");

		String externalName = getExternalName();
		if (externalName != null)
		{
			trace.data(externalName);
		}
		else
		{
			trace.data(getUniqueName());
		}
		trace.endElement();

		int numberChildren = getNumberChildren();

		for (int i = 0; i < numberChildren; i++)
		{

			getChild(i).dumpFormattedXMLQuery(trace);

		}
		/* dump out the caption element if there is any */
		if (getV5Caption() != null && getV5Caption().length() != 0)
		{
			trace.beginElement("propertyDefinition", -1);

			trace.beginElement("ci", -1);
			trace.attribute("type", "qs:property");
			trace.data("memberCaption");
			trace.endElement();

			trace.beginElement("cn", -1);
			trace.attribute("type", "xsd:string");
			trace.data(getV5Caption());
			trace.endElement();

			trace.endElement();
		}

		trace.endElement();

	}

	public int getMinimumNumberChildren()
	{
		return 1;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		int[] categories = null;

		if (index == 0)
		{
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
		}
		else
		{
			categories = new int[] {};
		}

		return categories;
	}

	/**
	 * Convenience method to get the solve order
	 * 
	 * @return the solve order assigned to the Calculated Member
	 */
	public int getSolveOrder()
	{
		return ((Integer) getPropertyValue(PROP_CUSTOM_SOLVE_ORDER))
				.intValue();
	}

	// Convenience method to set the solveOrder
	public void setSolveOrder(int so)
	{
		// Once the solve order is marked absolute, later calls are ignored and the stored value is
		// kept.
		if ( !isAbsoluteSolveOrder())
		{
			setPropertyValue(PROP_CUSTOM_SOLVE_ORDER, XQEIntegerPool
					.getInteger(so));
		}
	}

	public Boolean isAbsoluteSolveOrder()
	{

		if (Boolean.TRUE.equals(getBooleanPropertyValue(BOOL_ABSOLUTE_SOLVE_ORDER)))
		{
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	public void setAbsoluteSolveOrder(Boolean abs)
	{
		setPropertyValue(BOOL_ABSOLUTE_SOLVE_ORDER, abs);
	}

	public void setIsTag()
	{
		setPropertyValue(PROP_BOOLEAN_IS_TAG, Boolean.TRUE);
	}

	public boolean isTag()
	{
		if (getPropertyValue(PROP_BOOLEAN_IS_TAG) == Boolean.TRUE)
		{
			return true;
		}

		return false;
	}

	public void setIsFillerTag()
	{
		setPropertyValue(PROP_BOOLEAN_IS_FILLER_TAG, Boolean.TRUE);

	}

	public boolean isFillerTag()
	{
		if (getPropertyValue(PROP_BOOLEAN_IS_FILLER_TAG) == Boolean.TRUE)
		{
			return true;
		}

		return false;
	}

	/**
	 * The hierarchy decoration that holds the V5 context of this filler tag.
	 */
	public void setFillerTagContext(OLAPHierarchyDecoration contextDeco)
	{
		setPropertyValue(PROPERTY_FILLER_TAG_CONTEXT, contextDeco);
	}

	public OLAPHierarchyDecoration getFillerTagContext()
	{
		return (OLAPHierarchyDecoration) getPropertyValue(PROPERTY_FILLER_TAG_CONTEXT);
	}

	/**
	 * The ordinal of the first edge of the query that projects the hierarchy of this calculated
	 * member, or -1 when none does.
	 */
	public int getEdgeOrdinal()
	{
		MDXQuery query = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (query != null)
		{
			for (IXQEQueryNode edge : query.getChildrenOfTypeOrdered(OLAPNodeTypeEnum.MDX_EDGE))
			{
				if (((MDXEdge) edge).getHierarchyInfo().projectsHierarchy(getHierarchy()))
				{
					return query.getEdgeOrdinal((MDXEdge) edge);
				}
			}
		}
		return -1;
	}


	/**
	 * Returns true if this is the "More & hidden" calculation with a single
	 * member access child and one of its references is projected on an edge.
	 */
	public boolean isANSMore()
	{
		String v5Caption = this.getV5Caption();

		if ("More & hidden".equals(v5Caption)
			 && this.getChildren().length == 1
			 && this.getChild(0).getType() == OLAPNodeTypeEnum.MDX_NULL)
		{
			List<MDXCalculatedMemberReference> refs =
					this.getCalcMemberRefs();

			for (MDXCalculatedMemberReference aRef : refs)
			{
				IXQEQueryNode currentEdge = aRef
							.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

				if (currentEdge != null && ((MDXEdge) currentEdge)
							.isProjectedDescendant(aRef))
				{
					return true;

				}
			}
		}

		return false;
	}

	/**
	 * This flag is set to mark the calc member generated for planner
	 */
	public void setPlannerHierarchy(boolean value)
	{
		// This is inverted: true removes the property and false stores FALSE, because
		// isPlannerHierarchy treats a missing value as true.
		if (value)
		{
			this.removeProperty(PROP_PLANNER_HIERARCHY);
		}
		else
		{
			setPropertyValue(PROP_PLANNER_HIERARCHY, Boolean.FALSE);
		}
	}

	/**
	 * Find this calc member definition was generated for Planner hierarchy
	 */
	public boolean isPlannerHierarchy()
	{
		Object propValue = getPropertyValue(PROP_PLANNER_HIERARCHY);

		// Only an explicit non-TRUE value makes this false; an unset property reads as a planner
		// hierarchy.
		if (propValue != null && (!propValue.equals(Boolean.TRUE)))
			return false;

		return true;
	}

	/*
	 * This flag is set to differ the IQM2 hierarchies from the user created
	 * hierarchies
	 */
	public void setUserHierarchy(boolean value)
	{
		if ( !value)
		{
			removeProperty(PROP_USER_HIERARCHY);
		}
		else
		{
			setPropertyValue(PROP_USER_HIERARCHY, Boolean.TRUE);
		}
	}

	public boolean isUserHierarchy()
	{
		Object propValue = getPropertyValue(PROP_USER_HIERARCHY);

		if (propValue != null && propValue.equals(Boolean.TRUE))
		{
			return true;
		}

		return false;
	}

	/**
	 * Convenience method to set and get the hierarchy
	 */
	public IHierarchy getHierarchy()
	{
		return (IHierarchy) getPropertyValue(PROP_HIERARCHY);
	}

	public void setHierarchy(IHierarchy hierarchy)
	{
		// a hierarchy was already set, so regenerate the unique name
		if(getHierarchy() != null)
		{
			setPropertyValue(PROP_HIERARCHY,hierarchy);
			generateUniqueName();
		}
		else
		{
			setPropertyValue(PROP_HIERARCHY, hierarchy);
		}
	}

	/**
	 * Obtains the hierarchy projected by this calculated member. Throws if no
	 * hierarchy is set.
	 */
	public MDXHierInfo getHierarchyInfo()
	{
		IHierarchy hierarchy = getHierarchy();

		if (hierarchy == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		MDXHierInfo hierInfo = new MDXHierInfo();

		hierInfo.appendProjectedHierarchy(hierarchy);

		return hierInfo;
	}

	/**
	 * Obtains all the result lelvels projected by this node (and subqueries)
	 * such as usedcalc measures, or children members, or custom members
	 * 
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
	{
		IHierarchy calcHierarchy = getHierarchy();

		if (calcHierarchy == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		// A request for another hierarchy gets empty info; a null argument means this
		// calculation's own hierarchy.
		if (hierarchy != null && (!calcHierarchy.equals(hierarchy)))
		{
			return new MDXLevelInfo();
		}

		MDXLevelInfo exprInfo = new MDXLevelInfo();
		// members

		if ( !calcHierarchy.isShell())
		{
			// if the hierarchy has levels
			if (calcHierarchy.getLevelCount() > 0)
			{
				ILevel level =
						(ILevel) getPropertyValue(PROP_LEVEL);

				// With no level set, the first level of the hierarchy is taken.
				if (level == null)
				{

					// get the first level and assume this is the level at which
					// the calculated member is on
					level =
							calcHierarchy
									.getLevels().get(0);
				}

				// members created from a ROLAP calc member are projected as
				// sets rather than as calculations
				boolean isCalc = true;
				if (Boolean.TRUE.equals(getPropertyValue("createdFromROLAPCalcMember")))
					isCalc = false;

				// ROLAP-derived members are projected as sets, not calculations, so the two flags
				// are opposite.
				exprInfo.addProjectedHierarchy(exprInfo
						.new LevelInfo(level, isCalc ? false : true, isCalc, false));
			}
			else
			// otherwise, this is a measure or the model has no hierarchies,
			// then just register the hierarchy generically.
			{
				exprInfo
						.addProjectedHierarchyNoLevels(calcHierarchy);
			}
		}

		return exprInfo;
	}

	/**
	 * return the hierarchy which this calc belong
	 * 
	 * @param hierarchies
	 * @param visited
	 */
	public void getReferencedHierarchies(
			Set<IHierarchy> hierarchies,
			Set<AbstractMDXNode> visited) {
		// The visited set stops cycles and repeated visits to the same node through nested
		// references.
		if ( !visited.add(this))
		{
			return;
		}

		// get its hierarchy
		hierarchies.add(getHierarchy());

		super.getReferencedHierarchies(hierarchies, visited);

	}

	/**
	 * Returns a list of property names that should be printed when creating a
	 * syntax string
	 */
	public String[] getSyntaxProperties()
	{
		return new String[] { PROP_CUSTOM_SOLVE_ORDER, STR_FORMAT_STRING };
	}

	/**
	 * For each calc mem generated from V5 level calc we mark it as a nested
	 * level calc
	 * 
	 * @param bool
	 */
	public void setIsNestedLevelCalc(boolean bool)
	{
		setPropertyValue(PROP_BOOLEAN_NESTED_LEVEL_CALC, bool);
	}

	public boolean isNestedLevelCalc()
	{
		return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_NESTED_LEVEL_CALC));
	}

	public boolean isUseCommaInSolveOrder()
	{
		return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_USE_COMMA_IN_SOLVE_ORDER));
	}

	public void setUseCommaInSolveOrder(boolean useCommaInSolveOrder)
	{
		setPropertyValue(PROP_BOOLEAN_USE_COMMA_IN_SOLVE_ORDER, useCommaInSolveOrder);
	}

	@Override
	protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode child,
			AbstractMDXNode contextBoundary)
	{
		if (!this.validateChildCategories() || !this.isParentOf(child))
			this.throwInternalError("Query could not be planned."); //$NON-NLS-1$

		if (this.getParent() == null &&
			contextBoundary != null &&
			this != contextBoundary)
		{
			this.throwInternalError("Query could not be planned."); //$NON-NLS-1$
		}

		MDXHierInfo hierInfo = null;

		if (this.getParent() != null &&
			this != contextBoundary &&
			this.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			hierInfo = ((AbstractMDXNode)this.getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
		}

		if (hierInfo == null)
		{
			hierInfo = new MDXHierInfo();
		}

		MDXQuery mdxQuery = (MDXQuery)this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// When this node is the boundary, only the parent's context is used and the references are
		// not walked.
		if (mdxQuery != null && this != contextBoundary)
		{
			// get the herarchies the calculation projects in that context
			List<IXQEQueryNode> references = mdxQuery.getCalcMemberRefForDefinition(this);

			for (Iterator<IXQEQueryNode> calcRefIt = references.iterator(); calcRefIt.hasNext();)
			{
				MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) calcRefIt.next();
				IXQEQueryNode parent = calcRef.getParent();

				if (parent == null || !parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
					this.throwInternalError("Query could not be planned."); //$NON-NLS-1$

				MDXHierInfo calcHierInfo = ((AbstractMDXNode)parent).getContextHierarchyInfoForCalculatedMemberDefinition(calcRef, calcRef);

				// add the projected hierarchies to the context info
				for (Iterator<IHierarchy> contextHierIt = calcHierInfo.getProjectedHierarchies().iterator(); contextHierIt.hasNext();)
				{
					IHierarchy hierarchy = contextHierIt.next();

					// The calculation's own hierarchy is skipped, and a hierarchy already present
					// in the parent's info is not appended again.
					if ((!hierarchy.equals(this.getHierarchy())) &&
						(!hierInfo.projectsHierarchy(hierarchy)))
					{
						hierInfo.appendProjectedHierarchy(hierarchy);
					}
				}
			}
		}

		return hierInfo;
	}


	/**
	 * Computes the context level info of this calculation, using the level
	 * info cache to stop recursion through nested calculations.
	 * @param child
	 * @param contextBoundary
	 * @param hierarchy
	 */
	@Override
	protected MDXLevelInfo getContextLevelInfoForChild(
			AbstractMDXNode child,
			AbstractMDXNode contextBoundary,
			IHierarchy hierarchy)
	{

		if (!this.validateChildCategories() || !this.isParentOf(child))
			this.throwInternalError("Query could not be planned."); //$NON-NLS-1$

		if (this.getParent() == null &&
			contextBoundary != null &&
			this != contextBoundary)
		{
			this.throwInternalError("Query could not be planned."); //$NON-NLS-1$
		}


		MDXQuery mdxQuery = (MDXQuery) this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		MDXLevelInfoCache levelInfoCache = getLevelInfoCache();

		/**
		 * we return early here to avoid adding this calc to the cache:
		 */
		MDXLevelInfo levelInfo ;
		if (mdxQuery != null && this == contextBoundary)
			levelInfo = new MDXLevelInfo();
		else
		//if the calc is already there, return immediately
			levelInfo = levelInfoCache.getCalcMemContextLevelInfoCache(this, hierarchy);
		if (levelInfo != null)
		{
			return levelInfo;
		}

		//initially put a null levelinfo (checked during recursion to stop)
		levelInfoCache.addCalcMemContextLevelInfoCache(this, hierarchy, null);

		//we're going to be planning this nested calc, so indicate we're planning it
		levelInfoCache.addNestedCalculation(this, hierarchy);

		levelInfo = new MDXLevelInfo();

		if (mdxQuery != null)
		{
			// get the herarchies the calculation projects in that context
			List<IXQEQueryNode> references = mdxQuery.getCalcMemberRefForDefinition(this);

			for (Iterator<IXQEQueryNode> calcRefIt = references.iterator(); calcRefIt.hasNext();)
			{
				MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) calcRefIt.next();
				IXQEQueryNode parent = calcRef.getParent();

				if (parent == null || !parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
					this.throwInternalError("Query could not be planned."); //$NON-NLS-1$

				MDXLevelInfo calcLevelInfo = ((AbstractMDXNode)parent).getContextLevelInfoForCalculatedMemberDefinition(calcRef, calcRef, hierarchy);

				// add the projected hierarchies to the context info
				levelInfo.unionProjectedHierarchiesExceptCurrent(calcLevelInfo, this.getHierarchy());
			}

		} //end of if(mdxQuery != null )

		// This replaces the null placeholder, so later calls for the same node and hierarchy
		// return this result instead of recomputing it.
		levelInfoCache.addCalcMemContextLevelInfoCache(this, hierarchy, levelInfo);

		//done planning nested calc
		levelInfoCache.removeNestedCalculation(this, hierarchy);

		return levelInfo;
	}

	public boolean validateChildCategories()
	{
		if (super.validateChildCategories())
		{
			IXQEQueryNode parent = this.getParent();

			// This is valid only when the node has no parent or sits directly under the query
			// node.
			if (parent == null || parent.getType() == OLAPNodeTypeEnum.MDX_QUERY)
				return true;
		}

		return false;
	}

	/**
	 * Defines if adjustments have to be made when planning with a vertical
	 * calculation that uses this horizontal calculation because of the
	 * execution context of this calculation.
	 */
 	public boolean isAdjustedForIncompatibleNestingContext()
 	{
 		Boolean b = (Boolean)this.getPropertyValue(PROPERTY_ADJUST_CONTEXT);

 		return ((b != null) && (b.equals(Boolean.TRUE)));
 	}

 	public void setAdjustedForIncompatibleNestingContext(Boolean flag)
 	{
 		this.setPropertyValue(PROPERTY_ADJUST_CONTEXT, flag);
 	}

/**
	 * Sets v5Caption
	 * @param v5Caption The v5Caption to set.
	 */
	public void setV5Caption(String v5Caption)
	{
		this.setPropertyValue(PROP_CUSTOM_V5_CAPTION, v5Caption);
	}

	/**
	 * Retrieves v5Caption
	 * @return Returns the v5Caption.
	 */
	public String getV5Caption()
	{
		return (String) getPropertyValue(PROP_CUSTOM_V5_CAPTION);
	}

	/**
	 * Sets v5Name
	 * @param v5Name The v5Name to set.
	 */
	public void setV5Name(String v5Name)
	{
		this.setPropertyValue(PROP_CUSTOM_V5_NAME, v5Name);
	}

	/**
	 * Retrives v5Name
	 * @return Returns the v5Name.
	 */
	public String getV5Name()
	{
		return (String) getPropertyValue(PROP_CUSTOM_V5_NAME);
	}

	/**
	 * @return the parsed node id
	 */
	public Integer getV5ParsedNodeId()
	{
		return (Integer) getPropertyValue(PROP_CUSTOM_V5_PARSED_NODEID);
	}

	/**
	 * @param v5ParsedNodeId
	 */
	public void setV5ParsedNodeId(Integer v5ParsedNodeId)
	{
		this.setPropertyValue(PROP_CUSTOM_V5_PARSED_NODEID, v5ParsedNodeId);
	}

	public void addCalcMemberRef(MDXCalculatedMemberReference calcRef)
	{
		List<MDXCalculatedMemberReference> calcRefs = (List<MDXCalculatedMemberReference>) this.getPropertyValue(PROP_CALC_MEMBER_REFS);
		calcRefs.add(calcRef);
		// Adding a reference changes the graph, so the tree is flagged as modified for planning.
		calcRef.getPlanningEnvironment().setTreeHasBeenModified();
	}

 	/**
	 * @return the calcRefs
	 */
	public List<MDXCalculatedMemberReference> getCalcMemberRefs()
	{

			List<MDXCalculatedMemberReference> calcRefs = (List<MDXCalculatedMemberReference>) this.getPropertyValue(PROP_CALC_MEMBER_REFS);

			List<MDXCalculatedMemberReference> calcRefsInTree = new
				ArrayList<MDXCalculatedMemberReference>();

			for(Iterator<MDXCalculatedMemberReference> it = calcRefs.iterator() ; it.hasNext(); )
			{
				MDXCalculatedMemberReference next = it.next();

				//skip references that were removed from the tree, e.g. via simplification
				if (next.getParent() != null && ( ( next.getNodeIndex().getNodeByID(next.getId()) != null) || inSameMDXQuery(next)))
					calcRefsInTree.add(next);
			}

		return calcRefsInTree;

	}

	private boolean inSameMDXQuery(MDXCalculatedMemberReference next)
	{
		IXQEQueryNode  mdxQueryThis = this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// A definition outside any query never matches by query, so only the node-index check can
		// keep a reference.
		if (mdxQueryThis == null)
			return false;

		IXQEQueryNode mdxQueryRef = next.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		return mdxQueryThis == mdxQueryRef;
	}

	/**
	 * Copies all properties of this node, except the calculated member
	 * references, to the given node.
	 *
	 * @param nodeFactory
	 * @param node
	 */
	public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node)
	{

		this.throwOnInvalidChildCategories();

		for (Iterator<String> keys = this.getProperties().keySet().iterator(); keys
				.hasNext();)
		{
			String key = keys.next();

			//the calculated member references are not copied
			if (key == PROP_CALC_MEMBER_REFS)
				continue;

			Object value = this.getPropertyValue(key);

			node.setPropertyValue(key, value);
		}

	}

	/**
	 * Returns true if this slicer calc was marked as intersecting with several
	 * projected calcs.
	 */
	public boolean isSlicerCalcIntersectingWithSeveralProjCalc()
	{
		Boolean prop = getBooleanPropertyValue(PROP_INTERSECTS_WITH_SEVERAL_CALCS);

		if (prop != null && prop == true) {
			return true;
		}

		else
			return false;

	}

	/**
	 * Use by planner to get the annotation level for the level information
	 * calculation
	 *
	 * @param level
	 */
	public void setLevel(ILevel level)
	{
		this.setPropertyValue(PROP_LEVEL, level);
	}

	/**
	 * This method extends AbstractMDXNode.isSameExpression(IXQEQueryNode, compareCalcDefiniton)
	 * to check for identity of MDXCalculatedMemberDefinition nodes. By default
	 * referential identity is checked. If the compareCalcDefinition flag is set,
	 * caption, name, solve order and the first child are checked.
	 */
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
	{
		if (this.getType() != node.getType())
			return false;

		MDXCalculatedMemberDefinition defToCompare = (MDXCalculatedMemberDefinition)node;

		if (compareCalcDefiniton && (this != null))
		{
			// Caption and name may be null; two null values count as equal.
			if (Objects.equals(this.getV5Caption(), defToCompare.getV5Caption()) &&
				Objects.equals(this.getV5Name(), defToCompare.getV5Name()) &&
				(this.getSolveOrder() == defToCompare.getSolveOrder()))
				return this.getChild(0).isSameExpression(defToCompare.getChild(0), compareCalcDefiniton);
			return false;
		}

		return this == defToCompare;
	}

	/**
	 * This property set to true to indicate that this calc member backs a group
	 * body of a non-detail group spec
	 *
	 */
	public boolean isNonDetailGroupBody(){

        Boolean prop = getBooleanPropertyValue(PROP_IS_NONDETAIL_GROUPBODY);

        if (prop == Boolean.TRUE )
        {
           return true;
        }
        else
        {
            return false;
        }

	}

	/**
	 *
	 * @param value
	 */
	public void setNonDetailGroupBody(boolean value)
	{
		if ( !value)
		{
			removeProperty(PROP_IS_NONDETAIL_GROUPBODY);
		}
		else
		{
			setPropertyValue(PROP_IS_NONDETAIL_GROUPBODY, Boolean.TRUE);
		}
	}

    /**
     * Returns the MDX uniquename for a calc member
     */
	public String getCustomUniqueName()
    {
        return (String) getPropertyValue(PROP_CUSTOM_UNIQUE_NAME);
    }

    public void setCustomUniqueName(String uniqueName)
    {
        if ( uniqueName == null )
        {
            removeProperty(PROP_CUSTOM_UNIQUE_NAME);
            return ;
        }

        setPropertyValue(PROP_CUSTOM_UNIQUE_NAME, uniqueName);
    }

}
