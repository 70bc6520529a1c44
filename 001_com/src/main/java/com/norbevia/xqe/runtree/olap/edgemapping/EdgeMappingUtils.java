package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIDatasetContext;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameMUN;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameV5;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Static helpers shared by the edge mapping classes: id strings, context member copies, rowset
 * lookup, tuple dumps and id list round-trips.
 */
public class EdgeMappingUtils {

	public static final String MEMBER_UNIQUE_NAME = "memberUniqueName";
	
	
	/**
	 * A utility method to be used by other classes to create string "Ids" using a
	 * normalize pattern.
	 * @param nodeName a String representing the name of the class for whom this method
	 * is called.
	 * @param nodeId the id of the node for which this method is called.
	 * @return a StringBuilder with the pattern "<nodeName>(Id=<nodeId>)"
	 */
	public static StringBuilder 
		createNodeIdString(String nodeName, Integer nodeId) {
		StringBuilder buffer = 
			new StringBuilder(nodeName);
		buffer.append(EdgeMappingXMLConstants.OPEN_PARENTHESYS);
		buffer.append(EdgeMappingXMLConstants.ID_EQUALS);
		buffer.append(nodeId.toString());
		buffer.append(EdgeMappingXMLConstants.CLOSE_PARENTHESYS);
		return buffer;
	}
	

