/*
 * Substitutes a bound member unique name that refers to a ROLAP calculated member with that
 * member's own V5 expression, unwound and wrapped in a V5 member function. passesNodeCondition
 * decides which nodes qualify: it rejects metadata queries, non-ROLAP queries and members under a
 * children function, then checks the member against the ROLAP cube while holding a cube
 * reservation. applyImplementation finds the member's definition on the hierarchy, drops the node
 * from the request's pending MUN map and works out a solve order. startUnwind then guards against
 * recursion with the loop-detection chain, parses, binds and unwinds the expression, and replaces
 * it with a null literal when it touches inaccessible metadata. createV5MemberFunction finally
 * wraps the result and tags it with properties for the later MDX transformation.
 */
package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5ROLAPRelativeTimeMember;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculatedMember;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;
import java.util.Map;

public class SubstituteROLAPCalculatedMemberWithModelExp extends SubstituteDMRMeasureWithModelExp {

    // transformation props
    protected static final String PROP_STRING_NAME = "calcMemberName";
    protected static final String PROP_STRING_EXPRESSION = "expression";
    protected static final String PROP_STRING_SOLVE_ORDER = "solveOrder";
    /**
     * Property key under which createV5MemberFunction stores the member's level on the member
     * function it builds.
     */
    protected static final String PROP_OBJ_LEVEL = "level";
    protected static final String PROP_STR_V5MUN = "v5MUN";

    // indicate a node is created from ROLAP calc member for enabling further processing.
    public static final String CREATEDFROMROLAPCALCULATEDMEMBER = "createdFromROLAPCalcMember";

    // Indicate the transformed v5MUN
    public static final String ORIGINALV5MUN = "originalV5MUN";

    /**
     * Registers the rule to run in pass 4 and only for bound member unique name nodes, which is
     * what lets both overridden methods cast the node without checking.
     */
    public SubstituteROLAPCalculatedMemberWithModelExp() {
        mName = "SubstituteROLAPCalculatedMemberWithModelExp";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    @Override
    protected void applyImplementation(IXQEQueryNode node, PlanningEnvironment environment, LoopDetectionChain ldc) {
        V5BoundMemberUniqueName uniqueName = (V5BoundMemberUniqueName) node;
        ILevel level = uniqueName.getLevel();
        IHierarchy hierarchy = level.getHierarchy();

        // get the calculated member definition
        List<IMember> calcMembers = hierarchy.getCalculatedMembers();
        // Matches the node's externalMun against the hierarchy's calculated members. This relies
        // on passesNodeCondition having already matched the same property against the same list,
        // so a definition is expected to be found.
        ICalculatedMember mfwCalcMember = null;
        for (IMember calcMember : calcMembers) {
            String externalName = (String) uniqueName.getPropertyValue("externalMun");
            if (calcMember.getUniqueName().equals(externalName)) {
                mfwCalcMember = (ICalculatedMember) calcMember;
                break;
            }
        }

        RequestEnvironment reqEnv = environment.getRequestEnvironment();
        Map<String, V5MemberUniqueName> munList = reqEnv.getV5Muns();
        String nativeName = uniqueName.getNativeName();
        // remove the node from the list of remaining MUNs to process since we are going to process it 
        if (munList.containsKey(nativeName)) {
            munList.remove(nativeName);
        }

        // A non-negative solver order is kept as is. A negative one becomes null, except for
        // extended members, which get -1. For example, a normal member with order -1 ends with
        // null and so gets no absolute solve order, while an extended member with order -3 ends
        // with -1.
        Integer solveOrder = null;
        if (mfwCalcMember.getSolverOrder() >= 0)
            solveOrder = mfwCalcMember.getSolverOrder();
        // Use the rolap logic
        if (mfwCalcMember.isExtendedCalculatedMember() && solveOrder == null)
            solveOrder = -1;

        // The generated V5 unique name serves as the loop-detection key in startUnwind and is
        // stored as ORIGINALV5MUN on the member function.
        String v5MUN = UniqueNameGenerator.createMemberV5UniqueName(level, mfwCalcMember.getUniqueName());
        String name = mfwCalcMember.getName();
        String v5Expression = mfwCalcMember.getV5Expression();

        // No format is passed from here, so createV5MemberFunction leaves the "format" property
        // unset for nodes handled by this rule.
        startUnwind(node, v5Expression, name, v5MUN, environment, level.getHierarchy(), level, solveOrder, ldc, null,
                mfwCalcMember.isExtendedCalculatedMember());
    }

    protected void startUnwind(IXQEQueryNode node,
            String v5Expression,
            String name,
            String v5MUN,
            PlanningEnvironment environment,
            IHierarchy hierarchy,
            ILevel level,
            Integer solveOrder,
            LoopDetectionChain ldc,
            String format,
            Boolean extendedCalculatedMember) {
        // push fails when this v5MUN is already on the chain, meaning the expression refers back
        // to a member that is still being unwound. The error reports the serialized chain so the
        // cycle can be seen.
        if (!ldc.push(v5MUN)) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, v5MUN, ldc.serialize());
        }
        // Parses the calculated member's expression text into a new V5 value expression tree.
        IXQEQueryNode tree = RQPUtilities.createV5ValueExpression(v5Expression, environment, null);
        // For "normal" ROLAP calulated member, we use the V5 Expression node for transforming the V5 node.
        if (!extendedCalculatedMember) {
            // The tree takes the original node's place in its parent, so the bound unique name
            // disappears from the query.
            node.exchange(tree);
        }
        // However for "extended calulated member", we add a V5 RelativeTimeMember node to the query
        // and add the V5 Expression node as one of the children of that member node.
        else {
            // Here the original node stays where it is. The expression instead lives under a new
            // relative-time member attached directly to the query.
            XQENodeFactory factory = environment.getNodeFactory();
            IXQEQueryNode query = node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            // Create V5 RelativeTimeMember node
            V5ROLAPRelativeTimeMember v5ROLAPRelativeTimeMember = (V5ROLAPRelativeTimeMember) factory
                    .createNode(V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER);
            query.addChild(v5ROLAPRelativeTimeMember);
            // Copy the externalMun propety into V5 RelativeTimeMember node.
            v5ROLAPRelativeTimeMember.setPropertyValue("externalMun", node.getPropertyValue("externalMun"));
            v5ROLAPRelativeTimeMember.addChild(tree);
        }

