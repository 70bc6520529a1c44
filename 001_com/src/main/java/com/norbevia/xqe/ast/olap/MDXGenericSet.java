/*
 * Renders an MDX set from a Velocity template held in the "definition" property. Each child member
 * is written to text and bound as S1, S2 and so on, and the template is then evaluated into the
 * output buffer. Hierarchy and level information come from the child members: all children must
 * sit on the same level, and that level can be shifted by a relative offset. The class initializer
 * sets up Velocity's shared runtime once and sends its log messages to the XQE logger. For
 * pruning, the node counts only itself as a projected descendant.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.io.StringWriter;
import java.util.Collection;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.LogSystem;

public class MDXGenericSet extends AbstractMDXSetOperator {

	public static final String PROP_STRING_DEFINITION = "definition";

	public static final String PROP_STRING_REL_LEVEL_OFFSET = "relativeLevelOffset";

	static {
		// Velocity's runtime is shared, so it is configured and started once when the class loads;
		// a failure escapes the static initializer, so the class cannot be used.
		try {
			Velocity.setProperty("runtime.log.logsystem", new MyVelocityLogger());
			Velocity.init();
		} catch (Exception e) {
			throw new XQERuntimeException(e);
		}
	}

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_GENERIC_SET;
	}

	/**
	 * The same "nativeName" key is the only syntax property and is the value written by
	 * dumpExtraInfo.
	 */
	public void setNativeName(String name) {
		setPropertyValue("nativeName", name);
	}

	public String getNativeName() {
		return (String) getPropertyValue("nativeName");
	}

	public void setDefinition(String definition) {
		setPropertyValue(MDXGenericSet.PROP_STRING_DEFINITION, definition);
	}

	public String getDefinition() {
		return (String) getPropertyValue(MDXGenericSet.PROP_STRING_DEFINITION);
	}

	/**
	 * getLevelInfo unboxes this value, so the offset must be set before level information is
	 * requested.
	 */
	public void setRelativeLevelOffset(Integer offset) {
		setPropertyValue(MDXGenericSet.PROP_STRING_REL_LEVEL_OFFSET, offset);
	}

	public Integer getRelativeLevelOffset() {
		return getIntegerPropertyValue(MDXGenericSet.PROP_STRING_REL_LEVEL_OFFSET);
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_GENERIC_SET) {
			return true;
		}
		return super.isOfCategory(category);
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// Writes no XML for this node or its children.
		return;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("nativeName", getNativeName()); //$NON-NLS-1$
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		// Every index, whatever its value, requires a member child.
		return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();
		// Hierarchy information comes from the first child alone.
		MDXHierInfo hierInfo = ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
		return hierInfo;
	}

	@Override
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();

		// If a specific hierarchy is asked for and it is not the first projected one, empty level
		// info is returned.
		if ((hierarchy != null) && (!getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy))) {
			return new MDXLevelInfo();
		}

		MDXLevelInfo levelInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);
		// Every further child's levels are checked against the first child's, and any mismatch is
		// an internal error.
		for (int i = 1; i < getNumberChildren(); i++) {
			MDXLevelInfo nextChildLevelInfo = ((AbstractMDXMember) getChild(i)).getLevelInfo(hierarchy);
			if (!levelInfo.compareProjectedLevels(nextChildLevelInfo)) {
				throwInternalError("Parameters are not from the same level");
			}
		}

		Integer relativeLevelInfo = getRelativeLevelOffset();
		// A nonzero offset shifts the projected levels of the first projected hierarchy by that
		// many levels.
		if (relativeLevelInfo.intValue() != 0) {
			levelInfo.adjustProjectedLevelsByOffset(getHierarchyInfo().getProjectedHierarchy(0), relativeLevelInfo);
		}

		return levelInfo;
	}

	@Override
	public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept) {
		return false;
	}

	@Override
	public boolean isNotReplaceableWithHierarchize() {
		return true;
	}

	@Override
	public boolean projectsDuplicates() {
		throwOnInvalidChildCategories();
		return false;
	}

	@Override
	public boolean isHierarchized() {
		throwOnInvalidChildCategories();
		return false;
	}

	@Override
	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();
		return false;
	}

	@Override
	public String[] getSyntaxProperties() {
		return new String[] { "nativeName" };
	}

	@Override
	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();
		// Always true, whatever the flags, once the child categories pass validation.
		return true;
	}

	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();
		return false;
	}

	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode node1, AbstractMDXNode node2) {
		return areIntersectingProjDescendantsOfFirstChild(node1, node2);
	}

	/**
	 * Adapts Velocity's LogSystem interface so template-engine messages reach the XQE logging
	 * system.
	 */
	private final static class MyVelocityLogger implements LogSystem {
		/**
		 * Nothing to set up: messages go to the XQE logger.
		 */
		@Override
		public void init(org.apache.velocity.runtime.RuntimeServices runtimeServices) {
		}

		/**
		 * no language support
		 */
		@Override
		public void logVelocityMessage(int level, String message) {
			// Velocity's numeric level is mapped through LogLevel.valueOf, the logger is fetched
			// for each message, and the message is written only when that level is on.
			final LogLevel logLevel = convertLevel(level);
			XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "3rdParty", LogLevel.TRACE);

			if (logger.isOn(logLevel)) {
				logger.log(logLevel, message);
			}
		}

		private static LogLevel convertLevel(int level) {
			return LogLevel.valueOf(level);
		}
	}

	@Override
	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		return false;
	}

	@Override
	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
		return false;
	}

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		VelocityContext context = new VelocityContext(); //context will hold a key value pair

		int i = 0; // may be used as loop counter
		StringBuilder tempbuf = new StringBuilder();

		// i and j advance together, so child j is bound as "S" + (j + 1); three children become
		// S1, S2 and S3.
		for (int j = 0, numberChildren = getNumberChildren(); j < numberChildren; j++) {
			getChild(j).writeFormattedText(tempbuf);
			context.put("S" + (i + 1), tempbuf.toString()); //$NON-NLS-1$
			// Clearing the scratch buffer keeps each bound value to one child's text.
			tempbuf.delete(0, tempbuf.length());
			i++;
		}

		try {
			String template = getDefinition();
			StringWriter writer = new StringWriter();
			// The caller's buffer is appended to only after the whole template has been evaluated,
			// so a failed evaluation adds nothing to it.
			Velocity.evaluate(context, writer, "MDX Operator Template", template);
			writer.flush();
			buffer.append(writer.getBuffer());
		} catch (Exception e) {
			buffer = null;
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * When doing pruning GenericSet returns true if it (the Generic Set) equals the node passed in
	 */
	@Override
	public boolean isProjectedDescendant(AbstractMDXNode node) {
		// Compares by identity, so a different but equal node does not match.
		if (node == this) {
			return true;
		}
		return false;
	}

	/**
	 * When doing pruning GenericSet moves itself from nodes to returnNodes if it (the Generic Set) is among the
	 * nodes, so that its parents get kept
	 */
	@Override
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {

		// Only this node is moved; its children are not searched, so they stay in nodes.
		if (nodes.contains(this)) {
			returnNodes.add(this);
			nodes.remove(this);
		}

		return;
	}
}
