package com.norbevia.xqemoser;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class MoserModuleUtil
{
	protected static String generateComparisonExpression(JSONObject link, String leftId, String rightId)
	{
		String sOp = (String)link.get("comparisonOperator");
		if (sOp == null || sOp.isEmpty() || sOp.equalsIgnoreCase("equalTo"))
				return leftId + " = " + rightId;
		if (sOp.equalsIgnoreCase("greaterThan"))
			return leftId + " > " + rightId;
		if (sOp.equalsIgnoreCase("lessThan"))
			return leftId + " < " + rightId;
		if (sOp.equalsIgnoreCase("greaterThanOrEqualTo"))
			return leftId + " >= " + rightId;
		if (sOp.equalsIgnoreCase("lessThanOrEqualTo"))
			return leftId + " <= " + rightId;
		if (sOp.equalsIgnoreCase("notEqualTo"))
			return leftId + " <> " + rightId;
		// Also matches rows where both sides are NULL, e.g. "(a = b OR (a is NULL AND b is
		// NULL))".
		if (sOp.equalsIgnoreCase("equalToOrBothNull"))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(leftId).append(" = ").append(rightId).append(" OR ");
			sb.append("(").append(leftId).append(" is NULL ").append(" AND ");
			sb.append(rightId).append(" is NULL ").append(")");
			sb.append(")");
			return sb.toString();
		}
		// Also matches rows where exactly one side is NULL, which plain "<>" would not.
		if (sOp.equalsIgnoreCase("notEqualToOrOneNull"))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(leftId).append(" <> ").append(rightId).append(" OR ");
			sb.append("(").append(leftId).append(" is NULL ").append(" AND ");
			sb.append(rightId).append(" is not NULL ").append(")");
			sb.append(" OR ");
			sb.append("(").append(leftId).append(" is not NULL ").append(" AND ");
			sb.append(rightId).append(" is NULL ").append(")");
			sb.append(")");
			return sb.toString();
		}

		// fallback to "="
		return leftId + " = " + rightId;
	}
	/**
	 * Only "zero" or "one" for the minimum and "one" or "many" for the maximum are accepted; any
	 * other pair throws, and a null minCard throws a NullPointerException.
	 */
	protected static Enum<IRelationship.Cardinality> convertToCardinalityEnum(String minCard, String maxCard)
	{
		if (minCard.equals("zero"))
		{
			if (maxCard.equals("one"))
				return IRelationship.Cardinality.ZERO_ONE;
			if (maxCard.equals("many"))
				return IRelationship.Cardinality.ZERO_MANY;
		}
		if (minCard.equals("one"))
		{
			if (maxCard.equals("one"))
				return IRelationship.Cardinality.ONE_ONE;
			if (maxCard.equals("many"))
				return IRelationship.Cardinality.ONE_MANY;
		}
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "getCardinality():  Unexpected cardinality.");
	}
	public static String buildFullQualifiedIdentifier(MoserModule module, String originalName)
	{
		StringBuilder sb = new StringBuilder();
		// The result has the form "<module unique name>.<name>", e.g. "m1" and "Sales" give
		// "m1.Sales".
		sb.append(module.getUniqueName());
		sb.append(".");
		sb.append(originalName);
		return sb.toString();
	}
	protected static void postResolve(MoserMetadataConnection metadataConnection, List<ExpressionResolveContext> objectToResolve, boolean bTop, MoserEnv env)
	{
		HashSet<IQuerySubject> joinedQSs = new HashSet<IQuerySubject>();
		for (ExpressionResolveContext c : objectToResolve)
		{
			if (c.objResolve instanceof MoserSortItem)
			{
				resolveSortItemReference(c, env);
			}
			else if (c.objResolve instanceof MoserQuerySubject)
			{
				resolveQuerySubjectSourceRefs(c, env);
				if (((MoserQuerySubject)c.objResolve).getClassifier() == QsClassifierType.JOIN_QUERY_SUBJECT)
					joinedQSs.add((IQuerySubject)c.objResolve);
			}
		}

		// resolve query items (split definitions and references into the sources of join query subjects)
		for (ExpressionResolveContext c : objectToResolve)
		{
			if (c.objResolve instanceof MoserQueryItem)
			{
				MoserQueryItem qi = (MoserQueryItem)c.objResolve;
				// parentChain.get(0) is expected to be the owning query subject; the cast fails if
				// the first parent is anything else.
				MoserQuerySubject qs = (MoserQuerySubject)c.parentChain.get(0);
				if ("splitDefinition".equals(c.jsonType))
				{
					if (c.jsonDef != null)
					{
						MoserTimeUtil.initializeSplitDefinition(c.moserModule, qs, qi, (JSONArray) c.jsonDef.get("splitDefinition"));
					}
					else
					{
						MoserTimeUtil.createQSforSplitDefinition(c.moserModule, qs, qi);
					}
				}
				else
				{
					String expr = qi.getExpression();
					// A bare item reference in a join query subject is rebound to the one source
					// object it names; if several sources match, the item is marked invalid rather
					// than guessing, and if none match it is left as it is.
					if (	joinedQSs.contains(qs)	&&
							isSimpleReferenceString(expr)
							)
					{
						HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
						for (IQuerySubject srcQS : qs.getSourceQuerySubject())
						{
							IMetadata srcObj = getSourceObjectFromSourceQuerySubject((MoserQuerySubject)srcQS, expr, null);
							if (srcObj != null)
								srcObjs.add(srcObj);
						}
						if (srcObjs.size() == 1)
						{
							resolveExpressionFromSourceObject(qi, null, srcObjs.iterator().next());
						}
						else if (srcObjs.size() > 1)
						{
							qi.setValid(false);
						}
					}
				}
			}
		}

		// Dimensions are built only on the top-level pass; they depend on query items and source
		// query subjects resolved by the two loops above.
		if (bTop)
		{
			// build hierarchies and levels for the dimensions
			for (ExpressionResolveContext c : objectToResolve)
			{
				if (c.objResolve instanceof MoserDimension)
				{
					MoserDimension dim = (MoserDimension)c.objResolve;
					MoserQuerySubject qs = (MoserQuerySubject)c.parentChain.get(0);
					// getting the identifier and the query subject 
					String hierId = (String)c.jsonDef.get("identifier");
					// create default hierarchy
					MoserHierarchy hier = createMoserHierarchy(metadataConnection, dim, hierId, qs, c.moserModule);
					
					if ("itemHierarchy".equals(c.jsonType))
					{
						// iterate through all the levels defined
						boolean bLocalRefs = true;
						JSONArray objs = (JSONArray)c.jsonDef.get("localRef");
						// Without "localRef" the plain "ref" array is used, whose entries are bare
						// strings serving as both item name and level identifier.
						if (objs == null)
						{ 
							bLocalRefs = false;
							objs = (JSONArray)c.jsonDef.get("ref");
						}
						MoserLevel qiLvl = null;
						// The level index is passed as a one-element array so createMoserLevel can
						// advance it; levels are numbered from 1 because the root "all" level
						// comes first.
						int[] index = new int [] {1};
						for (Object o : objs)
						{
							String refQI;
							String lvlId;
							if (bLocalRefs)
							{
								JSONObject jObj = (JSONObject)o;
								refQI = (String)jObj.get("ref");

								lvlId = (String)jObj.get("identifier");
								// A local ref without its own identifier takes the referenced item
								// name as the level name.
								if (lvlId == null)
									lvlId = refQI;
							}
							else
								lvlId = refQI = (String)o;

							// getting the query item reference
							MoserQueryItem refQIObj = (MoserQueryItem)getQueryItemByName(qs, refQI);
							if (refQIObj == null)
							{
								throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refQI);
							}
							

							qiLvl = createMoserLevel(metadataConnection, hier, lvlId, index, refQIObj, qs, c.moserModule);
						}
						// Throws a NullPointerException if the ref list is empty, since qiLvl
						// stays null; the last level created is the leaf.
						qiLvl.bLeaf = true;

						// calculatedMember
						JSONArray calcMembers = (JSONArray)c.jsonDef.get("calculatedMember");
						if (calcMembers != null && calcMembers.size() > 0)
						{
							for (int i = 0; i < calcMembers.size(); ++i)
							{
								JSONObject calc = (JSONObject)calcMembers.get(i);
								String calcId = (String)calc.get("identifier");
								MoserMember cMember = new MoserMember(metadataConnection.getNextId(), calcId);
								cMember.expr = (String)calc.get("expression");
								hier.calculatedMembers.add(cMember);
								// Calculated members are named under the hierarchy, e.g. hierarchy
								// unique id "m.qs.h" and identifier "c1" give "m.qs.h.c1".
								cMember.v5UniqueName = hier.getV5UniqueName() + "." + calcId;
								cMember.uniqueId = hier.getUniqueID() + "." + calcId;
								c.moserModule.registerExpressionObject(cMember.getUniqueID(), cMember);

								String label = (String)calc.get("label");
								if (label != null)
									cMember.caption = label;
								cMember.hier = hier;
							}
						}
					}
					else
					{
						// iterate through all the levels defined
						JSONArray refs = (JSONArray)c.jsonDef.get("segment");

						MoserLevel qiLvl = null;
						int[] index = new int [] {1};
						for (Object o : refs)
						{
							// getting the reference query item
							JSONObject ref = (JSONObject)o;
							String refQI = (String)ref.get("ref");
							MoserQueryItem refQIObj = (MoserQueryItem)getQueryItemByName(qs, refQI);
							if (refQIObj == null)
							{
								throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refQI);
							}

							String lvlId = (String)ref.get("identifier");
							
							qiLvl = createMoserLevel(metadataConnection, hier, lvlId, index, refQIObj, qs, c.moserModule);
						}
						// As above, an empty "segment" array leaves qiLvl null and this line
						// throws.
						qiLvl.bLeaf = true;
					}
				}
			}
		}
	}

	protected static MoserHierarchy createMoserHierarchy(MoserMetadataConnection metadataConnection, 
			MoserDimension dim, String hierId, 
			MoserQuerySubject qs, MoserModule module)
	{
		// adding the dimension to the default cube
		if (metadataConnection.cube == null)
			metadataConnection.cube = new MoserCube(metadataConnection);
		metadataConnection.cube.addDimension(dim);

		// setting a default hierarchy
		MoserHierarchy hier = new MoserHierarchy(metadataConnection.getNextId(), hierId);
		// The hierarchy unique id is the query subject unique id plus the hierarchy name, e.g.
		// "m.Sales" and "Product" give "m.Sales.Product"; levels and members are then named under
		// it.
		hier.setUniqueID(qs.getUniqueID() + "." + hier.getName());
		dim.defaultHierarchy = hier;
		hier.parentDimension = dim;
		hier.simpleV5UniqueName = qs.getName() + "." + hier.getName();
		if (module != null)
			module.registerExpressionObject(hier.getUniqueID(), hier);

		// now adding the root level to the hierarchy
		MoserLevel allLvl = new MoserLevel(metadataConnection.getNextId(), "all");
		allLvl.properties.put("isManual", "true");
		allLvl.setUniqueID(hier.getUniqueID() + "." + allLvl.getName());
		if (module != null)
			module.registerExpressionObject(allLvl.getUniqueID(), allLvl);
		hier.levels.add(allLvl);
		allLvl.parentHierarchy = hier;
		allLvl.bRoot = true;
		
		// creating default members
		MoserMember allMUN = new MoserMember(metadataConnection.getNextId(), "all");
		hier.defaultMember = allMUN;
		allMUN.level = allLvl;
		
		return hier;
	}

	protected static MoserLevel createMoserLevel(MoserMetadataConnection metadataConnection, 
			MoserHierarchy hier, 
			String lvlId, int[] index, MoserQueryItem refQIObj, 
			MoserQuerySubject qs,
			MoserModule module)
	{
		MoserLevel qiLvl = new MoserLevel(metadataConnection.getNextId(), lvlId);

		qiLvl.setUniqueID(hier.getUniqueID() + "." + qiLvl.getName());
		if (module != null)
			module.registerExpressionObject(qiLvl.getUniqueID(), qiLvl);

		hier.levels.add(qiLvl);
		qiLvl.parentHierarchy = hier;
		// Takes the current index and advances it, so consecutive calls on one hierarchy number
		// their levels 1, 2, 3 and so on.
		qiLvl.levelIndex = index[0];
		++index[0];
		// "copy" the first query item as level key
		MoserQueryItemOfLevel lvlQI = new MoserQueryItemOfLevel(metadataConnection.getNextId(), refQIObj.getName());
		lvlQI.nullable = refQIObj.isNullable();
		qiLvl.queryItems.add(lvlQI);
		lvlQI.level = qiLvl;
		lvlQI.dataType = refQIObj.getDataType();							
		// The level key item serves as both business key and member caption.
		lvlQI.roles.add(RoleTypeEnum.BUSINESS_KEY.toV5Keyword());
		lvlQI.roles.add(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());
		lvlQI.expression = refQIObj.getV5UniqueName();
		// explicit sort order for the level key?
		
		IFacet facet = refQIObj.getFacet();
		// Sort items are copied only when the facet is enabled, explicitly set by the modeler and
		// not empty.
		if (	facet != null && 
				facet.isEnabled() && 
				facet.isExplicitlySetByModeler() && 
				facet.getSortItems().length > 0)
		{
			// Maps a source item unique id to its level item so that each source appears only once
			// in the level, even when the key item or a repeated item is named in several sort
			// items.
			HashMap<String, MoserQueryItemOfLevel> seen = new HashMap<String, MoserQueryItemOfLevel>();
			seen.put(refQIObj.getUniqueID(), lvlQI);
			for (ISortItem s : facet.getSortItems())
			{
				String refSortQI = s.getRefObject();
				MoserQueryItemOfLevel lvlQISort = seen.get(refSortQI);
				if (lvlQISort == null)
				{
					// Sort references are matched by unique id, while level references elsewhere
					// are matched by name.
					MoserQueryItem refQIObjSort = (MoserQueryItem)getQueryItemByUniqueID(qs, refSortQI);
					if (refQIObjSort == null)
					{
						throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refSortQI);
					}
					lvlQISort = new MoserQueryItemOfLevel(metadataConnection.getNextId(), refQIObjSort.getName());
					lvlQISort.nullable = refQIObjSort.isNullable();
					seen.put(refSortQI, lvlQISort);
					qiLvl.queryItems.add(lvlQISort);
					lvlQISort.level = qiLvl;
					lvlQISort.dataType = refQIObjSort.getDataType();							
					lvlQISort.expression = refQIObjSort.getV5UniqueName();
				}
				MoserSortItem lvlSortItem = new MoserSortItem(UniqueNameGenerator.createUniqueName(lvlQISort.getName()), s.getSort(), s.getNullPlacement());
				lvlSortItem.refQueryItemOfLevel = lvlQISort;
				qiLvl.sortItems.add(lvlSortItem);
			}
		}

		return qiLvl;
	}


	protected static IMetadata getQueryItemByName(MoserQuerySubject qs, String name)
	{
		for (IMetadata qi : qs.getQueryItemsAndMeasures())
		{
			// Returns the first match by name, so when names repeat only the first item can be
			// found.
			if (qi.getName().equals(name))
				return qi;
		}

		return null;
	}

	protected static IMetadata getQueryItemByUniqueID(MoserQuerySubject qs, String uId)
	{
		for (IMetadata qi : qs.getQueryItemsAndMeasures())
		{
			if (qi.getUniqueID().equals(uId))
				return qi;
		}

		return null;
	}

	/**
	 * Returns the metadata object (ref query item/calculation) that could be referenced by the 1-part or 2-part form of the expression
	 * e.g. expression would be "product_brand" for Sales (product)."product_brand"
	 * e.g. or "Sales (product)"."product_brand"
	 *   the source QS would be "Sales (product)"
	 */
	protected static IMetadata getSourceObjectFromSourceQuerySubject(MoserQuerySubject srcQS, String expr, String[] onePartName)
	{
		expr =  expr.trim();
		// Names are split on every dot, so a quoted name that contains a dot yields extra parts
		// and no match.
		String[] nameParts = expr.split("\\.");
		// Only one-part or two-part names are resolved; anything longer returns null.
		if (nameParts.length > 2)
			return null;

		if (nameParts.length == 2)
		{
			if (srcQS.getName().equals(nameParts[0]))
			{
				// expr look like <QS name>.<item name>
				for (IMetadata srcQI : getIdentifiableItems(srcQS))
				{
					if (srcQI.getName().equals(nameParts[1]))
					{
						return srcQI;
					}
				}
			}
		}
		else
		{
			// expr look like <item name>
			for (IMetadata srcQI : getIdentifiableItems(srcQS))
			{
				if (srcQI.getName().equals(nameParts[0]))
				{
					// For a one-part match the bare name is written back to onePartName[0] when
					// the caller supplies an array.
					if (onePartName != null)
						onePartName[0] = nameParts[0];
					return srcQI;
				}
			}
		}
		
		return null;
	}
	
	private static List<IMetadata> getIdentifiableItems(MoserQuerySubject srcQS)
	{
		// Calculations are appended to the list returned by the query subject, so whether that
		// list is a copy decides whether the query subject changes too.
		List<IMetadata> items = srcQS.getQueryItemsAndMeasures();
		items.addAll(srcQS.getCalculations());
		return items;
	}
	
	/**
	 * Resolves the source query subjects of an operation or join query subject
	 * and, for a join query subject, its preferred joins.
	 */	
	protected static void resolveQuerySubjectSourceRefs(ExpressionResolveContext c, MoserEnv env)
	{
		MoserQuerySubject qs = (MoserQuerySubject)c.objResolve;
		JSONObject jQS = c.jsonDef;
		JSONObject operation = null;
		QsClassifierType classifier = qs.getClassifier();
		if (classifier == QsClassifierType.OPERATION_QUERY_SUBJECT)
		{
			operation = (JSONObject)jQS.get("queryOperation");
		}
		else if (classifier == QsClassifierType.JOIN_QUERY_SUBJECT)
		{
			operation = (JSONObject)jQS.get("joinOperation");
		}
		else
		{
			return; // no references to resolve
		}
		
		// sourceQuerySubject
		JSONArray queryRef = (JSONArray)operation.get("queryRef");
		if (notEmptyArray(queryRef))
		{
			for (int i = 0; i < queryRef.size(); ++i)
			{
				String r = (String)queryRef.get(i);
				// A reference is looked up first as "alias.name" in an imported module, then as a
				// name in this module.
				IMetadata srcObj = getSourceQuerySubjectRelationshipFromSourceModule(c.moserModule, c.userPassport, c.cookiesToMoser, r, env);
				if (srcObj == null)
				{
					srcObj = c.moserModule.getQuerySubjectOrRelationshipThis(r);
				}
				// A reference that resolves to a relationship, or to nothing, is skipped here.
				if (srcObj instanceof IQuerySubject)
					qs.addSourceQuerySubject(srcObj);
			}
		}

		if (classifier == QsClassifierType.JOIN_QUERY_SUBJECT)
		{
			// handle preferred join link
			JSONArray joins = (JSONArray)operation.get("relationship");
			if (notEmptyArray(joins))
			{
				for (int i = 0; i < joins.size(); ++i)
				{
					JSONObject jR = (JSONObject)joins.get(i);
					// Preferred join names are prefixed with the query subject name, e.g. "Sales"
					// and "j1" give "Sales_j1", which keeps them apart from joins of other query
					// subjects.
					String name = qs.getName() + "_" + (String)jR.get("identifier");
					MoserRelationship r = createRelationshipWithCheck(c.moserModule, jR, name);
					// Preferred joins are given the BothEndsInFolder weight for the join path
					// finder.
					r.setJoinWeight(RQPJoinPathFinder.Weight.BothEndsInFolder);
					qs.addPreferredJoin(r);
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////
	//
	// JSON "itemNormalization" helper
	//
	///////////////////////////////////////////////////////////
	protected static void resolveItemNormalization(MoserQuerySubject qs, JSONObject itemNorm)
	{
		JSONArray jGroups = (JSONArray)itemNorm.get("itemNormalizationGroup");
		if (jGroups == null)
			return;
		ArrayList<MoserItemNormalizationGroup> groups = new ArrayList<MoserItemNormalizationGroup>();
		if (notEmptyArray(jGroups))
		{
			// All identified groups are created in a first pass so that a parentGroupRef can point
			// to a group listed later.
			HashMap<String, MoserItemNormalizationGroup> idToGroups = new HashMap<String, MoserItemNormalizationGroup>();
			for (int i = 0; i < jGroups.size(); ++i)
			{
				JSONObject jGP = (JSONObject)jGroups.get(i);
				String id = (String)jGP.get("identifier");
				if (id != null)
				{
					idToGroups.put(id, new MoserItemNormalizationGroup(id));
				}
			}
			for (int i = 0; i < jGroups.size(); ++i)
			{
				// For each group
				
				JSONObject jGP = (JSONObject)jGroups.get(i);
				String id = (String)jGP.get("identifier");
				MoserItemNormalizationGroup grp;
				if (id != null)
				{
					grp = idToGroups.get(id);
				}
				else
				{
					// A group without an identifier cannot be a parent and is built on its own.
					grp = new MoserItemNormalizationGroup(id);
				}
				
				MoserQueryItem kItem = null;
				boolean keyUnique = false;
				boolean keyUseParent = true;
				// read key
				JSONObject jKey = (JSONObject)jGP.get("key");
				if (jKey != null)
				{
					String ref = (String)jKey.get("itemRef");
					IMetadata md = getQueryItemByName(qs, ref);
					if (md == null)
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "referenced item in key is missing: " + ref);
					else
						kItem = (MoserQueryItem)md;
					String sKeyConstraint = (String)jKey.get("keyConstraint");
					String sKeyComposition = (String)jKey.get("keyComposition");
					if ("unique".equals(sKeyConstraint))
						keyUnique = true;
					
					if ("independent".equals(sKeyComposition))
						keyUseParent = false;
				}
				
				// read attributes
				ArrayList<MoserQueryItem> itemRef = new ArrayList<MoserQueryItem>();
				ArrayList<MoserItemNormalizationGroup> parentRef = new ArrayList<MoserItemNormalizationGroup>();
				HashMap<MoserQueryItem, String> sqlOP = null;
				// The key item, when present, is always the first entry in itemRef; SQL operators
				// are recorded only for groups that have a key.
				if (kItem != null)
				{
					itemRef.add(kItem);
					sqlOP = new HashMap<MoserQueryItem, String>();
				}

				JSONArray jAttrs = (JSONArray)jGP.get("attribute");
				// A group needs either a key or at least one attribute.
				if ((jAttrs == null || jAttrs.size() == 0) && kItem == null)
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "empty itemNormalizationGroup.");
				if (jAttrs != null)
				{
					for (int j = 0; j < jAttrs.size(); ++j)
					{
						JSONObject jItemRef = (JSONObject)jAttrs.get(j);
						String ref = (String)jItemRef.get("itemRef");
						IMetadata md = getQueryItemByName(qs, ref);
						// Attribute references to unknown items are silently dropped, while a
						// missing key item or a missing parent group throws.
						if (md != null)
						{
							itemRef.add((MoserQueryItem)md);
							if (sqlOP != null)
							{
								String strSQLOp = (String)jItemRef.get("sqlOperator");
								if (strSQLOp == null)
									strSQLOp = "automatic"; 
								sqlOP.put((MoserQueryItem)md, strSQLOp);
							}
						}
					}
				}
				JSONArray jParentRef = (JSONArray)jGP.get("parentGroupRef");
				if (jParentRef != null)
				{
					for (int j = 0; j < jParentRef.size(); ++j)
					{
						String ref = (String)jParentRef.get(j);
						MoserItemNormalizationGroup parentgrp = idToGroups.get(ref);
						if (parentgrp == null)
							throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "referenced group in parentGroupRef is missing: " + ref);
						else
						{
							parentRef.add(parentgrp);
							// A group named as a parent by any other group is not a leaf.
							parentgrp.bLeaf = false;
						}
					}
				}

				grp.setMoserItemNormalizationGroup(kItem, keyUseParent, itemRef, parentRef, keyUnique, sqlOP);
				
				groups.add(grp);
			}
		}

		// The query subject keeps its previous normalization when no groups were read.
		if (!groups.isEmpty())
			qs.itemNormalization = new MoserItemNormalization(groups, qs.getQueryItemsAndMeasures()); 
	}

	protected static IMetadata getSourceQuerySubjectRelationshipFromSourceModule(IMoserModule module, String userPassport, Map<String, String> cookies, String ref, MoserEnv env)
	{
		String refInQS = ref.trim();
		// possible formats: 
		//			import-module-alias.querysubject
		//			import-module-alias2.relationship
		// SDK format:
		//			split by '.' ==> first element is the name of the imported module (alias)
		//			the rest is the querysubject or relationship (current or imported).
		String[] nameParts = refInQS.split("\\.");
		String[] rtRef = new String [] {null};

		MoserModule subModule = (MoserModule)getImportModuleByAlias(module, nameParts, userPassport, cookies, rtRef, env);
		// The first name part is taken as the import alias; rtRef[0] receives the rest of the name
		// to look up in that module.
		if (subModule != null && rtRef[0] != null)
		{
			return subModule.getQuerySubjectOrRelationshipThis(rtRef[0]);
		}
		return null;
	}


	public static final class ExpressionResolveContext
	{
		private IMetadata objResolve;
		private ArrayList<IMetadata> parentChain;
		private MoserModule moserModule;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private JSONObject jsonDef;
		private String jsonType;
	}
}