        // The bound and unwound result may be a different root, so tree is reassigned before the
        // accessibility checks.
        tree = bindAndUnwindExpression(tree, environment, ldc);

        // Once we have unwound the expression, we will check the resulting tree to see if it contains
        // any InAccessible() references.  If it does, then we'll replace the whole tree with an
        // InAccessible() expression.
        boolean containInAccessibleRefrences = false;
        // Model identifiers are scanned first. Member unique names are scanned only when no
        // inaccessible model identifier was found, and each scan stops at its first inaccessible
        // MFW reference.
        IXQEQueryNode[] allV5NodesToCheck = tree.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode oneV5Node : allV5NodesToCheck) {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) oneV5Node;
            IMetadata metadata = identifier.getMetadata();
            if (metadata.isMFW() && !metadata.isAccessible()) {
                containInAccessibleRefrences = true;
                break;
            }
        }
        if (!containInAccessibleRefrences) {
            allV5NodesToCheck = tree.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, true);
            for (IXQEQueryNode oneV5Node : allV5NodesToCheck) {
                V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName) oneV5Node;
                IMetadata metadata = mun.getMetadata();
                if (metadata.isMFW() && !metadata.isAccessible()) {
                    containInAccessibleRefrences = true;
                    break;
                }
            }
        }
        // Balances the push above, so sibling expressions that reuse this member later are not
        // reported as loops.
        ldc.pop();
        // If we found an InAccessible simply exchange the expression to return InAccessible.
        if (containInAccessibleRefrences) {
            XQENodeFactory factory = environment.getNodeFactory();
            // An inaccessible result is represented by a null literal. The exchange puts it
            // wherever the tree currently sits: at the original node's position, or under the
            // relative-time member.
            IXQEQueryNode inAccessibleNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
            tree.exchange(inAccessibleNode);
            tree = inAccessibleNode;
        }

        // Now that we have unwound the expression, we create the V5 member function for it.
        createV5MemberFunction(tree, name, v5MUN, environment, hierarchy, level, solveOrder, format);
    }

    protected void createV5MemberFunction(IXQEQueryNode node,
            String name,
            String v5MUN,
            PlanningEnvironment environment,
            IHierarchy hierarchy,
            ILevel level,
            Integer solveOrder,
            String format) {
        // The utility builds the member function around the unwound expression and gives it v5MUN
        // as its unique name and name as its caption argument.
        V5MemberFunction memberFunction = V5ToCogMDXUtilities.createV5MemberExpression(node,
                environment,
                v5MUN,
                name, // name for the member
                null);

        IXQENodeFactory factory = environment.getNodeFactory();
        // Adds a bound identifier for the owning hierarchy as a child, so the member function
        // records which hierarchy the calculated member belongs to.
        V5BoundModelIdentifier hierarchyNode = (V5BoundModelIdentifier) factory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        hierarchyNode.setMetadata(hierarchy);
        hierarchyNode.setIdentifier(hierarchy.getV5UniqueName());
        memberFunction.addChild(hierarchyNode);

        memberFunction.setPropertyValue(CREATEDFROMROLAPCALCULATEDMEMBER, Boolean.TRUE);
        memberFunction.setPropertyValue(ORIGINALV5MUN, v5MUN);

        // Add properties so MDX transformation knows certain attributes.
        if (format != null) {
            memberFunction.setPropertyValue("format", format);
        }

        if (level != null) {
            memberFunction.setPropertyValue(PROP_OBJ_LEVEL, level);
        }

        // Only a non-null solve order is applied, and it is then marked absolute. An extended
        // member with no own order therefore ends up with absolute solve order -1.
        if (solveOrder != null) {
            memberFunction.setSolveOrder(solveOrder);
            memberFunction.setAbsoluteSolveOrder(Boolean.TRUE);
        }

        // The environment may not have a cube name yet, so we add it here.
        if (environment.getCubeName() == null) {
            // Add the cube name for CM transformation
            String cubeName = hierarchy.getDimension().getCube().getName();
            environment.setCubeName(cubeName);
        }
        // With the default hook below this is always null, so no rollup aggregate is set unless an
        // overriding class returns a rule string, which is converted through valueOfV5String.
        String aggregateRule = getROLAPCalculatedMeasureAggregateRule(v5MUN, environment);
        if (aggregateRule != null) {
            V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum.valueOfV5String(aggregateRule);
            memberFunction.setRollupAggregate(rollupAggregate);
        }
    }

    /**
     * Default hook: returns null, which means no rollup aggregate rule for the calculated member.
     */
    protected String getROLAPCalculatedMeasureAggregateRule(String calcUniqueName, PlanningEnvironment environment) {
        return null;
    }

    /**
     * Finds the hierarchy by unique name ignoring case, then the calculated member by exact match
     * on externalName within that hierarchy's members for this cube. Returns null if the cube is
     * null, the hierarchy is absent or no member matches. passesNodeCondition calls it while
     * holding a cube reservation.
     */
    public ROLAPCalculatedMember getCalculatedMemberFromRolapCube(ROLAPCube rolapCube, String externalName,
            IHierarchy hierarchy) {
        ROLAPCalculatedMember calcMember = null;
        if (rolapCube != null) {
            IROLAPHierarchy rolapHier = null;
            String hierUniqueName = hierarchy.getUniqueName();
            List<IHierarchy> hiers = rolapCube.getHierarchies();
            for (IHierarchy hier : hiers) {
                if (hier.getUniqueName().equalsIgnoreCase(hierUniqueName)) {
                    rolapHier = (IROLAPHierarchy) hier;
                    break;
                }
            }
            if (rolapHier != null) {
                for (Object member : rolapHier.getROLAPCalculatedMembers(rolapCube.getName())) {
                    ROLAPCalculatedMember hierCalcMember = (ROLAPCalculatedMember) member;
                    if (hierCalcMember.getUniqueName().equals(externalName)) {
                        calcMember = hierCalcMember;
                        break;
                    }
                }
            }
        }
        return calcMember;
    }

    /*
     * Checks whether the given node is a ROLAP calculated member that should be substituted.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        // Metadata queries are left untouched.
        if (ExpandChildrenROLAPCalculatedMember.isMetadataQuery(environment)) {
            traceNodeCondition(false, "Do not apply the transformation for metadata queries", xqeTrace);
            return false;
        }
        // Only ROLAP queries are transformed.
        V5Query v5Query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Any non-null "isROLAP" property on the enclosing query counts as a ROLAP query.
        if (v5Query.getPropertyValue("isROLAP") == null) {
            traceNodeCondition(false, "The node does not represent a ROLAP calculated member.", xqeTrace);
            return false;
        }
        IXQEQueryNode parent = node.getParent();
        // Skips ancestors outside the simple-node category to reach the nearest simple node. When
        // that node is a children function, the member stays as it is and is not replaced by an
        // expression.
        while (parent != null && !parent.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
            parent = parent.getParent();
        }
        if (parent != null && parent.getType() == V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN) {
            traceNodeCondition(false, "Do not apply the transformation for members used in a children function",
                    xqeTrace);
            return false;
        }
        V5BoundMemberUniqueName uniqueName = (V5BoundMemberUniqueName) node;
        ILevel level = uniqueName.getLevel();
        IHierarchy hierarchy = level.getHierarchy();

        // get the calculated members list
        List<IMember> calcMembers = hierarchy.getCalculatedMembers();
        // The cube name comes from the CM data source when one is set, and otherwise from the cube
        // that owns the hierarchy's dimension.
        String cubeName = ROLAPContext.getCMDataSourceName(environment);
        if (cubeName == null) {
            cubeName = hierarchy.getDimension().getCube().getName();
        }
        ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cubeName);

        // look at the calculated members to see if this bound MUN is in the list
        for (IMember calcMember : calcMembers) {
            String externalName = (String) uniqueName.getPropertyValue("externalMun");
            // A null cube means no calculated member can pass, so the method falls through to
            // false.
            if (calcMember.getUniqueName().equals(externalName) && (rolapCube != null)) {
                // The cube is reserved before its hierarchies are read. A null reservation skips
                // this member, and the finally block releases a granted reservation on both the
                // return and the continue paths.
                ROLAPCubeReservation reservation = rolapCube.reserve();
                if (reservation != null) {
                    try {
                        ROLAPCalculatedMember hierCalcMember = getCalculatedMemberFromRolapCube(rolapCube,
                                externalName, hierarchy);

                        // A calculated member found in the cube must be visible. An "extended" calculated
                        // member is only accepted when it is found in the cube, is visible, has a formula and
                        // has not already been added to the query as a relative time member.
                        boolean isExtendedCalculatedMember = calcMember.isExtendedCalculatedMember();
                        // Resulting status: a normal member not found in the cube passes; a normal
                        // member that is found passes only if visible; an extended member not
                        // found fails; an extended member that is found must be visible, have a
                        // formula and not already be a relative-time child of the query.
                        boolean status = !isExtendedCalculatedMember;

                        if (isExtendedCalculatedMember && hierCalcMember != null) {
                            status = hierCalcMember.isRolapCalculatedMemberVisible(rolapCube, hierarchy);
                            if (status == true) {
                                status = hierCalcMember.isExtendedCalculatedMemberWithFormula();
                            }
                            if (status == true) {
                                IXQEQueryNode query = node.getAncestorOfType(V5NodeTypeEnum.QUERY);
                                // Check if the node has already been transformed
                                IXQEQueryNode[] children = query.getChildrenOfType(V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER);
                                for (IXQEQueryNode child : children) {
                                    // A relative-time child carrying the same externalMun shows
                                    // that startUnwind already handled this extended member for
                                    // this query.
                                    if (externalName.equals(child.getPropertyValue("externalMun"))) {
                                        status = false;
                                    }
                                }
                            }
                        } else if (hierCalcMember != null) {
                            status = hierCalcMember.isRolapCalculatedMemberVisible(rolapCube, hierarchy);
                        }

                        if (!status) {
                            // A rejected match moves on to the next calculated member; the
                            // reservation is still released by finally.
                            continue;
                        }

                        traceNodeCondition(true, "The bound V5 member unique name is a ROLAP calculated member.",
                                xqeTrace);
                        return true;
                    } finally {
                        rolapCube.unreserve(reservation);
                    }
                }
            }
        }
        // Reached when no calculated member matched, the cube was missing, no reservation was
        // granted, or every match was rejected.
        traceNodeCondition(false, "The bound V5 member unique name is not a ROLAP calculated member.", xqeTrace);
        return false;
    }

}