	/**
	 * Use this method when an action fails validation.
	 * @param action the action that failed validation
	 */
	public static void 
		actionValidationError(IEdgeElementMappingAction action) {
		StringBuilder errorMsg = 
			new StringBuilder("Validation failed for an instance of ");
		errorMsg.append(action.getClass().getName());
			throw new OLAPEdgeMappingException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg.toString());	
		}
	
	/**
	 * Creates a context member using the properties of <code>contextMember</code>
	 * @param contextMember ContextMember acting as the model for the new context member. 
	 * @param newMember IMember to be used as the <code>base member</code> of the new member.
	 * @return A new context member having the passed in member as its base member and having
	 * the same properties than <code>aContextMember</code>.
	 */
	public static ContextMember 
	createContextMember(ContextMember contextMember, IMember newMember) {
	// create a new context member
		ContextMember aContextMember =
				(ContextMember) contextMember.copy();
			aContextMember.setMember(newMember);
			aContextMember.setEdgeOrdinal(contextMember.getEdgeOrdinal());
			// These flags are only set when true, so on the copy they keep whatever copy() already
			// gave them otherwise.
			if (contextMember.isQueryCalculation())
				aContextMember.setQueryCalculation(contextMember.isQueryCalculation());
			if (contextMember.isSummary())
				aContextMember.setSummary(contextMember.isSummary());
			if (contextMember.isCalculatedMember())
				aContextMember.setCalculatedMember(contextMember.isCalculatedMember());
			// The calculated member name and caption only matter for calculated members, so they
			// are copied only then.
			if (contextMember.isCalculatedMember()) {
				aContextMember.setCalculatedMemberName(contextMember.getCalculatedMemberName());
				aContextMember.setCalculatedMemberCaption(contextMember.getCalculatedMemberCaption());
			}
			aContextMember.setRowset(contextMember.getRowset());
			aContextMember.setDataItemIndex(contextMember.getDataItemIndex());
			aContextMember.setOlapEdgeMappingColumnId(contextMember.getOlapEdgeMappingColumnId());
		return aContextMember;
	}
	

	/**
	 * Creates a copy of a ContextMember and its baseMember. If need to 
	 * create its base member, this method will replicate the Member Unique
	 * Name (MUN) and returns the new ContextMember with a clean base member.
	 * If the baseMember is a DMR member, its returned a ContextMember pointing
	 * to the same IBaseMember.  
	 * @param contextMember ContextMember to be replicated
	 * @return a replicate of the ContextMember
	 */
	public static ContextMember 
		replicateContextMember(ContextMember contextMember) {
	// DMR members are shared as they are; other members get a fresh Member copy so later renaming
	// does not change the original.
	IMember baseMember = contextMember.getBaseMember();
		if (baseMember.isDMR()) {
			ContextMember aContextMember =
				createContextMember(contextMember, contextMember.getBaseMember());
			return aContextMember;
		}
		else {														
			Member newMember = replicateBaseMember(baseMember);
			ContextMember aContextMember =
				createContextMember(contextMember, newMember);
			return aContextMember;
		} 
	}

	/**
	 * Copies identity, level and parent data into a new Member and also stores the MUN as the
	 * memberUniqueName property; dynamic properties are only carried over from Metadata members.
	 */
	public static Member 
	replicateBaseMember(IMember baseMember) {
		Member newMember = new Member();
		newMember.setConnection(baseMember.getConnection());
		newMember.setName(baseMember.getName());
		newMember.setCaption(baseMember.getCaption());
		String baseMUN = baseMember.getUniqueName();
		newMember.setUniqueName(baseMUN);
		newMember.setProperty(MEMBER_UNIQUE_NAME,
				baseMUN);
		newMember.setLevel(baseMember.getLevel());
		newMember.setParentUniqueName(baseMember.getParentUniqueName());
		newMember.setParentLevelNumber(baseMember.getParentLevelNumber());
		if (baseMember instanceof Metadata) {
			if (((Metadata) baseMember).getDynamicProperties() != null)
				newMember.setDynamicProperties(((Metadata) baseMember).getDynamicProperties());	
		}
		return newMember;
	}
	
	/**
	 * Capture hierarchy for the current IBaseMapping instance from the
	 * XMLNode (Element), or return null if no hierarchy can be found.
	 * @param env the planning environment used to bind the hierarchy.
	 * @param inputNode Element representing the input node.
	 * @return a IHierarchy instance if the column XML has a hierachy specified.
	 */
	public static IHierarchy 
		captureHierarchy(PlanningEnvironment env, Element inputNode) {
		String hierarchyName = 
			inputNode.attributeValue(EdgeMappingXMLConstants.A_HIERARCHY);
		// A missing or empty hierarchy attribute means the column is not bound to a hierarchy.
		if ((hierarchyName == null) || 
			("".equals(hierarchyName)))
			return null;
		return (AbstractOLAPColumn.bindHierarchy(env, hierarchyName));
	}
	
	
	/**
	 * Returns the rowset with the given id from the edge of the current dataset.
	 * When there is no current dataset, a new rowset is created with that id.
	 *     
	 * @param rowsetId rowsetId for the rowset (RSAPIEdgeRowset) 
	 * @param edgeOrdinal ordinal for the edge in which the column is located (rows or columns)
	 * @return the rowset found on the edge, or a new rowset if there is no dataset
	 */
	public static RSAPIEdgeRowset 
		getRowset(String rowsetId, int edgeOrdinal) {
	// rowsetId must be a decimal integer string, otherwise the Integer constructor throws
	// NumberFormatException.
	Integer rowsetIdAsInteger = new Integer(rowsetId);
	RSAPIDataset dataset =
		RSAPIDatasetContext.getDataset();
	RSAPIEdgeRowset rowset;
	// Without a dataset in the current context there is no edge to look in, so a detached rowset
	// carrying only the id is returned.
	if (dataset == null) {
		rowset = new RSAPIEdgeRowset();
		rowset.setRowsetId(rowsetIdAsInteger);
	}
	else {
		RSAPIEdge edge = 
			dataset.getEdge(edgeOrdinal);
		rowset = edge.getRowset(rowsetIdAsInteger);
	}
	return rowset;
	}
	
	public static boolean 
		isCalculatedMemberUniqueName(String uniqueName) {
		// A unique name is treated as calculated when it contains "XQE" anywhere.
		return (uniqueName.indexOf("XQE") != -1);
	}

	public static boolean 
		isNoMemberUniqueName(String uniqueName) {
		return (uniqueName.indexOf(EdgeMappingXMLConstants.NOMEMBER_MUN_LASTPART) != -1);
	}

	public static String 
	getMemberUniqueName(AbstractMDXMember abstractMDXMember){
	String abstractMDXMemberMUN = null;
		// Only these three AST member types are supported; any other type is an internal error.
		switch (abstractMDXMember.getType()) {
			case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE :
				abstractMDXMemberMUN = 
					((MDXCalculatedMemberReference) abstractMDXMember).getUniqueName();
				break;
			case OLAPNodeTypeEnum.MDX_BASE_MEMBER :
				abstractMDXMemberMUN = ((BaseMember) abstractMDXMember).getUniqueName();
				break;
			// For this type the member's own unique name is not used; the hierarchy's default
			// member stands in for it.
			case OLAPNodeTypeEnum.MDX_DEFAULTMEMBER :
				abstractMDXMemberMUN = 
					abstractMDXMember.getHierarchy().getDefaultMember().getUniqueName();
				break;
				default : throw new OLAPEdgeMappingException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"abstractMDXMember.getType()?");
		}
	return abstractMDXMemberMUN;
	}	

	/**
	 * Return a String representation of the Tuple passed in.
	 * @param aTuple ITuple to be converted to a String.
	 * @return a String holding a representation of <code>aTuple</code>
	 */
	public static 
	String tupleToString(ITuple aTuple) {
    StringBuilder sBuffer =
    	new StringBuilder(EdgeMappingXMLConstants.OPEN_PARENTHESYS);
    IMember[] members =
    	aTuple.getMembers();
    // Null members print as "null" so positions stay visible; members are separated by commas
    // without spaces.
    for (int i = 0; i < members.length; i++) {
		IMember member = members[i];
		if (member != null)
			sBuffer.append(member.getName());
		else
			sBuffer.append("null");
		if (i < members.length - 1)
			sBuffer.append(EdgeMappingXMLConstants.COMMA);
    }
    sBuffer.append(EdgeMappingXMLConstants.CLOSE_PARENTHESYS);
    return sBuffer.toString();
    }
	
	public static String 
	tupleCollectionToString(Collection<ITuple> aTupleCollection) {
	StringBuilder sBuffer =
    	new StringBuilder(EdgeMappingXMLConstants.OPEN_CURLY_BRACKET);
	// Starts at -1 so the pre-increment gives the 0-based position; the comma is left off after
	// the last tuple, e.g. {(a,b),(c)}.
	int i = -1;
	for (ITuple aTuple : aTupleCollection) {		
	if (aTuple != null)
		sBuffer.append(tupleToString(aTuple));
	else
		sBuffer.append("null");
	if (++i < aTupleCollection.size() - 1)
		sBuffer.append(EdgeMappingXMLConstants.COMMA);
	}
	sBuffer.append(EdgeMappingXMLConstants.CLOSE_CURLY_BRACKET);
	return sBuffer.toString();
	}

	/**
	 * Verifies if an OLAPCycle is nesting a not rendered OLAPContextColumn. 
	 * If so, return it, otherwise return null 
	 * @param currRowCycle OLAPCycle to be tested 
	 * @return the not rendered OLAPContextColumn nested in this OLAPCycle 
	 */
	public static OLAPContextColumn 
	isNestingANotRenderedContextColumn(OLAPRowCycle currRowCycle) {
		// A cycle whose rows were all removed has nothing left to nest.
		if (currRowCycle.areAllRowsRemoved()) return null;
		// Records whether any row is a nested cycle; only a flat removed cycle may be dropped by
		// the filler tag check below.
		boolean notNestingOLAPClycles = true;
		for (int i = 0; i < currRowCycle.getNumberOfRows(); i++) 
			if (currRowCycle.getRow(i).isCycle()) {
				notNestingOLAPClycles = false;
				break;
			}
		/* If the cycle nests no other cycle, was removed, and its
		 * first row is a filler tag row, there is no need to 
		 * remember it.
		 */
		if ((notNestingOLAPClycles) && 
			(currRowCycle.wasRemoved()) && 
			((currRowCycle.getRow(0).isFillerTagRow()) != -1)) {
			return null;
		} 
		/* If the first column of a cycle that uses hierarchize 
		 * fills gaps for hierarchy normalization, do not remember it. 
		 */
		if ((currRowCycle.getFirstColumn() != null) && 
			(currRowCycle.isUsingHierarchize()) &&
			(currRowCycle.getFirstColumn().isHierarchyNormalization()))
				return null;
		/* A suppressed cycle is never a candidate for nesting 
		 * of not rendered context columns.
		 */
		if (currRowCycle.wasSuppressed())
			return null;
		
		OLAPContextColumn currContextColumn = null;
		int currRowCycleRowNum = currRowCycle.getNumberOfRows();
		// Nested cycles are searched depth first, so a context column found deeper wins over this
		// cycle's own first column.
		for (int i = 0; i < currRowCycleRowNum; i++) 
			if (currRowCycle.getRow(i).isCycle()) {
				currContextColumn = isNestingANotRenderedContextColumn((OLAPRowCycle) currRowCycle.getRow(i));
			if (currContextColumn != null) 
				/* A context found in a nested cycle is returned unless it has
				 * rules type 4 and the first column of this cycle was rendered.
				 */
				if ((currContextColumn.getRulesType() != EdgeMappingRules.CM_TYPE) ||
					(!currRowCycle.getFirstColumn().wasRendered()))
					return currContextColumn;
			} 			
		// The first column is cast to a context column; a plain column here would throw
		// ClassCastException.
		currContextColumn = 
			(OLAPContextColumn) currRowCycle.getFirstColumn();
		if ((currContextColumn != null)  && 
			(currContextColumn.getCurrentMember() != null) &&
			(!currContextColumn.wasRendered())) {
			/* If the cycle is nesting a FillerTagRow and has an 
			 * unbalancedCompensation, do not remember it for a Context.
			 */
			boolean isNestingFillerTagRow = isNestingFillerTagRow(currRowCycle);
			/* If the member cannot be balanced, remember it for later
			 */
			if ((currRowCycle.getUnbalancedTuple() != null) && 
				((isNestingFillerTagRow == false) || 
						!currRowCycle.hasUnbalancedCompensation())) {
				return currContextColumn;	
			}
			/* A calculated member on a single hierarchy cycle nesting the same
			 * hierarchy, whose first column has rules type 6 or 5, is remembered
			 * for look up by later columns.
			 */
			if ((currRowCycle.isNestingSameHierarchy()) &&
				(!currRowCycle.isMultiHierarchy()) &&
				((currRowCycle.getFirstColumn().getRulesType() == EdgeMappingRules.MUN_AND_HUN_TYPE) ||
				 (currRowCycle.getFirstColumn().getRulesType() == EdgeMappingRules.MUN_AND_LUN_TYPE)) &&
				(isCalculatedMemberUniqueName(currContextColumn.getCurrentMember().getUniqueName())))
			return currContextColumn;	
		}
		return null; 
	}


	/**
	 * This method checks if the passed in <code>targetRowCycle</code> is a multi-hierarchy 
	 * cycle nesting other multi-hierarchy cycles. If there is any member 
	 * representing a filler tag row,then this method return <code>true</code> 
	 * otherwise <code>false</code>.
	 * 
	 * @param targetRowCycle OLAPRowCycle to be checked
	 * @return true if the multi-hierarchy cycle is the owner of a 
	 * multi-hierarchy context member that represent a filler tag row.
	 */
	protected static boolean 
		isNestingFillerTagRow(OLAPRowCycle targetRowCycle) {
	boolean isNestingFillerTagRow = false;
		// if targetCycle is not a multi-hierarchy cycle, do not bother
		// looking for any member representing a tag row 
		if (!targetRowCycle.isMultiHierarchy())
			return isNestingFillerTagRow;		
		// Stops at the first filler tag row, either directly or inside a nested multi-hierarchy
		// cycle; nested cycles of one hierarchy are not searched.
		for (int index = 0; index < targetRowCycle.getNumberOfRows(); index++) {
			AbstractOLAPRow nestedRow =
				targetRowCycle.getRow(index);					
			// stop as soon as a nested row is a filler tag row
			isNestingFillerTagRow =
				((!nestedRow.isCycle()) && (nestedRow.isFillerTagRow() == 
					1));
			if (isNestingFillerTagRow)
				return isNestingFillerTagRow;
			// Check nested multi-hierarchy cycles as well
			if (nestedRow.isCycle()) {
			    OLAPRowCycle nestedCycle = 
			    	(OLAPRowCycle) nestedRow;
				if (nestedCycle.isMultiHierarchy())
					isNestingFillerTagRow = nestedCycle.isNestingAFillerTag();
				if (isNestingFillerTagRow)
					return isNestingFillerTagRow;
			} // end-if
		} // end-for
		return isNestingFillerTagRow;
	}
	

	/**
	 * This method returns <code>aContextMember</code> after applying the 
	 * rename actions of the column if those are present for <code>aContextMember</code>
	 * @param column The column to verify to have possible rename actions for 
	 * the <code>aContextMember</code> 
	 * @param aContextMember The context member to be renamed
	 * @return the context member after renaming it if possible
	 */
	public static ContextMember applyRenamingActions(
		AbstractOLAPColumn column,  
		ContextMember aContextMember) {
		/* RenameV5 action is optional; when present it renames
		 * the context member in place
		 */
		RenameV5 rename = 
			(RenameV5) column.getActionOfTypeForMUN(
				ActionTypeEnum.RENAME_V5_TYPE, 
				aContextMember);
		// RenameV5 changes the member in place, while RenameMUN may return a different member, so
		// its result replaces the reference.
		if (rename != null) 
			rename.rename(aContextMember);
		/* RenameMUN action is also optional; when present it produces
		 * the renamed context member using the first level of the column hierarchy
		 */
		RenameMUN renameMUN = 
			(RenameMUN) column.getActionOfTypeForMUN(
				ActionTypeEnum.RENAME_MUN_TYPE, 
					aContextMember);
		if (renameMUN != null) {
			// The first level of the column hierarchy is passed to the MUN rename; the column must
			// have a hierarchy when such an action exists.
			ILevel level = 
				column.getHierarchy().getLevel(0); 
			aContextMember = 
				renameMUN.rename(aContextMember, level);	
		}
		return aContextMember;		
	}
	


	/**
	 * Return a String representing all the ID's in <code>ids</code>, in reverse order.
	 * @param ids A List<Integer> holding the ids to 
	 * dump into a String
	 * @return a String holding the <code>ids</code> representation
	 */
	public static String 
		integerListToString(
			List<Integer> ids) {
		StringBuilder buffer =
			new StringBuilder();
		// A single id is written bare, e.g. [5] -> "5"; two or more are reversed and wrapped, e.g.
		// [1,2] -> "(2, 1)". An empty list yields "".
		if (ids.size() > 1)
			buffer.append(EdgeMappingXMLConstants.OPEN_PARENTHESYS);
		for (int i = ids.size() - 1; i > -1; i--) {
			buffer.append(ids.get(i));
			if ((ids.size() > 1) &&
				(i > 0))
				buffer.append(EdgeMappingXMLConstants.COMMA + EdgeMappingXMLConstants.SPACE);
		}
		if (ids.size() > 1)
			buffer.append(EdgeMappingXMLConstants.CLOSE_PARENTHESYS);
		return buffer.toString();
	}

	/**
	 * Return a List<Integer> holding the individual values presented
	 * in <code>integerListRepresentation</code>
	 * @param integerListRepresentation the String containing the Integer values that
	 * are going to be added to the List<Integer>
	 */
	public static List<Integer> 
		stringToIntegerList(
			String integerListRepresentation) {
		// Parses the output of integerListToString; note that order is kept as written, so a round
		// trip reverses the list, e.g. [1,2,3] -> "(3, 2, 1)" -> [3,2,1].
		int beginIndex = 
			integerListRepresentation.indexOf(EdgeMappingXMLConstants.OPEN_PARENTHESYS);
		int endIndex = 
			integerListRepresentation.indexOf(EdgeMappingXMLConstants.CLOSE_PARENTHESYS);
		List<Integer> integerList =
			new ArrayList<Integer>();
		Integer value = null;
		// With no parentheses the whole string must be one integer, e.g. "7" -> [7]; a non-numeric
		// or empty string makes parseInt throw NumberFormatException.
		if ((beginIndex == -1) && 
			(endIndex == -1)) {
			// has only one element. 
			value = Integer.parseInt(integerListRepresentation);
			integerList.add(value);
			return integerList;
		}
		// if not having just one element, it has a string confined in between "(" and ")". 
		integerListRepresentation =
			integerListRepresentation.substring(beginIndex + 1,endIndex);
		endIndex = 0;
		String intValue = null;
		while (endIndex >= 0) {
			beginIndex = endIndex;
			// Items are split on ", " exactly; a bare comma without the following space leaves
			// both numbers in one piece and parseInt fails.
			endIndex = 
				integerListRepresentation.indexOf(EdgeMappingXMLConstants.COMMA+EdgeMappingXMLConstants.SPACE, beginIndex);
			// The last item has no trailing separator, so indexOf returns -1 and the rest of the
			// string is taken, which also ends the loop.
			if (endIndex > 0) {
				intValue =
					integerListRepresentation.substring(beginIndex,endIndex);
				value = Integer.parseInt(intValue);
				integerList.add(value);
				// Skips the two characters of ", " so the next item starts at its first digit.
				endIndex = endIndex + 2;
			}
			else {
				intValue =
					integerListRepresentation.substring(beginIndex);
				value = Integer.parseInt(intValue);
				integerList.add(value);
			}	
		}
		return integerList;
	}

	protected static void setContextMember(ContextMember context, ContextMember member) {
		
		if (context == null || member == null)
			return;
		
		// Linking a member to a context from the same column would make the member its own
		// context, so nothing is done.
		if (member.getOlapEdgeMappingColumnId() == context.getOlapEdgeMappingColumnId()) {
			return;
		}
			
			// Walks to the end of the member's context chain; if any link already comes from the
			// context's column, the context is dropped so no cycle is formed.
			while (member.getContextMember() != null) {
				member = member.getContextMember();
				if (member != null
						&& member.getOlapEdgeMappingColumnId() == context
								.getOlapEdgeMappingColumnId()) {
					context = null;
					break;
				}
			}
			// Only the last member of the chain receives the context, so existing links are kept.
			if (context != null)
				member.setContextMember(context);
	}



}
