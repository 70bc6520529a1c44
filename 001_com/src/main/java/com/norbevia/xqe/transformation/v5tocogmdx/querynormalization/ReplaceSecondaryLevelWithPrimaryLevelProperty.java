package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.List;

public final class ReplaceSecondaryLevelWithPrimaryLevelProperty extends AbstractV5ToCogMDXTransformation
	{
/**
 * Keyword searched for in level descriptions to find the primary level definition.
 */
public static final String K_W = "PRIMARY=";
public static final String DYNAMIC_DATAITEMREF_NAME = "reservedDynamicPropertyName";	// must be different than typical one

public ReplaceSecondaryLevelWithPrimaryLevelProperty()
	{
	mName = "Replace Secondary Level With Primary Level Property.";
	mPassNumbers = new int[] {9};
	mTypes = new int []{V5NodeTypeEnum.EDGEGROUP};		//edge group
	}


@Override
public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
	//totally disable DMR cube reuse on this query
	MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	// Reuse is turned off before any rewriting, so it stays off for the whole query once this pass
	// applies.
	mdxQuery.setDMRCubeReuseEnabled(false);
	
	IXQEQueryNode parent = node.getParent();
	
		//get the parent
	V5EdgeGroup parentEdgeGroup = (V5EdgeGroup)parent;
	ILevel projectedLevelParent = getSingleProjectedLevel(parentEdgeGroup);
	// The level may come back wrapped in level info; unwrap it because the parent level is cast to
	// LevelWrapper below.
	if (projectedLevelParent instanceof MDXLevelInfo.LevelInfo)
		{
		projectedLevelParent = ((MDXLevelInfo.LevelInfo)projectedLevelParent).getLevel();
		}
	
	V5EdgeGroup currentEdgeGroup = (V5EdgeGroup)node;
	ILevel projectedLevel = getSingleProjectedLevel(currentEdgeGroup);
	if (projectedLevel instanceof MDXLevelInfo.LevelInfo)
		{
		projectedLevel = ((MDXLevelInfo.LevelInfo)projectedLevel).getLevel();
		}

		//change the current group to be property only of the parent group
	V5ValueSet vs = ((V5EdgeGroup)node).getV5ValueSet();
	RSAPIEdgeRowset rowset = vs.getRSAPIEdgeRowset();
	
	// The secondary level becomes a dynamic property of the parent's primary level, keyed by this
	// rowset's id.
	IProperty dynamic = ((LevelWrapper)projectedLevelParent).wrapToDynamicProperty(projectedLevel, rowset.getRowsetId());
	rowset.setReplacedWithDynamicPropertyName(dynamic.getName());
	
	// The child group takes the parent's property hierarchy, or none, so its values are reported
	// against the primary level.
	IHierarchy parentGrpHier = parentEdgeGroup.getPropertyHierarchy();
	if (parentGrpHier != null)
		{
		currentEdgeGroup.setPropertyHierarchy(parentGrpHier);
		}
	else
		{
		currentEdgeGroup.removePropertyHierarchy();
		}
		
		//add Dynamic Property as a group by
	IXQENodeFactory nodeFactory = environment.getNodeFactory();

	IXQEQueryNode members = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
	V5BoundModelIdentifier levelObj = (V5BoundModelIdentifier)(nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER));
	levelObj.setMetadata(projectedLevelParent);
	members.addChild(levelObj);

	// The value set's first child is swapped for the members of the primary level, so it groups by
	// the primary level.
	vs.exchangeChildNode(vs.getChild(0), members); 		//This removes the secondary level property as being a group by in rs.	

	IXQEQueryNode gb = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
	IXQEQueryNode ref = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
	// The reserved name keeps this group-by reference from colliding with user data item names.
	ref.setPropertyValue("refDataItem", DYNAMIC_DATAITEMREF_NAME);
	gb.addChild(ref);
	V5BoundModelIdentifier propertyObj = (V5BoundModelIdentifier)(nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER));
	propertyObj.setMetadata(dynamic);
	ref.addChild(propertyObj);
	vs.addChild(gb);
	
	}

