package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.ma4j.framework.MAQueryExecutor;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVirtualDimension;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMANode;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * This is a node in the runtime tree that generates the response DOM for a Member Set query. This node generates the
 * DOM tree by attaching member elements with the requested properties for every member returned by its child queries.
 */
public class XMAGenerateMemberResponse extends XMANode
{
	private static final long serialVersionUID = 1L;

	public static final String PROP_KEY_DATE 			= "keyDate";
	public static final String PROP_MULTI_QUERY 		= "multiQuery";

	private ICube cube = null;

	/**
	 * Set of member properties that the client requested
	 */
	private Set <MARequestedPropertiesEnum> memberProperties;

	/**
	 * Constructor for XMAGenerateMemberResponse
	 */
	public XMAGenerateMemberResponse()
	{
	}

	/**
	 * Responsible for creating the Dom response corresponding for the passed in member.
	 * @param parentElement The parent dom element to attach the DOM for the passed in member to
	 * @param member The member for which to create DOM for
	 * @return the created member element
	 */
	protected Element toMAResponse(Element parentElement, IMember member) {
		// For a shareable dimension, the CM data source name qualifies every V5 unique name
		// written below, and the current cube name is set for the duration of this call. The
		// finally block clears it only if setCurrentCubeName reported that it needs removal.
		String cmdataSourceName = null;
		boolean needToRemoveCubeName = false;
		if (member.getDimension().isShareable()) {
			cmdataSourceName = ROLAPContext.getCMDataSourceName(getPlanningEnvironment());
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cmdataSourceName);
		}
		try {
			Element element = parentElement.addElement(MARequestedPropertiesEnum.MEMBER.getPropertyName());

			// Replacement for invalid XML characters; when null, captions and MUNs are written unchanged.
			String invalidXmlCharacterReplacementChar = MAQueryExecutor.getInvalidXmlCharacterReplacement();

			if (member.getDimension() != null) {
				element.addAttribute(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME.getPropertyName(), getDimensionV5UniqueName(member, cmdataSourceName));
			}
			if (member.getLevel() != null) {
				element.addAttribute(MARequestedPropertiesEnum.LEVEL_NUMBER.getPropertyName(), Integer.toString(member.getLevel().getIndex()));
			}
            String v5Parent = getParentV5UniqueName(member, cmdataSourceName);
            if(v5Parent != null)
    		{
    			element.addAttribute(MARequestedPropertiesEnum.PARENT_UNIQUE_NAME.getPropertyName(), v5Parent);
    		}
            // Unlike the optional properties, PARENT_LEVEL is always written, even when the member
            // has no parent.
            element.addAttribute(MARequestedPropertiesEnum.PARENT_LEVEL.getPropertyName(), Integer.toString(member.getParentLevelNumber()));
			if(memberProperties.contains(MARequestedPropertiesEnum.CAPTION))
			{
				String caption = member.getCaption();
				if(invalidXmlCharacterReplacementChar != null)
					caption = replaceInvalidXmlCharacter(caption, invalidXmlCharacterReplacementChar);

				element.addAttribute(MARequestedPropertiesEnum.CAPTION.getPropertyName(), caption);
			}
			if(memberProperties.contains(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME))
			{
				element.addAttribute(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME.getPropertyName(), getHierarchyV5UniqueName(member, cmdataSourceName));
			}
			if(memberProperties.contains(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME))
			{
				// Parent-child hierarchies get no level unique name, even when one was requested.
				if (!member.getHierarchy().isParentChild()) {
					element.addAttribute(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME.getPropertyName(), getLevelV5UniqueName(member, cmdataSourceName));
				}
			}
			if(memberProperties.contains(MARequestedPropertiesEnum.BUSINESS_KEY) && member.getBusinessKeyValue() != null)
			{
				IValue businessKeyValue = (IValue)member.getBusinessKeyValue();
				String businessKey = businessKeyValue.toString();
				element.addAttribute(MARequestedPropertiesEnum.BUSINESS_KEY.getPropertyName(), businessKey);
			}
			if (memberProperties.contains(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME)) {
				String mun = getMUN(member);

				if (null != mun) {
					if(invalidXmlCharacterReplacementChar != null)
						mun = replaceInvalidXmlCharacter(mun, invalidXmlCharacterReplacementChar);

					element.addAttribute(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName(), mun);
				}
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.MEMBER_NAME)) {
				element.addAttribute(MARequestedPropertiesEnum.MEMBER_NAME.getPropertyName(), member.getName());
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.DESCRIPTION)) {
				element.addAttribute(MARequestedPropertiesEnum.DESCRIPTION.getPropertyName(), member.getDescription());
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.NUMBER_OF_PARENTS)) {
				element.addAttribute(MARequestedPropertiesEnum.NUMBER_OF_PARENTS.getPropertyName(), Integer.toString(member.getNumberOfParents()));
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.PPDS_CODE)) {
				element.addAttribute(MARequestedPropertiesEnum.PPDS_CODE.getPropertyName(), member.getUniqueID());
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.TYPE)) {
				element.addAttribute(MARequestedPropertiesEnum.TYPE.getPropertyName(),member.getType().toMDDSType());
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.ROLLUPTYPE)) {
				element.addAttribute(MARequestedPropertiesEnum.ROLLUPTYPE.getPropertyName(), member.getRollupType().toMDDSType());
			}

			if (memberProperties.contains(MARequestedPropertiesEnum.IS_SUPPRESSED)) {
				element.addAttribute(MARequestedPropertiesEnum.IS_SUPPRESSED.getPropertyName(), Boolean.valueOf(member.isSuppressed()).toString());
			}

			// Written whenever requested, as an empty string unless the member is suppressed. In
			// the suppressed case the code expects the member to have a parent.
			if (memberProperties.contains(MARequestedPropertiesEnum.SUPPRESSED_PARENT_CODE)) {
				String parentCode = "";
				if (member.isSuppressed()) {
					parentCode = member.getParent().getUniqueID();
				}

				element.addAttribute(MARequestedPropertiesEnum.SUPPRESSED_PARENT_CODE.getPropertyName(), parentCode);
			}
			return element;
		} finally {
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
		}
	}

	private String getDimensionV5UniqueName(IMember member, String cmdataSourceName) {
		String dimV5UniqueName;
		if (cmdataSourceName != null) {
			dimV5UniqueName = ((ShareableROLAPDimension)member.getDimension()).getV5UniqueName(cmdataSourceName);
		} else {
			dimV5UniqueName = member.getDimension().getV5UniqueName();
		}
		return dimV5UniqueName;
	}

	private String getParentV5UniqueName(IMember member, String cmdataSourceName) {
		String v5Parent = null;
        IMember parent = member.getParent();
        if(parent != null)
        {
        	if (cmdataSourceName != null && parent instanceof IROLAPMember) {
        		v5Parent = ((IROLAPMember)parent).getV5UniqueName(cmdataSourceName);
        	} else {
        		v5Parent = parent.getV5UniqueName();
        	}
        }
        else
        {
        	// no parent member
        	if(member.getParentUniqueName() != null &&
        	   member.getParentUniqueName().length() != 0) {
        		v5Parent = getParentV5UniqueName(member);
        	}
        }
        return v5Parent;
	}

	private String getLevelV5UniqueName(IMember member, String cmdataSourceName) {
		String lun;
		if (cmdataSourceName != null) {
			lun = ((IROLAPLevel)member.getLevel()).getV5UniqueName(cmdataSourceName);
		} else {
			lun = member.getLevel().getV5UniqueName();
		}
		return lun;
	}

	private String getHierarchyV5UniqueName(IMember member, String cmdataSourceName) {
		String hun;
		if (cmdataSourceName != null) {
			hun = ((IROLAPHierarchy)member.getHierarchy()).getV5UniqueName(cmdataSourceName);
		} else {
			hun = member.getHierarchy().getV5UniqueName();
		}
		return hun;
	}

	/**
	 * Gets the type for this node.
	 * @return the xqe type for this node.
	 */
	public int getType()
	{
		return XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE;
	}

	/**
	 * Replaces any invalid XML character in the source string with the specified replaceString.
	 *
	 * @param src the input string
	 * @param replaceString The string that will be substituted to the invalid XML character.
	 * @return a valid XML string
	 */
	private String replaceInvalidXmlCharacter(String src, String replaceString) {
		StringBuilder buffer = new StringBuilder();
		int cp = 0;

		// Steps by code point, so a surrogate pair is tested as one character. A lone surrogate
		// fails every range and is replaced.
		for (int i=0; i < src.length(); i += Character.charCount(cp))
		{
			cp = src.codePointAt(i);

			if ((cp >= 0x20 && cp <= 55295)  ||
				(cp == 0x9) 		     ||
			    (cp == 0xA) 		     ||
			    (cp == 0xD)           	 ||
			    (cp >= 0xE000  &&   cp <= 0xFFFD)  ||
			    (cp >= 0x10000 &&   cp <= 0x10FFFF))
			{
				// valid XML character
				buffer.append(Character.toChars(cp));
			}
			else
			{
			   	// invalid XML character, append replaceString
				buffer.append( replaceString );
			}
		}
		return buffer.toString();
	}

	/**
	 * This is called by the XQE framework to generate the response to the original request. It runs
	 * each child query and adds an element for every member it returns to the parent's response element.
	 * @return null.
	 */
	public IValue executeImpl(XDataContext context) {
		Element responseElem = ((XMANode)getParent()).getResponseElement();
		if (executeMultiQueryWithResultStartCount(context, responseElem)) {
			return null;
		}
		for (IXQEQueryNode child: getChildren())
		{
			constructResultDom(context, child, responseElem);
		}
		return null;
	}

	/**
	 * Paging over all child queries. The multiQuery property is {start, count}: members are
	 * skipped until the running position reaches start, then collected until count is reached.
	 * Returns true when this path handled the request, so executeImpl skips the per-child output.
	 * Returns false only when the property is absent.
	 */
	private boolean executeMultiQueryWithResultStartCount(XDataContext context, Element responseElem) {
		int []startAndCount = (int [])getPropertyValue(PROP_MULTI_QUERY);
		if (startAndCount == null) {
			return false;
		}

		// A count of zero means nothing is written, yet the request still counts as handled.
		if (startAndCount[1] == 0)
		{
			return true;
		}

		int queryOffset = 0;
		IMember explicitMember = null;

		Boolean addMemberAsParent = (Boolean)getPropertyValue("explicitMember");
		@SuppressWarnings("unchecked")
		ArrayList<String> requestedMUNs = (ArrayList<String>)getPropertyValue("requestedMuns");

		// With explicitMember set, exactly one requested MUN is expected. The first child query is
		// used only to find that member and is then left out of paging (queryOffset 1). If the MUN
		// list is missing, holds more than one entry, or the member is not found, nothing is
		// written.
		if (addMemberAsParent != null && addMemberAsParent.booleanValue() == true) {
			if (requestedMUNs == null || requestedMUNs.size() != 1) {
				return true;
			}
			explicitMember = getExplicitMemberFromFirstQuery(context, requestedMUNs.get(0));
			if (explicitMember == null) {
				return true;
			}
			queryOffset = 1;
		}

		ArrayList<IMember> collectedMembers = new ArrayList<IMember>();
		TreeMap<Integer, ArrayList<IMember>> collectedMembersByLevel = new TreeMap<Integer, ArrayList<IMember>>();
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
		// ReSortMembersFromHierarchySearch: 0 keeps query order. 1 sorts each child query's
		// members by caption and appends the groups in child-index order, since the TreeMap keys
		// ascend. 2 sorts the whole page by caption. Paging is applied before sorting, so only the
		// members already in the page are reordered.
		int resort = providerCapabilities.getIntegerValue("ReSortMembersFromHierarchySearch", 0);
		collectMembers(context, startAndCount, collectedMembers, collectedMembersByLevel, resort, queryOffset);
		MemberCaptionValueComparator cmp = new MemberCaptionValueComparator();
		if (resort == 1) {
			for (ArrayList<IMember> lst : collectedMembersByLevel.values()) {
				Collections.sort(lst, cmp);
				collectedMembers.addAll(lst);
			}
		} else if (resort == 2) {
			Collections.sort(collectedMembers, cmp);
		}

		// add the explicit member first; the collected members are attached under it
		Element parentEle = responseElem;
		if (explicitMember != null) {
			// Each toMAResponse call is bracketed by queryEnter and queryExit on the environment.
			// The finally block ensures the exit runs even when building an element throws.
			ROLAPContext.queryEnter(context.getEnvironment());
			try {
				parentEle = toMAResponse(parentEle, explicitMember);
			} finally {
				ROLAPContext.queryExit(context.getEnvironment());
			}
		}

		for (IMember member : collectedMembers) {
			ROLAPContext.queryEnter(context.getEnvironment());
			try {
				toMAResponse(parentEle, member);
			} finally {
				ROLAPContext.queryExit(context.getEnvironment());
			}
		}
		return true;
	}

	private IMember getExplicitMemberFromFirstQuery(XDataContext context, String requestedMUN) {
		IXQEQueryNode[] children = getChildren();
		if (children.length < 1) {
			return null;
		}
		ITabularResultSet result = null;
		result = (ITabularResultSet)((XNode )children[0]).execute(context);
		ITabularIterator iter = null;
		try
		{
			iter = result.getTabularIterator();
			IRow row;
			while ((row = (IRow) iter.next()) != null)
			{
				for(int i=0; i<row.getNumColumns(); i++)
	    		{
					IValue value = row.getColumn(i);
					if (value instanceof IMember)
					{
						IMember member = (IMember)value;
						String v5Mun = member.getV5UniqueName();
						if (v5Mun.equals(requestedMUN)) {
							return member;
						}
					}
	    		}
			}
		}
		finally
		{
			if (iter != null)
			{
				iter.release();
			}
			if (result != null)
			{
				result.release();
			}
		}
		return null;
	}

	/**
	 * Members are counted across all children and all columns of each row, and only IMember values
	 * are counted. For example, with start 5 and count 3, positions 0 to 4 are skipped and
	 * positions 5, 6 and 7 are kept. The method returns straight after the third kept member, and
	 * the finally block still releases that child's iterator and result. When resort is 1, members
	 * are grouped by child index instead of added to collectedMembers.
	 */
	private void collectMembers(XDataContext context, int[] startAndCount, ArrayList<IMember> collectedMembers, TreeMap<Integer, ArrayList<IMember>> collectedMembersByLevel, int resort, int queryOffset) {
		int currentPos = 0;
		int currentSize = 0;
		IXQEQueryNode[] children = getChildren();
		for(int pos = queryOffset; pos < children.length; ++pos) {
			IXQEQueryNode child = children[pos];
			ITabularResultSet result = null;
			result = (ITabularResultSet)((XNode )child).execute(context);
			ITabularIterator iter = null;
			try
			{
				iter = result.getTabularIterator();
				IRow row;
				while ((row = (IRow) iter.next()) != null)
				{
					for(int i=0; i<row.getNumColumns(); i++)
		    		{
						IValue value = row.getColumn(i);
						if (value instanceof IMember)
						{
							// currentPos advances for skipped members as well as kept ones. That
							// keeps start an absolute offset across child queries.
							if (currentPos >= startAndCount[0])
							{
								IMember member = (IMember)value;
								if (resort == 1) {
									ArrayList<IMember> lst = collectedMembersByLevel.get(pos);
									if (lst == null) {
										lst = new ArrayList<IMember>();
										collectedMembersByLevel.put(pos, lst);
									}
									lst.add(member);
								} else {
									collectedMembers.add(member);
								}

								currentSize += 1;
								if (currentSize >= startAndCount[1]) {
									return; // requested member count reached
								}
							}
							currentPos += 1;
						}
		    		}
				}
			}
			finally
			{
				if (iter != null)
				{
					iter.release();
				}
				if (result != null)
				{
					result.release();
				}
			}
		}
    }

	protected void constructResultDom(XDataContext context, IXQEQueryNode child, Element memberElem) {
		ITabularResultSet result = null;
		result = (ITabularResultSet)((XNode )child).execute(context);
		ITabularIterator iter = null;
		try
		{
			iter = result.getTabularIterator();
			IRow row;
			while ((row = (IRow) iter.next()) != null)
			{
				for(int i=0; i<row.getNumColumns(); i++)
	    		{
					IValue value = row.getColumn(i);
					if (value instanceof IMember)
					{
						IMember member = (IMember)value;
						ROLAPContext.queryEnter(context.getEnvironment());
						try {
							toMAResponse(memberElem, member);
						} finally {
							ROLAPContext.queryExit(context.getEnvironment());
						}
					}
	    		}
			}
		}
		finally
		{
			if (iter != null)
			{
				iter.release();
			}
			if (result != null)
			{
				result.release();
			}
		}
	}

	/**
	 * Outputs any additional debug trace information for node
	 * @param trace The trace stream
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute(PROP_KEY_DATE, getPropertyValue(PROP_KEY_DATE));
	}

	public void capture(PlanningEnvironment env, Element inputNode)
	{
		super.capture(env, inputNode);
	}

	/**
	 * Set the member properties
	 *
	 * @param requiredProperties The set of member properties to be included in response
	 */
	public void setMemberProperties(Set <MARequestedPropertiesEnum>requiredProperties)
	{
		memberProperties = requiredProperties;
	}

	/**
	 * Get the set of required member properties
	 *
	 * @return Set of required member properties
	 */

	public Set <MARequestedPropertiesEnum> getMemberProperties()
	{
		return memberProperties;
	}

	/**
	 * Builds the parent's V5 unique name from the member's parent unique name when no parent member
	 * object is available.
	 */
	private String getParentV5UniqueName(IMember member)
	{
		String v5UniqueName = null;
		// The cube is taken lazily from the first member that reaches here, and is used by
		// determineLevel.
		if(null == getCube())
			setCube(member.getDimension().getCube());
		if(member.getHierarchy() == null && member.getDimension() == null)
			return v5UniqueName;
		// parentLevelNumber == -1 : no parent level, qualify by the hierarchy
		int levelNumber = member.getParentLevelNumber();
		// A parent level number of -1 means there is no parent level, so the name is qualified by
		// the hierarchy instead of a level.
		if(-1 == levelNumber)
			v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(member.getHierarchy(), member.getParentUniqueName());
		else
		{
			String keyDate     = (String)getPropertyValue(PROP_KEY_DATE);
			ILevel level = determineLevel(levelNumber, member.getDimension().getUniqueName() ,member.getHierarchy().getUniqueName(), keyDate);
			v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(level, member.getParentUniqueName());
		}
		return v5UniqueName;
	}

    /**
	 * Determine the level associated with the given level unique name.
	 *
	 * @param  levelUName       The level unique name.
	 * @param  dimensionUName   The dimension unique name.
	 * @param  hierarchyUName   The hierarchy unique name.
	 * @param  keyDate          The key date.
	 *
	 * @return The level, or null if the dimension is not found.
	 **/
    protected ILevel determineLevel(String levelUName, String dimensionUName, String hierarchyUName, String keyDate)
    {
        return determineLevel(levelUName, dimensionUName, hierarchyUName, keyDate, null, null);
    }

    /**
	 * Determine the level associated with the given level unique name.
	 *
	 * @param  levelUName       The level unique name.
	 * @param  dimensionUName   The dimension unique name.
	 * @param  hierarchyUName   The hierarchy unique name.
	 * @param  keyDate          The key date.
	 * @param  validFrom        The valid from date.
	 * @param  validTo          The valid to date.
	 *
	 * @return The level, or null if the dimension is not found.
	 **/
    protected ILevel determineLevel(String levelUName, String dimensionUName, String hierarchyUName, String keyDate, DateValue validFrom, DateValue validTo)
    {
        IDimension dimension = cube.getDimension(dimensionUName);
        IHierarchy hierarchy = null;
        ILevel level = null;

        if (dimension != null)
        {
            // SAP BW hierarchies are time-dependent, so the key date and validity range select the
            // version. Other sources look up by name only.
            if (DataSourceTypeEnum.isSAPBW(getDataSource().getType())) {
                hierarchy = dimension.getHierarchy (hierarchyUName, keyDate, validFrom, validTo);
            } else {
                hierarchy = dimension.getHierarchy (hierarchyUName);
            }
			// The measures dimension falls back to its default hierarchy and its first level. For
			// other dimensions a missing hierarchy is not handled here.
			if (hierarchy==null && dimension.isMeasuresDimension())
			{
				hierarchy = dimension.getDefaultHierarchy();
			}
            level = hierarchy.getLevel(levelUName);
			if (level==null && dimension.isMeasuresDimension())
			{
				level = hierarchy.getLevel(0);
			}
        }

        return level;
    }

	protected IDimension getDimension(String dimensionUName) {
        return cube.getDimension(dimensionUName);
	}

	protected IHierarchy getHierarchy(String dimensionUName, String hierarchyUName) {
		IDimension dimension = cube.getDimension(dimensionUName);
		if (dimension != null) {
			IHierarchy hierarchy = dimension.getHierarchy (hierarchyUName);
			return hierarchy;
		}
		return null;
	}


    /**
	 * Determine the level associated with the given level number.
	 *
	 * @param  levelNumber      The level number.
	 * @param  dimensionUName   The dimension unique name.
	 * @param  hierarchyUName   The hierarchy unique name.
	 * @param  keyDate          The key date.
	 *
	 * @return The level, or null if the dimension is not found.
	 **/
    protected ILevel determineLevel(int levelNumber, String dimensionUName, String hierarchyUName, String keyDate)
    {
		return determineLevel(levelNumber, dimensionUName, hierarchyUName, keyDate, null, null);
    }

    /**
	 * Determine the level associated with the given level number.
	 *
	 * @param  levelNumber      The level number.
	 * @param  dimensionUName   The dimension unique name.
	 * @param  hierarchyUName   The hierarchy unique name.
	 * @param  keyDate          The key date.
	 * @param  validFrom        The valid from date.
	 * @param  validTo          The valid to date.
	 *
	 * @return The level, or null if the dimension is not found.
	 **/
    protected ILevel determineLevel(int levelNumber, String dimensionUName, String hierarchyUName, String keyDate, DateValue validFrom, DateValue validTo)
    {
        IDimension dimension = cube.getDimension(dimensionUName);
		// Falls back to queryDimension when the dimension is not already present in the cube.
		if (dimension == null)
		{
			dimension = cube.queryDimension(dimensionUName);
		}
		IHierarchy hierarchy = null;
        ILevel level = null;
        if (dimension != null)
        {
			if (dimension.isMeasuresDimension())
			{
				hierarchy = dimension.getHierarchy (hierarchyUName);
				if(null==hierarchy)
					hierarchy = dimension.getDefaultHierarchy();
				level = hierarchy.getLevel(levelNumber);
				if(null==level)
					level = hierarchy.getLevel(0);
			}
			else if (DataSourceTypeEnum.isSAPBW(cube.getModelDataSource().getInterface()))
			{
				hierarchy = dimension.getHierarchy (hierarchyUName, keyDate, validFrom, validTo);
				// For SAP BW virtual dimensions, a hierarchy not found by date is looked up with
				// queryHierarchy.
				if (hierarchy == null && dimension instanceof IVirtualDimension) {
					hierarchy = ((IVirtualDimension)dimension).queryHierarchy(hierarchyUName);
				}
			}
			else
			{
				hierarchy = dimension.getHierarchy (hierarchyUName);
			}
            if (!dimension.isMeasuresDimension())
                level = hierarchy.getLevel(levelNumber);
        }
        return level;
    }

	/**
	 * Gets the cube associated with this node.
	 * @return The cube object
	 */
	public ICube getCube()
	{
		return cube;
	}

	/**
	 * Sets the cube associated with this node.
	 * @param theCube The cube object.
	 */
	public void setCube(ICube theCube)
	{
		this.cube = theCube;
	}

	/**
	 * Determines if this node is of the given category.
	 * @param category The category to be tested.
	 * @return true or false.
	 */
	public boolean isOfCategory(int category)
	{
		if(category == XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE)
		{
			return true;
		}

		return super.isOfCategory(category);

	}

    protected String getMUN(IMember member)
    {
        return member.getV5UniqueName();
    }

    /**
     * Sorts by caption value, with null captions placed after all non-null ones. Two null captions
     * compare as equal.
     */
    private final class MemberCaptionValueComparator implements Comparator<IMember> {
		@Override
		public int compare(IMember lhs, IMember rhs) {
			Value lhsCap = lhs.getCaptionValue();
			Value rhsCap = rhs.getCaptionValue();
			if (lhsCap == null) {
				if (rhsCap == null) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (rhsCap == null) {
					return -1;
				}
			}
			return lhsCap.compareTo(rhsCap);
		}
	}
}
