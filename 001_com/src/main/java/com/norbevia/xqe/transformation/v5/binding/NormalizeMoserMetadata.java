/*
 * Rewrites a V5 query bound to Moser metadata so that value unique names become member unique
 * names on Moser levels, and identifier or attribute query items are rebound to their levels where
 * the query uses them as levels. passesNodeCondition calls needNormalizeMoserMetadata, which
 * gathers the query's unique names and model identifiers and decides whether a rewrite is needed.
 * apply then expands data item references and gathers the same nodes again. It exchanges each
 * value unique name for a bound member unique name. It then runs a direct and an indirect
 * query-item-to-level pass over each expression's InfoClass, and the two passes share a
 * level-to-query-item map.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundValueUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqe.transformation.v5.SetV5DataItemIsProjected;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqemoser.MoserLevel;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Normalizes Moser metadata: value unique names become member unique names
 * and query items that are used as levels are bound to their levels.
 */
public class NormalizeMoserMetadata extends Transformation {
	/**
	 * Property key that apply sets on the query. needNormalizeMoserMetadata returns false once it
	 * is TRUE, so a query is rewritten at most once.
	 */
	protected static final String APPLIED = "moserQueryItemToLevel";
	/**
	 * Logical part used when a value unique name has a null logical. It yields the external name
	 * "[all].[]", and the node is tagged with dmrEmptyMUN ASNULL.
	 */
	public static final String EMPTY_VUN = "[]";
	/**
	 * Set-function node types that hasOLAPFunctions searches for. The extended form of this list
	 * also marks the ancestors that make a query item count as used as a level.
	 */
	private static final int[] OLAP_FUNCS = new int[] { 
			V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN,
			V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN, 
			V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN,
			V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN, 
			V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN,
			V5ExpNodeTypeEnum.V5_EXP_UNION_FCN, 
			V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN,
			V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN,
			V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN,
			V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN,
			V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN,
			V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN,
			V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN,
			V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN
		};
	/**
	 * Used by needConvertToLevel and checkMoserLevel but not by hasOLAPFunctions, so a lone
	 * aggregate-within clause does not set the OLAP flag.
	 */
	private static final int[] OLAP_FUNCS_EXT = ArrayUtils.add(OLAP_FUNCS,
			V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);

	/**
	 * Parent types under which a value unique name does not by itself force normalization.
	 * checkMoserLevel also uses these types as ancestor stops.
	 */
	protected static final int[] TYPES_VUN_TO_LITERAL = initializeTypesVunToLiteral();