@Override
public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	XQETrace trace = environment.getTrace();

	MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	if (!mdxQuery.isDMR())
		{
		traceQueryCondition(false, "Not a DMR.", trace);
		return false;
		}

	if (((V5EdgeGroup)node).isDetailGroup())
		{
		traceQueryCondition(false, "detail edge group.", trace);
		return false;
		}

	V5ValueSet vs = ((V5EdgeGroup)node).getV5ValueSet();
	IXQEQueryNode gb = vs.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
	// A value set already having a group-by is skipped, which also stops this pass from
	// re-applying to a group it rewrote.
	if (gb != null)
		{
		traceQueryCondition(false, "not yet.", trace);
		return false;
		}

	IXQEQueryNode parent = node.getParent();
	if (parent.getType() != V5NodeTypeEnum.EDGEGROUP)
		{
		traceQueryCondition(false, "parent is not a edge group.", trace);
		return false;
		}

	ILevel projectedLevelParent = getSingleProjectedLevel((V5EdgeGroup)parent);
	ILevel projectedLevel = getSingleProjectedLevel((V5EdgeGroup)node);
	if (projectedLevel != null && projectedLevelParent != null)
		{
		// Only levels of different hierarchies qualify; a parent in the same hierarchy falls
		// through to the final rejection.
		if (!projectedLevel.getHierarchy().equals(projectedLevelParent.getHierarchy()))
			{
			if (isPrimaryScondaryLevel(projectedLevelParent, projectedLevel))
				{
				traceQueryCondition(true, "parent edge group is primary level.", trace);
				return true;
				}
			else
				{
				traceQueryCondition(false, "parent edge group is not primary level.", trace);
				return false;
				}
			}
		}

	traceQueryCondition(false, "not a single projected regular level.", trace);
	return false;
	}

	/**
	 * Get the single projected level from the edge group.
	 * @param grp
	 * @return the single projected level from the edge group, null if grp does not have a single projected level.
	 */
	private ILevel getSingleProjectedLevel(V5EdgeGroup grp)
		{
		IHierarchy hier = grp.getEdgeGroupHierarchy();
		// Measures and hierarchy-less groups have no projected level.
		if (hier == null || hier.getDimension().isMeasuresDimension())
			{
			return null;
			}

		V5ValueSet vs = grp.getV5ValueSet();
		IXQEQueryNode[] children = vs.getChildren();
		MDXLevelInfo contextLevel = new MDXLevelInfo();
		contextLevel.addProjectedHierarchy(hier);

		MDXLevelInfo levelInfo = null;
		ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
		// Resolution uses the group's own hierarchy as context, not the neighbouring group's.
		levelInfo = ((V5SimpleNode)children[0]).getHierarchyLevelInfo(contextLevel, fncs);

		if (levelInfo == null || levelInfo.isEmpty() || levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
			{
			return null;
			}
		List<ILevel> lvls = levelInfo.getProjectedLevels(hier);
		if (lvls.size() != 1)
			{
			return null;
			}

		return lvls.get(0);
		}

	/**
	 * Levels below the primary level are defined in the metadata by using a proprietary keyword in the level description.
	 *
	 * If the upstream level is the primary level for the downstream level the "PRIMARY=" keyword is
	 * followed by one or more unique names of the upstream primary level enclosed in braces.
	 * If there is more than one unique name in the encoded string, they are separated by commas.  The unique name is processed into the
	 * constituent parts:  dimension, hierarchy, and level which are then compared with the actual upstream level name to verify that it
	 * is in fact the same level.
	 *
	 * @param primaryLevel
	 * @param secondaryLevel
	 * @return true if primaryLevel is a primary level of secondaryLevel
	 */
	private boolean isPrimaryScondaryLevel(ILevel primaryLevel, ILevel secondaryLevel)
		{
		String primaryDefinition = null;
		// Walks from the secondary level through its next levels and uses the first description
		// containing the keyword; later ones are ignored.
		for (ILevel currentSecondary = secondaryLevel;
		  currentSecondary != null;
		  currentSecondary = currentSecondary.getNextLevel())
			{
			String desc = currentSecondary.getDescription();
			if (desc == null)
				{
				continue;
				}
			int idx = desc.indexOf(K_W);   // look for keyword
			if (idx != -1)
				{
				// Example: a description "x PRIMARY={[a].[b].[c].[d]}" leaves "{[a].[b].[c].[d]}".
				primaryDefinition = desc.substring(idx + K_W.length());   //  set primaryDefinition to everything after keyword
				break;
				}
			}

		if (primaryDefinition == null)
			{
			return false;
			}

		// expected format => "PRIMARY=" followed by "{" followed by a list of level unique names separated by comas & ending in "}"

		int idx = primaryDefinition.indexOf("{");
		if (idx == -1)
			{
			return false;
			}
		// Text before the first opening brace and after the first closing brace is dropped; a
		// missing brace rejects the level.
		primaryDefinition = primaryDefinition.substring(idx + 1);

		idx = primaryDefinition.indexOf("}");
		if (idx == -1)
			{
			return false;
			}
		primaryDefinition = primaryDefinition.substring(0, idx);   // primary definition now has keyword, lead in, and trailing braces removed

		// single or multiple unique names is/are now contained in the string separated by commas

		String[] v5UNames = primaryDefinition.split(",");


		//  The dimension for the secondary level (downstream regarding levels) is needed for a metadata context comparison.
		IDimension secondaryDim = secondaryLevel.getDimension();
		if (!(secondaryDim instanceof AbstractDimensionWrapper)) {
			return false;
		}

		// interpret each unique name that represents the primary level
		// looking for a match between the level and the parsed unique name

		for (String aUName : v5UNames)
			{
			try
				{
				String[] parts = UniqueNameParser.parse(aUName);
				// Only four-part names (dimension pair, hierarchy, level) are comparable; others
				// are skipped rather than failing.
				if (parts.length != 4)
					{
					continue;
					}
				if (isPrimaryLevel(primaryLevel, parts, (AbstractDimensionWrapper) secondaryDim))
					{
					return true;
					}
				}
			catch (UniqueNameParserException e)
				{
				// invalid property, ignore and keep looking for a solution
				}
			}
		return false;
		}

	private boolean isPrimaryLevel(ILevel level, String[] parts, AbstractDimensionWrapper secondaryDim)
		{
		IDimension dim = level.getDimension();
		if (!(dim instanceof AbstractDimensionWrapper)) {
			return false;
		}
		AbstractDimensionWrapper primaryDim = (AbstractDimensionWrapper) dim;
		
		// Get metadata context for both levels and ensure that they're compatible.
		MetadataContext pc = primaryDim.getMetadataContext();
		MetadataContext sc = secondaryDim.getMetadataContext();
		// A secondary dimension with no metadata context skips the compatibility check.
		if ((sc != null) && !sc.compatibleWithPrimaryMetadataContext(pc)) {
			return false;
		}

		// The first two name parts are compared against the dimension's shortcut target name,
		// which must parse into exactly two parts.
		String dimUName = primaryDim.getShortcutTargetV5UniqueName();
		String[] dimNameparts = null;
		try
			{
			dimNameparts = UniqueNameParser.parse(dimUName);
			if (dimNameparts.length != 2)
				{
				return false;
				}
			}
		catch (UniqueNameParserException e)
			{
			return false;
			}
		if (!parts[0].equals(dimNameparts[0]))
			{
			return false;
			}

		if (!parts[1].equals(dimNameparts[1]))
			{
			return false;
			}


		if (!parts[2].equals(level.getHierarchy().getName()))
			{
			return false;
			}

		if (parts[3].equals(level.getName()))
			{
			return true;
			}

		// A name matching any ancestor level also counts, so the named primary level may be at or
		// above the given level.
		for (ILevel currentLevel = level.getPreviousLevel();
		  currentLevel != null;
		  currentLevel = currentLevel.getPreviousLevel())
			{
			if (parts[3].equals(currentLevel.getName()))
				{
				return true;
				}
			}

		return false;
		}
	}