	private static int[] initializeTypesVunToLiteral() {
		int[] types = { 
				V5ExpNodeTypeEnum.V5_EXP_SET_FCN,
				V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
				V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
		// sorted for the binary search in needNormalizeMoserMetadata
		Arrays.sort(types);
		return types;
	}

	/**
	 * Registers the pass as pass 32 and limits it to QUERY nodes, which is why apply and
	 * needNormalizeMoserMetadata cast the node to V5Query.
	 */
	public NormalizeMoserMetadata() {
		mName = "Normalize Moser Metadata.";
		mPassNumbers = new int[] { 32 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}

	/**
	 * Base class method
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		V5Query query = (V5Query) node;
		// Marked before rewriting, so any later node-condition check on this query returns false.
		query.setPropertyValue(APPLIED, Boolean.TRUE);
		// expand data item references until none are left
		IXQEQueryNode[] diRefs = query
				.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		// The descendants are searched again after each round, because expanding a reference can
		// bring in further references from the referenced data item; the loop ends only when a
		// search finds none.
		while (diRefs.length > 0) {
			for (IXQEQueryNode r : diRefs) {
				ExpandDataItemReferences.processNode(r, environment);
			}
			diRefs = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		}

		HashSet<V5BoundValueUniqueName> vuns = new HashSet<V5BoundValueUniqueName>();
		HashSet<V5BoundMemberUniqueName> muns = new HashSet<V5BoundMemberUniqueName>();
		List<InfoClass> metas = new ArrayList<InfoClass>();
		// A one-element array serves as a mutable out-flag for getVUNAndMUNFromExpr; apply does
		// not read it.
		boolean[] bOLAP = { false };
		getVunAndMunAndMeta(query, vuns, muns, metas, bOLAP);
		XQENodeFactory nf = environment.getNodeFactory();
		// Keyed by level. A later put for the same level replaces the query item, and
		// convertQyeryItemToLevelIndirect reads this map by value.
		HashMap<MoserLevel, MoserQueryItem> moserLevelToQueryItem = new HashMap<MoserLevel, MoserQueryItem>();
		for (V5BoundValueUniqueName vun : vuns) {
			Governors.DMREmptyMUNTreatment emptyMUN = null;
			// The cast holds because needNormalizeMoserMetadata returns false when any collected
			// value unique name is not bound to a MoserQueryItem.
			MoserQueryItem queryItem = (MoserQueryItem) vun.getMetadata();
			MoserLevel level = queryItem.getOrCreateLevel();
			moserLevelToQueryItem.put(level, queryItem);

			String externalMUN = null;
			String logicalPart = vun.getLogical();
			// Example: logical "all" gives level 0 of the hierarchy and "[all]". Logical "[East]"
			// keeps the item's level and gives "[all].[East]", with the native name set to the
			// level unique name followed by "->[all].[East]".
			if ("all".equals(logicalPart)) {
				level = (MoserLevel) level.getHierarchy().getLevel(0);
				externalMUN = "[all]";
			} else {
				String v = logicalPart;
				if (vun.getLogical() == null) {
					v = EMPTY_VUN;
					emptyMUN = Governors.DMREmptyMUNTreatment.ASNULL;
				}
				externalMUN = "[all]." + v;
			}

			V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName) nf
					.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
			v5BoundMemberUniqueName.setExternalMemberUniqueName(externalMUN);
			v5BoundMemberUniqueName.setLevel(level);
			v5BoundMemberUniqueName.setNativeName(level.getV5UniqueName() + "->" + externalMUN);
			v5BoundMemberUniqueName.setLogical(externalMUN);
			if (emptyMUN != null) {
				v5BoundMemberUniqueName.setPropertyValue("dmrEmptyMUN", emptyMUN);
			}
			// Replaces the value unique name node in the tree with the new member unique name
			// node.
			vun.exchange(v5BoundMemberUniqueName);
		}
		// The direct pass runs first because it fills the map and cuts info.mds down to the
		// facet-enabled identifiers and attributes it did not convert. Only those are left for the
		// indirect pass to examine.
		for (InfoClass md : metas) {
			convertQyeryItemToLevel(md, moserLevelToQueryItem);
			convertQyeryItemToLevelIndirect(md, moserLevelToQueryItem);
		}
	}

	/**
	 * Identifier or attribute query items with an enabled facet are rebound to their levels when
	 * needConvertToLevel says their context needs a level. The other facet-enabled ones stay in
	 * info.mds, and every other identifier is dropped from it.
	 */
	protected void convertQyeryItemToLevel(InfoClass info,
			HashMap<MoserLevel, MoserQueryItem> moserLevelToQueryItem) {
		HashSet<V5BoundModelIdentifier> workingSet = new HashSet<V5BoundModelIdentifier>();
		HashSet<V5BoundModelIdentifier> moserFacet = new HashSet<V5BoundModelIdentifier>();
		for (V5BoundModelIdentifier mdObj : info.mds) {
			IMetadata meta = mdObj.getMetadata();
			if (meta == null || meta.isDMR()) {
				continue;
			}
			if (meta instanceof MoserQueryItem) {
				MoserQueryItem moserQI = (MoserQueryItem) meta;
				if (!"identifier".equals(moserQI.getUsage()) && !"attribute".equals(moserQI.getUsage())) {
					continue;
				}
				IFacet f = moserQI.getFacet();
				if (f != null && f.isEnabled()) {
					if(needConvertToLevel(mdObj.getParent(), info)){
						workingSet.add(mdObj);
					}
					else{
						moserFacet.add(mdObj);
					}
				}
			}
		}
		// From here on, info.mds holds only MoserQueryItem-bound identifiers, which the cast in
		// convertQyeryItemToLevelIndirect depends on.
		info.mds = moserFacet;
		for (V5BoundModelIdentifier mdObj : workingSet) {
			IMetadata meta = mdObj.getMetadata();
			MoserQueryItem moserQI = (MoserQueryItem) meta;
			MoserLevel level = moserQI.getOrCreateLevel();
			moserLevelToQueryItem.put(level, moserQI);
			mdObj.setMetadata(level);
		}
	}

	/**
	 * For each remaining identifier, a linear scan of the map finds a level whose query item
	 * equals it. If several levels map to equal items, HashMap iteration order decides which one
	 * is used. The identifier is rebound only when checkMoserLevel sees that level already used
	 * nearby.
	 */
	protected void convertQyeryItemToLevelIndirect(InfoClass info,
			HashMap<MoserLevel, MoserQueryItem> moserLevelToQueryItem) {
		for (V5BoundModelIdentifier mdObj : info.mds) {
			MoserQueryItem moserQI = (MoserQueryItem) mdObj.getMetadata();
			MoserLevel level = null;
			for(Map.Entry<MoserLevel, MoserQueryItem> entry : moserLevelToQueryItem.entrySet()){
				if(moserQI.equals(entry.getValue())){
					level = entry.getKey();
					break;
				}
			}
			if(level != null && checkMoserLevel(level, mdObj, info.top)){
				mdObj.setMetadata(level);
			}
		}
	}
	
	/**
	 * Climbs from obj to the nearest ancestor whose type is in anTypes. It returns null on
	 * reaching the root or anch, which is treated as an exclusive bound. It also returns null when
	 * obj is child 0 of an IF or CASE WHEN clause, or the operand of a simple CASE, so a condition
	 * is not counted as inside the enclosing function.
	 */
	protected IXQEQueryNode getAncestor(IXQEQueryNode obj, IXQEQueryNode anch, HashSet<Integer> anTypes){
		IXQEQueryNode parent = obj.getParent();
		if (parent == null || parent.equals(anch)) {
			return null;
		}
		int tp = parent.getType();
		if(anTypes.contains(tp)){
			return parent;
		}
		else if (tp == V5ExpNodeTypeEnum.V5_EXP_IF_EXP
				|| tp == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
			if (obj.equals(parent.getChild(0))) {
				return null;
			}
		} else if (tp == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) {
			V5CaseExpression caseStm = (V5CaseExpression) parent;
			if (caseStm.getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE) {
				if (obj.equals(parent.getChild(0))) {
					return null;
				}
			}
		}
		return getAncestor(parent, anch, anTypes);
	}
	
	/**
	 * Finds the nearest enclosing OLAP, set, IN or comparison node below anch and gathers what
	 * lies under it. It returns true if a member unique name there is on level, or another model
	 * identifier there is already bound to level. Example: a comparison between a member on level
	 * L and an identifier for L's query item lets that identifier rebind to L.
	 */
	protected boolean checkMoserLevel(MoserLevel level, V5BoundModelIdentifier aMDObj, IXQEQueryNode anch){
		HashSet<Integer> anTypes = new HashSet<Integer>();
		for(int t : OLAP_FUNCS_EXT){
			anTypes.add(t);
		}
		for(int t : TYPES_VUN_TO_LITERAL){
			anTypes.add(t);
		}
		
		IXQEQueryNode an = getAncestor(aMDObj, anch, anTypes);
		if(an == null){
			return false;
		}
		
		InfoClass info = new InfoClass();
		info.top = an;
		HashSet<V5BoundValueUniqueName> vuns = new HashSet<V5BoundValueUniqueName>();
		HashSet<V5BoundMemberUniqueName> muns = new HashSet<V5BoundMemberUniqueName>();
		boolean[] bOLAP = { false };
		// Fresh collections are used here, so nothing leaks into the sets built by apply.
		// Referenced data items are followed as well.
		getVUNAndMUNFromExpr(an, vuns, muns, info, bOLAP);
		for(V5BoundMemberUniqueName mun : muns){
			ILevel lvl = mun.getLevel();
			if(level.equals(lvl)){
				return true;
			}
		}
		for (V5BoundModelIdentifier mdObj : info.mds) {
			// The identifier being tested is skipped so it cannot match itself.
			if(aMDObj.equals(mdObj)){
				continue;
			}
			IMetadata meta = mdObj.getMetadata();
			if(level.equals(meta)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Base class method
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!needNormalizeMoserMetadata(environment, node)) {
			traceNodeCondition(false, "no need to normalize Moser metadata.", trace);
			return false;
		}
		traceNodeCondition(true, "need to normalize Moser metadata.", trace);
		return true;
	}

	/**
	 * Collects the names of data items projected by every result definition that references this
	 * query. Names referenced by sort items are also added to the caller's sortDI set. The code
	 * expects the query to sit under a QUERYSET.
	 */
	protected HashSet<String> getProjectedDataItems(V5Query query, HashSet<String> sortDI) {
		HashSet<String> rt = new HashSet<String>();
		V5QuerySet v5QuerySet = (V5QuerySet) query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		List<V5QueryResultDefinition> qrds = v5QuerySet.getReferencedQRDs(query);
		int[] types = { V5NodeTypeEnum.DATAITEMREF,
				V5NodeTypeEnum.SORTITEM,
				V5NodeTypeEnum.VALUESET };
		for (V5QueryResultDefinition qrd : qrds) {
			IXQEQueryNode[] nodes = qrd.getDescendantsOfTypes(types, false);
			for (IXQEQueryNode n : nodes) {
				String dataItemName = SetV5DataItemIsProjected.getDataItemName(n);
				if (dataItemName != null) {
					rt.add(dataItemName);
				}
				if(n.getType() == V5NodeTypeEnum.SORTITEM){
					V5SortItem sortItem = (V5SortItem)n;
					dataItemName = sortItem.getRefDataItem();
					if (dataItemName != null) {
						sortDI.add(dataItemName);
					}
				}
			}
		}
		return rt;
	}

	/**
	 * Per-root scratch data. mds holds the model identifiers found, top is the root expression,
	 * and bProj is whether a root data item is projected. v5DIToRef maps each referenced data item
	 * to the reference nodes that point at it, so needConvertToLevel can climb from a data item to
	 * its uses.
	 */
	protected static final class InfoClass {
		protected HashSet<V5BoundModelIdentifier> mds = new HashSet<V5BoundModelIdentifier>();
		protected IXQEQueryNode top = null;
		protected boolean bProj = false;
		protected HashMap<V5DataItem, HashSet<V5BoundDataItemReference>> v5DIToRef = 
				new HashMap<V5DataItem, HashSet<V5BoundDataItemReference>>();
	}

	/**
	 * Roots are projected or sort-referenced data items, detail filters, summary filters and
	 * slicers; other data items are skipped. Value and member unique names accumulate across all
	 * roots, while each root gets its own InfoClass, which is kept only if it found model
	 * identifiers.
	 */
	protected void getVunAndMunAndMeta(V5Query query, HashSet<V5BoundValueUniqueName> vuns,
			HashSet<V5BoundMemberUniqueName> muns, List<InfoClass> metas, boolean[] bOLAP) {
		HashSet<String> sortDI = new HashSet<String>();
		HashSet<String> projectedDataItems = getProjectedDataItems(query, sortDI);
		V5Selection v5selection = query.getV5Selection();
		IXQEQueryNode[] dataItems = v5selection
				.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
		for (IXQEQueryNode di : dataItems) {
			V5DataItem v5DI = (V5DataItem) di;
			String diName = v5DI.getNameProperty();
			if (projectedDataItems.contains(diName) || sortDI.contains(diName)) {
				InfoClass info = new InfoClass();
				// A data item that is only sorted on gets bProj false, so needConvertToLevel never
				// counts it as a projected level at its top.
				info.bProj = projectedDataItems.contains(diName) ;
				info.top = v5DI;
				getVUNAndMUNFromExpr(di, vuns, muns, info, bOLAP);
				if (!info.mds.isEmpty()) {
					metas.add(info);
				}
			}
		}

		IXQEQueryNode[] filters = query.getV5DetailFilters();
		for (IXQEQueryNode f : filters) {
			InfoClass info = new InfoClass();
			info.top = f;
			getVUNAndMUNFromExpr(f, vuns, muns, info, bOLAP);
			if (!info.mds.isEmpty()) {
				metas.add(info);
			}
		}
		IXQEQueryNode[] sumFilters = query.getV5SummaryFilters();
		for (IXQEQueryNode sf : sumFilters) {
			InfoClass info = new InfoClass();
			info.top = sf;
			getVUNAndMUNFromExpr(sf, vuns, muns, info, bOLAP);
			if (!info.mds.isEmpty()) {
				metas.add(info);
			}
		}

		IXQEQueryNode[] slicers = query.getV5Slicers();
		for (IXQEQueryNode sl : slicers) {
			InfoClass info = new InfoClass();
			info.top = sl;
			getVUNAndMUNFromExpr(sl, vuns, muns, info, bOLAP);
			if (!info.mds.isEmpty()) {
				metas.add(info);
			}
		}
	}

	/**
	 * Recurses into each data item reached by a bound reference and records the reference in info.
	 * This puts identifiers from referenced items in the same InfoClass as the root.
	 */
	protected void getVUNAndMUNFromExpr(IXQEQueryNode exp, HashSet<V5BoundValueUniqueName> vuns,
			HashSet<V5BoundMemberUniqueName> muns, InfoClass info, boolean[] bOLAP) {
		IXQEQueryNode[] refs = exp.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
		for (IXQEQueryNode ref : refs) {
			V5BoundDataItemReference diRef = (V5BoundDataItemReference)ref;
			V5DataItem refDI = diRef.getRefDataItem();
			if(refDI != null){
				HashSet<V5BoundDataItemReference> refToDI = info.v5DIToRef.get(refDI);
				if(refToDI == null){
					refToDI = new HashSet<V5BoundDataItemReference>();
					info.v5DIToRef.put(refDI, refToDI);
				}
				refToDI.add(diRef);
				getVUNAndMUNFromExpr(refDI, vuns, muns, info, bOLAP);
			}
		}
		int[] types = {V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME,
					V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME,
					V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
		IXQEQueryNode[] nodes = exp.getDescendantsOfTypes(types, true);
		for(IXQEQueryNode n : nodes){
			int t = n.getType();
			if(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME == t){
				vuns.add((V5BoundValueUniqueName)n);
			}
			else if(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME == t){
				muns.add((V5BoundMemberUniqueName)n);
			}
			else{
				info.mds.add((V5BoundModelIdentifier)n);
			}
		}
		// The flag is sticky: once an expression has OLAP functions, later expressions are not
		// scanned.
		if(!bOLAP[0]){
			bOLAP[0] = hasOLAPFunctions(exp);
		}		
	}

	/**
	 * Rejects when the query was already applied, is a relational subquery, or is not on a Moser
	 * connection, or when the connection has an FM package. Any value unique name not bound to a
	 * MoserQueryItem also rejects. Otherwise an "all" logical, a parent outside
	 * TYPES_VUN_TO_LITERAL, or a mix of value and member names is enough.
	 */
	protected boolean needNormalizeMoserMetadata(PlanningEnvironment environment,
			IXQEQueryNode node) {
		V5Query query = (V5Query) node;
		Boolean b = (Boolean) node.getPropertyValue(APPLIED);
		if(Boolean.TRUE.equals(b)){
			return false;
		}
		if (query.isRelationalSubquery()) {
			return false;
		}
		MetadataConnection mdConn = environment.getMetadataConnection();
		if(!(mdConn instanceof MoserMetadataConnection)){
			return false;
		}
		MoserMetadataConnection moserConnection = (MoserMetadataConnection) mdConn;
		if (moserConnection.hasFMPackage()) {
			return false;
		}
		
		HashSet<V5BoundValueUniqueName> vuns = new HashSet<V5BoundValueUniqueName>();
		HashSet<V5BoundMemberUniqueName> muns = new HashSet<V5BoundMemberUniqueName>();
		List<InfoClass> metas = new ArrayList<InfoClass>();
		boolean[] bOLAP = { false };
		getVunAndMunAndMeta(query, vuns, muns, metas, bOLAP);
		boolean rt = false;
		for (V5BoundValueUniqueName vun : vuns) {
			IMetadata meta = vun.getMetadata();
			if (!(meta instanceof MoserQueryItem)) {
				return false;
			}
			if ("all".equals(vun.getLogical())) {
				rt = true;
			}
			
			IXQEQueryNode parent = vun.getParent();
			int type = parent.getType();
			// The binary search relies on the sort done in initializeTypesVunToLiteral, and a
			// negative index means the parent type is absent.
			int idx = Arrays.binarySearch(TYPES_VUN_TO_LITERAL, type);
			if(idx < 0){
				rt = true;
			}
		}
		if(rt){
			return rt;
		}
		if(!vuns.isEmpty() && !muns.isEmpty()){
			return true;
		}

		boolean hasRelNoMeasure = false;
		boolean hasDMR = false;
		for (InfoClass info : metas) {
			for (V5BoundModelIdentifier mdObj : info.mds) {
				IMetadata meta = mdObj.getMetadata();
				// Any model identifier without metadata stops normalization for the whole query.
				if (meta == null) {
					return false;
				}
				if (meta.isDMR()) {
					hasDMR = true;
					continue;
				}
				if (meta instanceof MoserQueryItem) {
					MoserQueryItem moserQI = (MoserQueryItem) meta;
					hasRelNoMeasure |= queryItemUsedAsLevel(mdObj, moserQI, info);
				}
			}
		}

		// Example: with DMR metadata present and no value names, a query item used as a level
		// still triggers normalization. Without DMR, such an item also needs member names or OLAP
		// functions.
		if (hasDMR) {
			return !vuns.isEmpty() || hasRelNoMeasure;
		}

		if (hasRelNoMeasure) {
			return !muns.isEmpty() || bOLAP[0];
		}
		return false;
	}
	
	/**
	 * True only for identifier or attribute usage with an enabled facet, and only when the parent
	 * context needs a level.
	 */
	private boolean queryItemUsedAsLevel(IXQEQueryNode boundID, MoserQueryItem moserQI, InfoClass info){
		if ("identifier".equals(moserQI.getUsage()) ||
			"attribute".equals(moserQI.getUsage())) {
			IFacet f = moserQI.getFacet();
			if(f != null && f.isEnabled()){
				return needConvertToLevel(boundID.getParent(), info);
			}
		}
		return false;
	}
	
	/**
	 * Climbs toward info.top. At top, only a projected data item whose aggregate is null, "none"
	 * or "automatic" counts. An OLAP ancestor gives true, filter nodes give false, and EXPRESSION
	 * nodes are passed through. A referenced data item continues from each reference's parent and
	 * returns true if any does; an unreferenced one climbs unless it sits under SELECTION. Any
	 * other node type gives false.
	 */
	private boolean needConvertToLevel(IXQEQueryNode obj, InfoClass info){
		if(obj == null){
			return false;
		}
		if (obj.equals(info.top)) {
			int topType = info.top.getType();
			if(topType ==  V5NodeTypeEnum.DATAITEM && info.bProj){
				V5DataItem topDI = (V5DataItem)info.top;
				String aggr = topDI.getAggregateProperty();
				return aggr == null || "none".equals(aggr) || "automatic".equals(aggr);
			}
			return false;
		}
		int tp = obj.getType();
		if(IntStream.of(OLAP_FUNCS_EXT).anyMatch(x -> x == tp)){
			return true;
		}
		else if (tp == V5NodeTypeEnum.FILTEREXPRESSION ||
				tp == V5NodeTypeEnum.DETAILFILTER ||
				tp == V5NodeTypeEnum.SUMMARYFILTER) {
			return false;
		} else if (tp == V5NodeTypeEnum.EXPRESSION) {
			return needConvertToLevel(obj.getParent(), info);
		} else if (tp == V5NodeTypeEnum.DATAITEM) {
			HashSet<V5BoundDataItemReference> dIRefs = info.v5DIToRef.get((V5DataItem)obj);
			if(dIRefs != null){
				for(IXQEQueryNode p : dIRefs){
					if(needConvertToLevel(p.getParent(), info)){
						return true;
					}
				}
				return false;
			}
			IXQEQueryNode parent = obj.getParent();
			if(parent == null || parent.getType() == V5NodeTypeEnum.SELECTION){
				return false;
			}
			return needConvertToLevel(parent, info);
		}
		return false;
	}

	/**
	 * Uses the base list without the aggregate-within clause.
	 */
	protected boolean hasOLAPFunctions(IXQEQueryNode node){
		IXQEQueryNode[] olaps =  node.getDescendantsOfTypes(OLAP_FUNCS, false);
		return olaps.length > 0;
	}
}
