package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CubeCache;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.MissingMemberValidateQuery;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The class is used by the iterator for the context builder.
 * 
 */

public class ContextBuilder 
{
    /**
     * Sentinel meaning "unset" for nesting indices, source coordinates, rule ids and the current
     * action; it equals PushResult.UNKNOWN, and an inner-context index of -1 makes pushMember
     * target setNestings[0].
     */
    public static final int INIT_VALUE = -1;
    
    /**
     * Placeholder text for the context part of discard and rule-failure messages when no context
     * member string can be produced.
     */
    protected static final String NONE = "none";
    protected static final String LIST_SEPARATOR = ", ";
    protected static final String OPEN_BREACE = "{";    
    protected static final String CLOSE_BRACE = "}";    
    /**
     * Three indent depths for toString output: the builder's nestings list, each nesting header,
     * and each nesting's fields.
     */
    protected static final String NEWLINE1 = "\n\t\t\t\t";
    protected static final String NEWLINE2 = "\n\t\t\t\t\t";
    protected static final String NEWLINE3 = "\n\t\t\t\t\t\t";
    protected static final String QUOTE = "\"";
    protected static final String OPEN_PARENTHESIS = "(";
    protected static final String CLOSE_PARENTHESIS = ")";    
    
    /**
     * Selects how createAncestorsMap collects member names for the ancestor query; FOR_LEVEL also
     * serves as the 1-based start offset in loops that count outward nestings from a nested-level
     * rule.
     */
    protected static final int MISSING = 0;
    protected static final int FOR_LEVEL   = 1;
    
    /**
     * Provider ids for which createAncestorsMap replaces the ancestor query with a locally parsed
     * and planned copy before running it.
     */
    private static final String[] LOLAP_ANCESTORSQUERY_PROVIDERS = {
                                                                    "BW",
                                                                    "DO",
                                                                    "EB",
                                                                    };
    /**
     * Exact, case-sensitive match against the list; a null id never matches because equals(null)
     * is false.
     */
    public static boolean isLolapAncestorQueryProviders(String providerId)
    {
        for(String currProvideId : LOLAP_ANCESTORSQUERY_PROVIDERS)
            if(currProvideId.equals(providerId))
                return true;
        return false;
    }

    
    /**
     * Ordered outermost (index 0) to innermost (last element), one entry per key of the rules map,
     * and each nesting's index equals its array position.
     */
    private OLAPSetNesting[] setNestings;
        /**
         * Index of the deepest nesting that currently holds an accepted context; pushMember always
         * pushes into the next one, so the valid range is -1 to setNestings.length - 2.
         */
        private int stInnerContextForLeafId = INIT_VALUE;
        /**
         * Holds a PushResult action code; UNKNOWN between pushes, set to the nesting's answer
         * while pushMember works on it, and read by nestings to tell whether a backward pass is in
         * progress.
         */
        private int stCurrentAction = INIT_VALUE; //holds a PushResult action
        /**
         * Member at position tuplePosition - 1 of the tuple that last changed the outer hierarchy
         * context; compared by unique name to detect the next change.
         */
        private IMember stDiffHierContext = null;
        /**
         * Nesting index and tuple (next field) that caused the current action; both are updated
         * only when the action value changes, so repeated calls with the same action keep the
         * first trigger.
         */
        private int stCurrentActionTriggeredByNesting = INIT_VALUE;
        private ITuple stCurrentActionTriggeredByTuple = null;

    /**
     * Its parentXNode is cast to XOLAPSetsDecoration throughout to read the target tuple position,
     * the ragged, unbalanced and non-empty flags, and the shared rowset set.
     */
    protected XOLAPSetsDecoration.OLAPSetsDecorationIterator ownerIterator = null;
    private int edgeOrdinal;
    
    /**
     * Supplies the source iterator scanned for orphan members and caches the ancestor members map
     * across calls.
     */
    private XOLAPSetsDecoration.SetsDecorationResultSet resultSet;
    /**
     * Not final because createAncestorsMap replaces it with a locally planned copy for the listed
     * providers; later calls then start from that copy.
     */
    private XMdx ancestorXMdx;
    /**
     * Executed once for each member rule in checkMemberRules to compare the rule's unique name
     * with the name the cube returns.
     */
    private final XMdx missingMemberXMdx;
    
    private final XDataContext xDataContext;
    
    /**
     * Three message arguments (target unique name, tuple text, unreturned context text) filled by
     * recordRuleMatchFailure and read by throwRuleMatchFailure; null until the first failure is
     * recorded.
     */
    private String[] ruleMatchFailureMsg = null;
        
    /**
     * Once true, checkMemberRules returns false without running secondary queries; it is set after
     * a completed check or when no member rules exist.
     */
    private boolean memberRulesValidated = false;
    
    private final String interfaceId;

    
    /**
     * ownerIterator must be assigned before buildOLAPSetNestings and the interface lookup because
     * both read its parentXNode, and setNestings must exist before the member-rule checks in the
     * last line.
     */
    public ContextBuilder(Map<Integer, NestingRules> setRules, int aEdgeOrdinal,
            XOLAPSetsDecoration.OLAPSetsDecorationIterator owner, XOLAPSetsDecoration.SetsDecorationResultSet aResultSet, 
            XMdx aAncestorXMdx, XMdx aMissingMemberXMdx,
            XDataContext aContext)
    {
        this.edgeOrdinal = aEdgeOrdinal;
        // stCurrentAction already starts at INIT_VALUE, which equals UNKNOWN, so this call leaves
        // the trigger nesting and trigger tuple at their initial values.
        this.setCurrentAction(ContextBuilder.PushResult.UNKNOWN, INIT_VALUE, null);
        this.ownerIterator = owner;
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        this.interfaceId = xParent.getInterface();
        this.resultSet = aResultSet;
        this.ancestorXMdx = aAncestorXMdx;
        this.missingMemberXMdx = aMissingMemberXMdx;
        this.xDataContext = aContext;
        this.setDiffHierContext(null);

        this.setNestings = buildOLAPSetNestings(setRules);
        // With no member rules and no nested-level member rules there is nothing to validate, so
        // the flag starts true and checkMemberRules never queries.
        setMemberRulesValidated((!hasMemberDecorationRules() && !hasNestedLevelMemberDecorationRules()));
    }

    /**
     * Looks up rules by Integer keys 0 to size-1, so the map's keys must be exactly that
     * contiguous range; a missing key gives a nesting with null rules. Also gathers every rowset
     * any rule references into one set used by isLeafRowset.
     */
    private OLAPSetNesting[] buildOLAPSetNestings(
            Map<Integer, NestingRules> setRules)
    {
        List<OLAPSetNesting> setNestingList = new ArrayList<OLAPSetNesting>();        
        Set<RSAPIEdgeRowset> rowSets = new HashSet<RSAPIEdgeRowset>();
        ((XOLAPSetsDecoration)ownerIterator.parentXNode).setRowSets(rowSets);
        for(int i = 0; i < setRules.size(); i++)
        {
            Integer nestingId = XQEIntegerPool.getInteger(i);
            NestingRules nestingRules = setRules.get(nestingId);
            
            // Only the nesting built for the last key is marked innermost.
            OLAPSetNesting newOLAPSetNesting = new OLAPSetNesting(nestingId, nestingRules, ((i == setRules.size()-1)));
            setNestingList.add(newOLAPSetNesting); 
            
            // The nested-level context rule j (1-based) belongs to the nesting j positions
            // outward, so that nesting is flagged as an outer nested level and its rowset is
            // recorded. Example: at i = 3 with two context rules, nestings 2 and 1 are flagged. i
            // must be at least the number of context rules, or get(i - j) fails with a negative
            // index.
            if(useNLDecorationRules() && newOLAPSetNesting.hasNestedLevelDecorationRules())
            {
                List<INestedLevelDecorationRules> nestedLevelRules = newOLAPSetNesting.getNestedLevelRules();
                for(INestedLevelDecorationRules nestedLevelRule : nestedLevelRules)
                {
                    List<AbstractTagBasedDecorationRule> contextRules = nestedLevelRule.getContextRules();
                    int numContextLevels = contextRules.size();
                    for(int j = FOR_LEVEL; j < numContextLevels + FOR_LEVEL; j++)
                    {
                        setNestingList.get(i-j).setIsOuterNestedLevel(true);
                        rowSets.add(contextRules.get(j-1).getRowset());
                    }
                }                                
            }           
            
            // Rowsets of all rules of this nesting are added too, so isLeafRowset can treat a
            // rowset nested under a rule rowset as a non-leaf.
            List<AbstractOLAPDecorationRules> rulesList = nestingRules.getRulesById();
            for(AbstractOLAPDecorationRules currRule : rulesList)
            {
                rowSets.add(currRule.getRowset());
            }
        }    
        return setNestingList.toArray(new OLAPSetNesting[setNestingList.size()]);
    }
    
    /**
     * Clears every nesting's buffered tuple, rule, tag and leaf state, and returns the builder to
     * its start state so the next push targets nesting 0.
     */
    public void reset()
    {
        for(int i = 0; i < setNestings.length; i++)
        {
            setNestings[i].reset();
        }
        setInnerContextForLeafId(INIT_VALUE);
        setCurrentAction(PushResult.UNKNOWN, INIT_VALUE, null);
        setDiffHierContext(null);
    }
    
    /**
     * True when no nesting buffers a tuple, meaning nothing remains to be flushed.
     */
    protected boolean isEmpty()
    {
        for(int i = 0; i < setNestings.length; i++)
        {        
            if(setNestings[i].getTuple() != null)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True when any nesting buffers a leaf context, meaning pushing a null tuple would release a
     * tuple.
     */
    protected boolean hasLeaf()
    {
        for(int i = 0; i < setNestings.length; i++)                 
            if(setNestings[i].isLeaf())
                return true;
        return false;            
    }
    
    /**
     * Wraps the joined nesting strings in the builder-level indent and braces.
     */
    protected static String getContextBuilderRepresentation(StringBuffer nestingsRepresentation)
    {
        StringBuffer sRepresentation = new StringBuffer();
        sRepresentation.append(NEWLINE1);
        sRepresentation.append("nestings=" + OPEN_BREACE);
        sRepresentation.append(nestingsRepresentation);
        sRepresentation.append(CLOSE_BRACE);
        return sRepresentation.toString();
    }

    /**
     * Joins every nesting's representation with ", " (no separator after the last) and wraps it in
     * the builder format.
     */
    public String toString()
    {
        StringBuffer sRepresentation = new StringBuffer();
        for(int i = 0; i < setNestings.length; i++)                 
        {
            sRepresentation.append(setNestings[i].toString());
            if(i+1 <setNestings.length)
            {
                sRepresentation.append(LIST_SEPARATOR);
            }
        }
        return getContextBuilderRepresentation(sRepresentation);
    }

    protected int getCurrentAction()
    {
        return stCurrentAction;
    }

    /**
     * The trigger nesting and tuple are recorded only when the action value changes. Example:
     * BACKWARD set from nesting 2, then BACKWARD again from nesting 0, keeps nesting 2 as the
     * trigger.
     */
    protected void setCurrentAction(int aCurrentAction, int nestinId, ITuple aTuple)
    {
        if(stCurrentAction != aCurrentAction)
        {
            setCurrentActionTriggeredByNesting(nestinId);
            setCurrentActionTriggeredByTuple(aTuple);
        }
        stCurrentAction = aCurrentAction;
    }

    public IMember getDiffHierContext()
    {
        return stDiffHierContext;
    }

    public void setDiffHierContext(IMember aDiffHierContext)
    {
        stDiffHierContext = aDiffHierContext;
    }

    protected int getInnerContextForLeafId()
    {
        return stInnerContextForLeafId;
    }

    protected void setInnerContextForLeafId(int aInnerContextForLeafId)
    {
        stInnerContextForLeafId = aInnerContextForLeafId;
    }    

    /**
     * Returns -1 only while setNestings is still unassigned; after construction it is the nesting
     * count.
     */
    protected int getNumOfOLAPSetNestings()
    {
        if(setNestings == null)
            return INIT_VALUE;
        return setNestings.length;
    }

    /**
     * Marks every nesting outer to leafNestingIdx, excluding that index, as returned, because the
     * tuple released from that nesting carries their context; returned nestings are not later
     * reported as discarded members.
     */
    private void setReturnedContext(int leafNestingIdx)
    {
        for(int i = 0; i < leafNestingIdx; i++)
        {
            setNestings[i].setReturned(true);
        }
    }

    /**
     * Takes the next source tuple, or null to flush pending context at the end of input, and
     * returns the tuple to emit now (possibly null) with the action the caller should take next.
     * Inner-context index, current action and the outer-hierarchy member are updated along the
     * way.
     */
    protected PushResult pushMember(ITuple aTuple, long aSourceCoordinate)
    {
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        int aTuplePosition = xParent.getTuplePosition();

        //possibility to return padding
        ITuple previousTuple = null;
        long previousCoordinate = INIT_VALUE;       

        // With the inner-context index at -1 this is nesting 0; the index must stay below
        // setNestings.length - 1 for this access to be valid.
        OLAPSetNesting currSetNesting = setNestings[getInnerContextForLeafId() + 1];
        //no more members --- we have pending context from a previous block
        if(aTuple == null && currSetNesting.getTuple() == null && getInnerContextForLeafId() > INIT_VALUE &&
                        setNestings[getInnerContextForLeafId()].getTuple() != null &&
                        !setNestings[getInnerContextForLeafId()].isLeaf() && !setNestings[getInnerContextForLeafId()].isReturned())
        {
            // End of input while the outermost pending nesting holds a non-leaf, unreturned tuple:
            // that context never received an inner member to complete it.
            previousTuple = setNestings[getInnerContextForLeafId()].getTuple();
            // For unbalanced or ragged hierarchies the pending context is emitted as a leaf with
            // STOP and all nestings are reset, unless the member after the target position is a
            // filler tag; a tuple with no member after the target position is always emitted.
            if(xParent.isUnbalanced()||xParent.isRagged())
            {
                boolean isNotBalancedContext = true;
                if(previousTuple.getMembers().length>aTuplePosition+1)
                {
                    isNotBalancedContext = !CalcMemberReferencePrefixes.isFillerTag(previousTuple.getMember(aTuplePosition+1));
                }

                if(isNotBalancedContext)    //an Unbalanced context must have a LEAF member to support aggregation
                {
                    PushResult unbalancedLeaf = new PushResult(PushResult.STOP, previousTuple, setNestings[getInnerContextForLeafId()].getSourceCoordinate());
                    reset();
                    return unbalancedLeaf;
                }
            }
            else
            {
                // For a balanced hierarchy the pending context is a discarded member error, except
                // in a non-empty set whose pending tuple has a filler tag after the target
                // position, where the nestings are simply reset.
                boolean isError = true;
                if(!xParent.isUnbalanced()&&!xParent.isRagged() && xParent.isNonEmpty()) //Nested set is a non-empty set
                {

                    boolean isContext = false;
                    if(previousTuple.getMembers().length>aTuplePosition+1)
                    {
                        isContext = CalcMemberReferencePrefixes.isFillerTag(previousTuple.getMember(aTuplePosition+1));
                    }
                    
                    if(isContext)
                    {
                        reset();     //since it is non-empty set -- the Nestings are useless
                        isError = false;
                    }

                }
                if(isError)
                    throwOnInvalidMemberDiscarding(setNestings[getInnerContextForLeafId()].getTuple());
            }
        }

        previousCoordinate = INIT_VALUE;

        // At end of input a non-leaf target nesting has nothing to release, so STOP is returned
        // with a null tuple and no state changes beyond the action.
        if(aTuple == null && !currSetNesting.isLeaf())
        {
            setCurrentAction(PushResult.UNKNOWN, currSetNesting.index, aTuple);
            return new  PushResult(PushResult.STOP, aTuple, aSourceCoordinate);
        }

        // At end of input a leaf target nesting releases its buffered tuple and coordinate, and
        // all nestings are cleared before returning STOP.
        if(aTuple == null && currSetNesting.isLeaf())
        {
            previousTuple = currSetNesting.getTuple();
            previousCoordinate = currSetNesting.getSourceCoordinate();
            reset();
            setCurrentAction(PushResult.UNKNOWN, currSetNesting.index, aTuple);
            return new PushResult(PushResult.STOP, previousTuple, previousCoordinate);
        }

        //detect when a tuple is for a different outer hierarchy context
        boolean diffHierContextChanged = false;
        IMember aDiffHierContext = null;
        // aTuple is non-null from here on. At target position 0 there is no outer hierarchy, so a
        // change is assumed only for source coordinate 0; otherwise the member just outside the
        // target position is compared with the stored one by unique name, and a null stored member
        // counts as a change.
        if (aTuple == null || aTuplePosition <= 0)
            diffHierContextChanged = (aSourceCoordinate == 0);
        else
        {
            aDiffHierContext = aTuple.getMember(aTuplePosition - 1);
            IMember diffHierContext = getDiffHierContext();
            diffHierContextChanged = 
                (diffHierContext == null) || !(aDiffHierContext.getUniqueName().equals(diffHierContext.getUniqueName()));
        }
        
        // A new outer context ends every open tag search. With nested-level rules on a balanced
        // hierarchy, the loop also finds the nesting whose first rule has the smallest id; if no
        // nesting holds a tuple the push is redirected there. Example: first rule ids 5, 3, 7 in
        // nestings 0 to 2, all empty, sends the tuple to nesting 1.
        if (diffHierContextChanged) 
        {
            //when the hierarchy changes --- we must make sure all the search for tags is complete
            int posOfFirstRule = INIT_VALUE;
            int posOfInnermostTuple = INIT_VALUE;
            int firstRuleId = INIT_VALUE;
            for(int i = setNestings.length-1; i >= 0; i--)
            {
                setNestings[i].setTagRule(null);
                if(useNLDecorationRules() && !xParent.isUnbalanced() && !xParent.isRagged())
                {
                    if (!setNestings[i].rulesDepot.getRulesById().isEmpty())
                    {
                        int ruleId = setNestings[i].rulesDepot.getRulesById().get(0).getId();
                     
                        if (firstRuleId == INIT_VALUE || ruleId < firstRuleId)
                        {
                            firstRuleId = ruleId;
                            posOfFirstRule = i;
                        }
                    }
                    //if the tuple at the i-th Set Nesting is not null, we do not push the member
                    //down to Sets that are at lesser position in case there are any rules
                    if (posOfInnermostTuple == INIT_VALUE && setNestings[i].getTuple() != null)
                        posOfInnermostTuple = i;
                }
            }
            
            if (useNLDecorationRules() && !xParent.isUnbalanced() && !xParent.isRagged() && posOfInnermostTuple == INIT_VALUE
                            && posOfFirstRule != INIT_VALUE)
            {
                currSetNesting = setNestings[posOfFirstRule];
            }

            // Stores the new outer member; it stays null at target position 0, where the
            // comparison above is not used.
            setDiffHierContext(aDiffHierContext);            

        }

        PushResult pushRes = currSetNesting.pushMember(aTuple, aSourceCoordinate);
        previousTuple = pushRes.tuple;
        previousCoordinate = pushRes.sourceCoordinate;
        // The target nesting is recorded as the trigger if this action differs from the current
        // one.
        setCurrentAction(pushRes.nextAction, currSetNesting.getIndex(), aTuple);

        // A tuple released by the nesting carries the context of all outer nestings, so they are
        // marked returned.
        if(previousTuple != null)
        {
            setReturnedContext(currSetNesting.getIndex());
        }

        switch(getCurrentAction())
        {
        // HALT: the nesting accepted a leaf context, so the index moves to just outside it and the
        // next tuple is pushed into the same nesting; the caller is told NEXT.
        case PushResult.HALT:
            setCurrentAction(PushResult.UNKNOWN, currSetNesting.getIndex(), aTuple);
            setInnerContextForLeafId(currSetNesting.getIndex() - 1);
            return new  PushResult(PushResult.NEXT, previousTuple, previousCoordinate);
        // NEXT: the nesting accepted a non-leaf context, so the index advances by one and the next
        // tuple goes one nesting deeper.
        case PushResult.NEXT:
            setInnerContextForLeafId(getInnerContextForLeafId() + 1);
            setCurrentAction(PushResult.UNKNOWN, currSetNesting.getIndex(), aTuple);
            return new PushResult(PushResult.NEXT, previousTuple, previousCoordinate);
        // BACKWARD: the nesting cannot place the tuple. A buffered leaf is released first by
        // pushing null, then doBackward retries the tuple in the outer nestings.
        case PushResult.BACKWARD:
            if(currSetNesting.isLeaf())
            {
                pushRes = currSetNesting.pushMember(null, previousCoordinate);
                previousTuple = pushRes.tuple;
                previousCoordinate = pushRes.sourceCoordinate;
                if(previousTuple != null)
                {
                    setReturnedContext(currSetNesting.getIndex());
                }
            }

            return doBackward(aTuple, aSourceCoordinate, previousTuple, previousCoordinate);

        // FORWARD: a rule for the tuple lives deeper. A buffered leaf is released first, then
        // forward tries the inner nestings.
        case PushResult.FORWARD:
            if(currSetNesting.isLeaf())
            {
                pushRes = currSetNesting.pushMember(null, previousCoordinate);
                previousTuple = pushRes.tuple;
                previousCoordinate = pushRes.sourceCoordinate;
                if(previousTuple != null)
                {
                    setReturnedContext(currSetNesting.getIndex());
                }
            }

            String newPushResTupleNotNull = "newPushRes.tuple != null";
            PushResult newPushRes = forward(aTuple, aSourceCoordinate, previousTuple);
            // No inner nesting took the tuple, so the outer nestings are tried instead; forward
            // must not have produced a tuple in this case.
            if(newPushRes.nextAction == PushResult.BACKWARD)
            {
                if(newPushRes.tuple != null)
                {
                    throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                    newPushResTupleNotNull);
                }

                setCurrentAction(PushResult.BACKWARD, getInnerContextForLeafId() + 1, aTuple);
                return doBackward(aTuple, aSourceCoordinate, previousTuple, previousCoordinate);
            }
            else if(previousTuple == null)
            {
                previousTuple = newPushRes.tuple;
                previousCoordinate = newPushRes.sourceCoordinate;
            }
            else
            {
                if(newPushRes.tuple != null)
                {
                    throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                    newPushResTupleNotNull);
                }
            }             

            setCurrentAction(PushResult.UNKNOWN, getInnerContextForLeafId() + 1, aTuple);
            int action;
            // NEXT and NEXT_TUPLE share value 1, so this mapping keeps the value unchanged; HALT
            // and other actions pass through.
            if(newPushRes.nextAction == PushResult.NEXT)
                action = PushResult.NEXT_TUPLE;
            else
                action = newPushRes.nextAction;
            return new  PushResult(action, previousTuple, previousCoordinate);            
        // WAIT: on every path that returns it the nesting emitted a buffered tuple without storing
        // the incoming one, and the index moves to just outside that nesting.
        case PushResult.WAIT:
            setCurrentAction(PushResult.UNKNOWN, currSetNesting.getIndex(), aTuple);
            setInnerContextForLeafId(currSetNesting.getIndex() - 1);
            return new PushResult(PushResult.WAIT, previousTuple, previousCoordinate);            
        // The failure was already recorded, so the caller can call throwRuleMatchFailure.
        case PushResult.RULE_MATCH_FAILURE:
            return pushRes;
        // Any other action value, including UNKNOWN and STOP, is treated as an internal error.
        default:
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                            "stCurrentAction?");
        }
    }
    
    /**
     * Runs backward and merges its result with the tuple already released by the flush; an outer
     * nesting answering FORWARD becomes WAIT for the caller, any other success becomes NEXT.
     */
    private PushResult doBackward(ITuple aTuple, long aSourceCoordinate,
                    ITuple previousTuple,long previousCoordinate)
    {
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        int aTuplePosition = xParent.getTuplePosition();
        PushResult pushRes = backward(aTuple, aSourceCoordinate, previousTuple);
        // A rule match failure is passed to the caller unchanged, with its null tuple.
        if(pushRes != null && pushRes.nextAction == PushResult.RULE_MATCH_FAILURE)
        {
            return pushRes; 
        }

        if(previousTuple == null)
        {
            previousTuple = pushRes.tuple;
            previousCoordinate = pushRes.sourceCoordinate;
        }
        else 
        {
            // Two tuples to emit are allowed only when the decoration's parent node is a
            // remove-hierarchy decoration and the backward tuple has a filler tag after the target
            // position; the backward tuple is then dropped and the flushed one kept.
            if(pushRes.tuple != null)
            {
                if(!(xParent.getParent().getType() == XNodeTypeEnum.XOLAPREMOVEHIERARCHYDECORATION && 
                                CalcMemberReferencePrefixes.isFillerTag(pushRes.tuple.getMember(aTuplePosition + 1))))
                {
                    throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                    "pushRes.tuple != null");
                }
            }
        }             

        setCurrentAction(PushResult.UNKNOWN, getInnerContextForLeafId() + 1, aTuple);
        if(pushRes.nextAction == PushResult.FORWARD)
            return new PushResult(PushResult.WAIT, previousTuple, previousCoordinate);
        else
            return new  PushResult(PushResult.NEXT, previousTuple, previousCoordinate);
    }
    
    /**
     * Walks from the inner-context index outward to nesting 0, pushing the tuple into each nesting
     * that has rules. The first one to answer HALT, NEXT or FORWARD sets the index and its result
     * is returned; each one that refuses is reset. With no held context, or when none accepts, a
     * rule match failure is recorded and returned.
     */
    private PushResult backward(ITuple aTuple, long aSourceCoordinate,
                    ITuple previousTuple)
    {
        int aTuplePosition = ownerIterator.parentXNode.getTuplePosition();
        if(getInnerContextForLeafId() == INIT_VALUE)             
        {
            recordRuleMatchFailure(aTuple, aTuplePosition, previousTuple);
            return createRuleMatchFailure();
        }  

        // Snapshot of the innermost held context taken before the loop, because pushing below can
        // replace it; it decides whether the old context is emitted as a leaf or reported as
        // discarded.
        ITuple prevContextTuple = setNestings[getInnerContextForLeafId()].getTuple();
        AbstractOLAPDecorationRules prevRule = setNestings[getInnerContextForLeafId()].getRule();
        long prevContextSourceCoordinate = setNestings[getInnerContextForLeafId()].getSourceCoordinate();
        boolean prevIsReturned = setNestings[getInnerContextForLeafId()].isReturned();

        for (int i = getInnerContextForLeafId(); i > INIT_VALUE; i--) 
        {               
            OLAPSetNesting outerNesting = setNestings[i];
            // Nestings without rules are neither pushed into nor reset.
            if(outerNesting.rulesDepot.getRulesById().isEmpty())
            {
                continue;
            }
            
            ContextMember oldContextMember = outerNesting.getContextMember();
            
            // An open tag on the outer nesting is cleared by a full reset before the push, unless
            // its tag type is "firstTuple", in which case the nesting keeps its buffered state.
            if(outerNesting.isTag() && (!outerNesting.getTagRule().getTagType().equals("firstTuple")))
                outerNesting.reset();
            PushResult pushRes = outerNesting.pushMember(aTuple,aSourceCoordinate);
            // The nesting accepted without releasing a tuple, so the old context may have been
            // lost; the change test uses reference inequality, which covers one side being null,
            // and equals when both are non-null.
            if(pushRes.tuple==null && (pushRes.nextAction == PushResult.HALT || pushRes.nextAction == PushResult.NEXT))
            {
                ContextMember newContextMember = outerNesting.getContextMember();

                boolean contextMemberChanged = newContextMember != oldContextMember;
                if(oldContextMember!=null && newContextMember!=null)
                    contextMemberChanged = !oldContextMember.equals(newContextMember);
                if(prevContextTuple != null)
                {
                    // Unbalanced or ragged: a lost context is emitted as a leaf unless a filler
                    // tag follows its target position. Otherwise validateBackward throws if a
                    // member would be silently discarded.
                    boolean isUnbalancedLeaf = 
                        isUnbalancedLeaf(aTuplePosition, prevContextTuple, prevIsReturned, contextMemberChanged, outerNesting);
                    if(isUnbalancedLeaf)
                    {
                        boolean isNotBalancedContext = true;
                        if(prevContextTuple.getMembers().length > aTuplePosition+1)
                        {
                            isNotBalancedContext = !CalcMemberReferencePrefixes.isFillerTag(prevContextTuple.getMember(aTuplePosition+1));
                        }
                        if(isNotBalancedContext)
                        {
                            pushRes.tuple = prevContextTuple;
                            pushRes.sourceCoordinate = prevContextSourceCoordinate;
                        }
                    }
                    else
                        validateBackward(prevContextTuple, prevRule, prevIsReturned, contextMemberChanged); //we reset a context
                }
            }
            if(pushRes.tuple != null)
            {
                setReturnedContext(outerNesting.getIndex());
            }
            // HALT leaves the index just outside nesting i so the same nesting gets the next
            // tuple; NEXT and FORWARD leave it at i.
            switch(pushRes.nextAction)
            {
            case PushResult.HALT:                
                setInnerContextForLeafId(i - 1);
                return pushRes;
            case PushResult.NEXT: 
                setInnerContextForLeafId(i);
                pushRes.nextAction = PushResult.NEXT;
                return pushRes;
            case PushResult.FORWARD:
                setInnerContextForLeafId(i);
                return pushRes;
            // BACKWARD, WAIT, UNKNOWN and failure answers clear this outer nesting and the search
            // continues further out.
            default:
                outerNesting.reset();
                break;
            }
        }

        recordRuleMatchFailure(aTuple, aTuplePosition, previousTuple);
        return createRuleMatchFailure();
    }

    /**
     * Failure result carries no tuple and an unset coordinate.
     */
    protected PushResult createRuleMatchFailure()
    {
        return new PushResult(PushResult.RULE_MATCH_FAILURE, null, INIT_VALUE);
    }

    protected int getCurrentActionTriggeredByNesting()
    {
        return stCurrentActionTriggeredByNesting;
    }

    private void setCurrentActionTriggeredByNesting(int nestinId)
    {
        stCurrentActionTriggeredByNesting = nestinId;
    }

    protected ITuple getCurrentActionTriggeredByTuple()
    {
        return stCurrentActionTriggeredByTuple;
    }

    private void setCurrentActionTriggeredByTuple(ITuple aTuple)
    {
        stCurrentActionTriggeredByTuple = aTuple;
    }

    /**
     * The unreturned context is described only when a previous tuple exists and some outer nesting
     * holds context; the member at the target position of that tuple must be a ContextMember.
     */
    private void recordRuleMatchFailure(ITuple aTuple, int aTuplePosition, ITuple notReturnedTuple) 
    {
        String targetMUN = aTuple.getMember(aTuplePosition).getUniqueName();
        String tupleStr = aTuple.toString();
        String notReturnedMemberStr = NONE;
        StringBuilder previousContext = new StringBuilder();
        if(notReturnedTuple != null && getInnerContextForLeafId() > INIT_VALUE)
        {
            ContextMember notReturnedMember = (ContextMember)notReturnedTuple.getMember(aTuplePosition);
            notReturnedMemberStr = notReturnedMember.memberAndContextToString(previousContext);
        }            
        ruleMatchFailureMsg = new String[]{targetMUN, tupleStr, notReturnedMemberStr};
    }

    /**
     * Must be called only after recordRuleMatchFailure has filled the message arguments.
     */
    public void throwRuleMatchFailure()
    {
        throw new OLAPDecorationException(XQEMessageKeys.DEC_NoDecorationRuleForMember,
                ruleMatchFailureMsg[0], 
                ruleMatchFailureMsg[1], 
                ruleMatchFailureMsg[2]);
    }        
    
    /**
     * Raised with the member's unique name and the report name taken from the request environment.
     */
    public void throwAttemptToFixOLAPMemberRules(IMember member, RequestEnvironment reqEnvironment)
    {
          throw new OLAPDecorationException(XQEMessageKeys.DEC_AttemptToFixOLAPMemberRules,
                          member.getUniqueName(), 
                          reqEnvironment.getReportName());
    }
    
    /**
     * Throws a discarded-member error when the previous context was never output and either its
     * context member changed or the hierarchy is unbalanced or ragged at target position 0.
     * Balanced non-empty sets and previous rules flagged as nesting-same-hierarchy-empty-set are
     * exempt.
     */
    private void validateBackward(ITuple prevContextTuple,AbstractOLAPDecorationRules prevRule, boolean prevIsOutputed,boolean memberChanged)
    {
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        int aTuplePosition = xParent.getTuplePosition();

        boolean isUnbalancedFirstMember = (xParent.isUnbalanced()||xParent.isRagged()) && aTuplePosition==0;
        boolean isDoToNonEmpty = (!xParent.isUnbalanced()&&!xParent.isRagged()) && xParent.isNonEmpty();
        boolean previsNestingSameHierEmptySet = prevRule != null && prevRule.isNestingSameHierEmptySet();
        
        if(!isDoToNonEmpty && !previsNestingSameHierEmptySet &&
                        (memberChanged || isUnbalancedFirstMember) &&
                        !prevIsOutputed)
        {
            throwOnInvalidMemberDiscarding(prevContextTuple);
        }             
    }

    /**
     * Always throws. The member at the target position is cast to ContextMember to describe its
     * context chain; the message carries the target unique name, the tuple text and that
     * description.
     */
    private void throwOnInvalidMemberDiscarding(ITuple aTuple)
    {
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        int aTuplePosition = xParent.getTuplePosition();
        
        String targetMUN = aTuple.getMember(aTuplePosition).getUniqueName();
        String tupleStr = aTuple.toString();
        String contextStr = NONE;
        StringBuilder previousContext = new StringBuilder();
        ContextMember prevContextMember = (ContextMember)aTuple.getMember(aTuplePosition);
        if(prevContextMember != null)
        {
            contextStr = prevContextMember.memberAndContextToString(previousContext);
        }
        
        throw new OLAPDecorationException(XQEMessageKeys.DEC_MemberDiscarded,
                        targetMUN,
                        tupleStr,
                        contextStr);
    }

    /**
     * Only unbalanced or ragged hierarchies have such leaves. An unreturned context is a leaf when
     * its member changed or the target is at position 0; with the member unchanged it is a leaf
     * when the member just after or just before the target differs from the outer nesting's new
     * tuple. Example: (A, X, Y1) then (A, X, Y2) at position 1 gives true.
     */
    private boolean isUnbalancedLeaf(int aTuplePosition, ITuple prevContextTuple, boolean prevIsOutputed, boolean memberChanged, OLAPSetNesting currNesting)
    {
        if(prevContextTuple == null)
            return false;
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        boolean isUnbalanced = xParent.isUnbalanced()||xParent.isRagged();
        if( !isUnbalanced)
            return false;
        if((prevContextTuple!=null && (memberChanged || aTuplePosition==0)) && !prevIsOutputed)
            return true;
        else if(!memberChanged && !prevIsOutputed)
        {
            //compare the members next to the target position
            if(prevContextTuple.getMembers().length-1>aTuplePosition)
            {
                IMember prevMemberAtNextPosition = prevContextTuple.getMember(aTuplePosition+1);
                IMember currMemberAtNextPosition = currNesting.getTuple().getMember(aTuplePosition+1);
                if(!prevMemberAtNextPosition.equals(currMemberAtNextPosition))
                    return true;                
            }
            //check outer Hier
            if(aTuplePosition>0)
            {
                IMember prevOuterMember = prevContextTuple.getMember(aTuplePosition-1);
                IMember currOuterMember = currNesting.getTuple().getMember(aTuplePosition-1);
                if(!prevOuterMember.equals(currOuterMember))
                    return true;                
            }
            
        }

        return false;        
    }
        
    /**
     * Tries nestings from the inner-context index + 2 inward; index + 1 is the nesting that just
     * answered FORWARD. The first HALT or NEXT sets the index and is returned, others are reset.
     * When none accepts, BACKWARD with a null tuple tells pushMember to search outward instead.
     */
    private PushResult forward(ITuple aTuple, long aSourceCoordinate,
                    ITuple previousTuple)
    {
        if(getInnerContextForLeafId() >= setNestings.length - 1)
        {
            String errMsg = "stInnerContextForLeafId >= setNestings.length - 1";
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                            errMsg);
        }
                
        for (int i = getInnerContextForLeafId() + 2; i < setNestings.length; i++) {
            OLAPSetNesting innerNesting = setNestings[i];
            PushResult pushRes = innerNesting.pushMember(aTuple, aSourceCoordinate);
            if(pushRes.tuple != null)
            {
                setReturnedContext(innerNesting.getIndex());
            }

            switch(pushRes.nextAction)
            {
            case PushResult.HALT:                
                setInnerContextForLeafId(i - 1);
                return pushRes;
            case PushResult.NEXT:
                setInnerContextForLeafId(i);
                pushRes.nextAction = PushResult.NEXT;
                return pushRes;
            default:
                //reset innerNesting               
                innerNesting.reset();
                break;
            } 
        }

        return new PushResult(PushResult.BACKWARD, null, INIT_VALUE);
    }

    protected String getInterfaceId()
    {
        return interfaceId;
    }

    /**
     * Read from the first XMdx descendant of the decoration node on every call, so that descendant
     * must exist.
     */
    protected boolean useNLDecorationRules()
    {
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        XMdx mdxNode = (XMdx) xParent.getFirstDescendantOfCategory(XNodeTypeEnum.XMDX, false);
        return mdxNode.useNLDecorationRules();
    }
    
    /**
     * Collects the ancestors of member by following parent unique names through a map until a
     * parent is absent. For DMR the map comes from the getParent chain on each call; otherwise the
     * map cached on the result set is reused, and only the first call builds it with fetchType.
     * Example: map holds P but not its parent G, so the result is {P}. The result is a HashSet, so
     * order is not kept.
     */
    private Set<IMember> getMemberAncestry(IMember member, int fetchType)
    {
        Map<java.lang.String, IMember> membersMap = null;

        if(DMRUtilities.isQueryDMR(ancestorXMdx))
        {
           membersMap = new HashMap<String, IMember>();
           IMember ancestor = member.getParent();
           while(ancestor != null)
           {
               membersMap.put(ancestor.getUniqueName(), ancestor);
               ancestor = ancestor.getParent();
           }           
        }
        else
        {
            membersMap = resultSet.getAncestorMembersMap();
            if(membersMap == null)
            {
                membersMap = createAncestorsMap(member, fetchType);
                resultSet.setAncestorMembersMap(membersMap);                
            }
        }
        Set<IMember> ancestryList = new HashSet<IMember>();
        String parentUniqueName = member.getParentUniqueName();
        while(parentUniqueName != null) //optimized for no ancestor queries: all member are a root members 
        {
            IMember parentMember = membersMap.get(parentUniqueName);
            if(parentMember == null)  //shortcut: parent member is a root member -- no ancestry
                break;
            else
            {
                ancestryList.add(parentMember);
                parentUniqueName = parentMember.getParentUniqueName();
            }
        }
        
        return ancestryList;          
    }
    
    /**
     * Finds the smallest level index among the nestings' context members, then scans the whole
     * source and collects parent unique names whose parent level number is negative or deeper than
     * that level. Example: context levels 1 and 3 give 1; a parent at level 2 is collected, one at
     * level 0 is not. Names are escaped when the interface id equals "PC", and the iterator is
     * released even on failure.
     */
    private Set<String> fetchMembersWithMissingParentMembers()
    {
        //get the lowest level that has context member assigned
        int lowesMostContextLevelNumber = INIT_VALUE;
        for(int i = 0; i < setNestings.length; i++)
        {
            if(setNestings[i].getContextMember() != null)
            {
                int levelNumber = setNestings[i].getContextMember().getLevel().getIndex();
                if(levelNumber >= 0 && ((lowesMostContextLevelNumber == INIT_VALUE) || (lowesMostContextLevelNumber > levelNumber)))
                {
                    lowesMostContextLevelNumber =  levelNumber;
                }
            }
        }
        
        // No nesting holds a context member with a level index of 0 or more, so there is no level
        // to compare against.
        if(lowesMostContextLevelNumber == INIT_VALUE)
        {
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                            "lowesMostContextLevelNumber == INIT_VALUE");            
        }               
        
        Set<String> missingParentsSet = new HashSet<String>();    
        XIterator iterator = resultSet.getSourceIterator();
        String parentUniqueName = null;
        IMember aMember = null;
        boolean escape = (getInterfaceId().equals("PC"));
        
        try
        {
            int tuplePosition = resultSet.getHierarchyPosition(); 
            ITuple aTuple = (ITuple)iterator.next();
            while(aTuple != null)
            {
                aMember = aTuple.getMember(tuplePosition);
                parentUniqueName = aMember.getParentUniqueName();
                if(parentUniqueName != null)
                {
                    int parentLevelNumber = aMember.getParentLevelNumber();
                    if(parentLevelNumber < 0 || parentLevelNumber > lowesMostContextLevelNumber)
                    {
                        if(escape)
                        {
                            parentUniqueName = StringSubstitutionEngine.unicodeEscapeString(parentUniqueName);
                        }
                        missingParentsSet.add(parentUniqueName);  
                    }
                }
                aTuple = (ITuple)iterator.next();
            }
        }
        finally
        {
            iterator.release();
        }

        return missingParentsSet;
    }
    
    /**
     * Scans the whole source and collects the parent unique name of every member whose level
     * unique name equals the target level's, escaping names when the interface id equals "PC"; the
     * iterator is released even on failure.
     */
    private Set<String> fetchParentMembersForGivenLevel(ILevel targetLevel)
    {
       if(targetLevel == null)
       {
           throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                           "targetLevel == null");                  
       }
        
        Set<String> memberSet = new HashSet<String>();    
        XIterator iterator = resultSet.getSourceIterator();
        String memberUniqueName = null;
        IMember aMember = null;
        boolean escape = (getInterfaceId().equals("PC"));
        try
        {
            int tuplePosition = resultSet.getHierarchyPosition();
            ITuple aTuple = (ITuple)iterator.next();
            while(aTuple != null)
            {
                aMember = aTuple.getMember(tuplePosition);          
                if(aMember.getLevel().getUniqueName().equals(targetLevel.getUniqueName()))
                {
                    memberUniqueName = aMember.getParentUniqueName();               
                    if(escape)
                    {
                        memberUniqueName = StringSubstitutionEngine.unicodeEscapeString(memberUniqueName);
                    }
                    memberSet.add(memberUniqueName);
                }
                aTuple = (ITuple)iterator.next();
            }
        }
        finally
        {
            iterator.release();
        }
        return memberSet;
    }
    
    /**
     * Chooses the member names to ask about by fetchType, sets them with the hierarchy name and
     * this edge's dimension properties on the ancestor query, runs it, and maps each returned
     * axis-0 member by unique name. Any fetchType other than MISSING or FOR_LEVEL is an internal
     * error.
     */
    private Map<String, IMember> createAncestorsMap(IMember member, int fetchType)
    {
        Set<String> orphanMemberMUNs = null;
        if(fetchType == MISSING)
            orphanMemberMUNs = fetchMembersWithMissingParentMembers();
        else if(fetchType == FOR_LEVEL)
            orphanMemberMUNs = fetchParentMembersForGivenLevel(member.getLevel());
        else
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                            "fetchType != FOR_LEVEL");                                    
                        
        AncestorQuery query = (AncestorQuery) ancestorXMdx.getMDXQuery();
        query.setMemberNameList(orphanMemberMUNs);
        String hierarchyName = member.getHierarchy().getUniqueName();
        if(getInterfaceId().equals("PC"))
        {
            hierarchyName = StringSubstitutionEngine.unicodeEscapeString(hierarchyName);
        }        
        query.setHierarchyName(hierarchyName);
        XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        List<MDXDimensionProperties> dimPropertiesForAncestorQuery = 
            ((XMdx) xParent.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false).get(0)).getDimPropertiesForAncestorQuery();
        // The dimension properties list is indexed by the decoration node's edge ordinal.
        query.setDimensionProperties(dimPropertiesForAncestorQuery.get(xParent.getEdgeOrdinal()));
        if(isLolapAncestorQueryProviders(this.getInterfaceId()))
        {
            // For the listed providers the field itself is replaced, so the query executed below
            // and every later call use the locally planned copy.
            ancestorXMdx = buildAncetorsQueryForLOLAP(); 
            query = (AncestorQuery)ancestorXMdx.getMDXQuery();
        }
        IHybridResultSet queryResult = null;
        queryResult = query.execute(xDataContext, ancestorXMdx);
        XIterator membersIterator = null;
        try
        {
            // Iterator and result set are released in the finally block whether or not the scan
            // completes.
            membersIterator = queryResult.getAxisIterator(0);            
            Map<String, IMember> membersMap = new HashMap<String, IMember>();
            IMember aMember = null;
            ITuple aTuple = (ITuple)membersIterator.next();
            while(aTuple != null)
            {
                aMember = aTuple.getMember(0);
                membersMap.put(aMember.getUniqueName(), aMember);
                aTuple = (ITuple)membersIterator.next();
            }
            return membersMap;
        }
        finally
        {
            if(membersIterator != null)
            {
                membersIterator.release();
            }
            queryResult.release();
        }
    }

     /**
      * Builds a sub-query planning environment, deep-copies the ancestor node into it, parses that
      * copy's MDX text as a statement, registers the copy in the node index, moves each parsed
      * child onto the copy with detach, and only then plans the copy. Parsing must precede the
      * child move, and planning must follow it.
      */
     private XMdxLocal buildAncetorsQueryForLOLAP()
      {
          ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) xDataContext.getEnvironment();
          PlanningEnvironment planningEnvironment = (PlanningEnvironment) ancestorXMdx.getPlanningEnvironment();
          PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment(executionEnvironment, planningEnvironment);
          
          XMdxLocal newSecondaryQuery = (XMdxLocal) subQueryEnvironment.getNodeFactory().deepCopyNode(ancestorXMdx);
          String mdx = newSecondaryQuery.getMDXQuery().getMDX(); 
          ASTMDXStatement mdxStatement = (ASTMDXStatement) MDXParserUtility.parseMDX(mdx, subQueryEnvironment, MDXParserUtility.ParseType.STATEMENT);
          subQueryEnvironment.getNodeIndex().addNode(newSecondaryQuery);     
          
          // now pick up children of mdxStatement node
          IXQEQueryNode[] children = mdxStatement.getChildren();
          for (int i = 0; i < children.length; ++i)
          {
              IXQEQueryNode childNode = children[i];
              newSecondaryQuery.addChild(childNode.detach());
          }
          
          QueryPlanner.getInstance().plan(newSecondaryQuery, subQueryEnvironment);
          
          return newSecondaryQuery;
      }
      
      /**
       * Looks only at the first tuple of axis 0. An empty axis counts as correct. On a mismatch
       * the requested and returned names are appended to the two lists at the same index and false
       * is returned. Example: asking for [A].[x] and getting [A].[X] adds that pair. The iterator
       * is released in every case.
       */
      public static boolean isMUNCorrect(IHybridResultSet queryResult, String mun, List<String> incorretMUN, List<String> corretMUN)
      {
          XIterator membersIterator = queryResult.getAxisIterator(0);            
          try
          {
              ITuple aTuple = (ITuple)membersIterator.next();
              
              if(aTuple == null) // secondary query return 0 member, mun is correct. This is a mun for members with calculated properties
              {
                 return true;
              }
              
              IMember aMember = aTuple.getMember(0);
              if(!mun.equals(aMember.getUniqueName()))
              {
                  incorretMUN.add(mun);
                  corretMUN.add(aMember.getUniqueName());
                  return false;
              }                          
              
              return true;
          }
          finally
          {
              if(membersIterator != null)
              {
                  membersIterator.release();
              }
          }
      }
      
     /**
      * Runs the missing-member query once for each member rule, including member rules used as
      * nested-level context rules, and rewrites each rule whose name the cube returns differently.
      * Returns true when at least one name was rewritten. DMR, local query processing, an already
      * completed check, or an environment that disables the check all return false without
      * querying.
      */
     public boolean checkMemberRules()
     {        
        XOLAPSetsDecoration xOLAPSetsDecoration = (XOLAPSetsDecoration)ownerIterator.parentXNode;
        
        //DMR queries and local query processing do not check member rules
        if(DMRUtilities.isQueryDMR(xOLAPSetsDecoration) || xOLAPSetsDecoration.getPlanningEnvironment().getUseLocalQueryProcessing()==Boolean.TRUE)
            return false;
        
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) xDataContext.getEnvironment();

        boolean useCheckMemberProperty = executionEnvironment.useCheckMemberRulesSecondaryQuery(xOLAPSetsDecoration.getCube());

        if (areMemberRulesValidated() || !useCheckMemberProperty)
        {
            return false;
        }
        
        List<String> incorretMUN = new ArrayList<String>();
        List<String> corretMUN = new ArrayList<String>();
        for(int i = 0; i<setNestings.length; i++)
        {
            boolean validateMemberRulesFailure = false;
            
            List<OLAPMemberDecorationRules> memberRules = setNestings[i].rulesDepot.getMemberRules();  
                        
            List<INestedLevelDecorationRules> nestedRules = setNestings[i].rulesDepot.getNestedLevelRules();
            for(INestedLevelDecorationRules nestedRule : nestedRules)
            {
                List<AbstractTagBasedDecorationRule> contextRules = nestedRule.getContextRules();
                for(AbstractTagBasedDecorationRule contextRule : contextRules)
                {
                    if(contextRule.isMemberDecorationRules())
                    {
                        // Nested-level context rules that are member rules are appended to the
                        // same list so they are validated with the nesting's own member rules.
                        memberRules.add((OLAPMemberDecorationRules)contextRule);                        
                    }
                }
            }
                        
            for(OLAPMemberDecorationRules memberRule : memberRules)
            {
                String mun = memberRule.getMemberUniqueName();
                MissingMemberValidateQuery missingMemberValidateQuery = (MissingMemberValidateQuery)missingMemberXMdx.getMDXQuery();
                missingMemberValidateQuery.setMemberName(mun);
                IHybridResultSet queryResult = null;
                try
                {
                    queryResult = missingMemberValidateQuery.execute(xDataContext, missingMemberXMdx);
                    boolean isMUNCorrect = isMUNCorrect(queryResult, mun, incorretMUN, corretMUN);
                    if(!isMUNCorrect)
                    {
                        // The corrected name is the last one appended by isMUNCorrect for this
                        // rule.
                        memberRule.setMemberUniqueName(corretMUN.get(corretMUN.size()-1));
                    }
                }
                catch (XQERuntimeException e)
                {
                    validateMemberRulesFailure = false;                
                }
                finally
                {
                    if(queryResult != null)
                    {
                        queryResult.release();
                    }
                    
                }
                if (validateMemberRulesFailure)
                {
                    break;
                }
            }
            
            if (validateMemberRulesFailure)
            {
                setMemberRulesValidated(true);
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                          "validateMemberRulesFailure");
                
            }
        }
        // Marking the check done makes later calls return false at once, which ends the single
        // retry in processCurrentRule and createContextMemberForTagRule.
        setMemberRulesValidated(true);
        if(incorretMUN != null && !incorretMUN.isEmpty()) 
        {
            return true;
        }
        else
        {
            return false;
        }
     }
     
     /**
      * Formats each pair as (wrong, right) joined by ", ", e.g. lists [a, b] and [A, B] give "(a,
      * A), (b, B)", and appends it as a severity-1 execution message; corretMUN must be at least
      * as long as incorretMUN.
      */
     public static void addInCorrectMUNWarning(PlanningEnvironment planningEnvironment, List<String> incorretMUN, List<String> corretMUN)
     {
         int aSeverity = 1; 
         StringBuffer sb = new StringBuffer();
         for(int i = 0; i < incorretMUN.size(); i++)
         {
             sb.append(OPEN_PARENTHESIS);
             sb.append(incorretMUN.get(i));
             sb.append(LIST_SEPARATOR);
             sb.append(corretMUN.get(i));
             sb.append(CLOSE_PARENTHESIS);
             if(i < incorretMUN.size() -1)
             sb.append(LIST_SEPARATOR);
         }
         
         planningEnvironment.getResponseMessageFolder().appendExecutionResponseMessage(
                                         new ResponseMessage(aSeverity,  
                                                             ResponseMessage.ResponseMessageType.TYPE_EXEC_STAT_INT,
                                                             XQEMessageKeys.WRN_InCorrectMUN, sb.toString()));                    
     }
     
    public boolean hasMemberDecorationRules()
    {
        for(OLAPSetNesting nesting : setNestings)
        {
            if(nesting.hasMemberDecorationRules())
                return true;
        }
        
        return false;
    }

    public boolean hasNestedLevelMemberDecorationRules()
    {
        for(OLAPSetNesting nesting : setNestings)
        {
            if(nesting.hasNestedLevelMemberDecorationRules())
                return true;
        }
        
        return false;
    }

    /**
     * Lazily sets the flag when no member rules exist; the flag is never reset to false here.
     */
    protected boolean areMemberRulesValidated()
    {
        if(memberRulesValidated)
        {
            return memberRulesValidated;
        }
        if(!hasMemberDecorationRules() && !hasNestedLevelMemberDecorationRules())
        {
            setMemberRulesValidated(true);
        }
        return memberRulesValidated;
    }

    protected void setMemberRulesValidated(boolean aValidated)
    {
        memberRulesValidated = aValidated;
    }

    /**
     * Unset rule ids and a null name print as empty text so toString output stays aligned.
     */
    private static String getOLAPSetNestingRepresentation(int aId, String mun, long sourceCoordinate, int ruleId,
                    int tagRuleId, boolean isLeaf)
    {
        StringBuffer sRepresentation = new StringBuffer(NEWLINE2);
        sRepresentation.append("nesting[");
        sRepresentation.append(aId);
        sRepresentation.append("]=");
        sRepresentation.append(OPEN_BREACE);
        sRepresentation.append(NEWLINE3);
        sRepresentation.append("acceptedMember=");
        if(mun != null)
            sRepresentation.append(mun);
        else
            sRepresentation.append("");
        sRepresentation.append(LIST_SEPARATOR);
        sRepresentation.append(NEWLINE3);
        sRepresentation.append("sourceCoord=");
        sRepresentation.append(sourceCoordinate);
        sRepresentation.append(LIST_SEPARATOR);
        sRepresentation.append(NEWLINE3);
        sRepresentation.append("appliedRuleId=");
        if(ruleId != INIT_VALUE)
            sRepresentation.append(ruleId);
        else
            sRepresentation.append("");
        sRepresentation.append(LIST_SEPARATOR);
        sRepresentation.append(NEWLINE3);
        sRepresentation.append("acceptedTagRuleId:");
        if(tagRuleId != INIT_VALUE)
            sRepresentation.append(tagRuleId);
        else
            sRepresentation.append("");
        sRepresentation.append(LIST_SEPARATOR);
        sRepresentation.append(NEWLINE3);
        sRepresentation.append("acceptedMemberIsLeaf=");
        sRepresentation.append(isLeaf);
        sRepresentation.append(CLOSE_BRACE);
        return sRepresentation.toString();
    }

    /**
     * Mutable result passed from nestings to the builder; backward overwrites tuple and
     * sourceCoordinate in place when an old context becomes the emitted leaf.
     */
    protected class PushResult
    {
        /**
         * UNKNOWN equals INIT_VALUE, and NEXT and NEXT_TUPLE share value 1, so callers cannot tell
         * those two apart.
         */
        protected static final int UNKNOWN = -1;
        protected static final int HALT = 0;
        protected static final int NEXT = 1;
        protected static final int NEXT_TUPLE = 1;
        protected static final int BACKWARD = 2;
        protected static final int FORWARD = 3;
        protected static final int STOP = 4;
        protected static final int WAIT = 5;
        protected static final int RULE_MATCH_FAILURE = 6;

        protected int nextAction = UNKNOWN;          
        protected ITuple tuple = null;    
        long sourceCoordinate = INIT_VALUE;

        protected PushResult(int anAction, ITuple aTuple, long aSourceCoordinate)
        {
            nextAction = anAction;
            tuple = aTuple;
            sourceCoordinate = aSourceCoordinate;
        }
    }

    /**
     * In/out holder: it names the nesting whose context member becomes the outer context, or
     * carries a tuple and coordinate released while an invalid outer context was cleared.
     */
    protected class ContextNestingResult
    {
        OLAPSetNesting nesting = null;
        ITuple leafTuple = null;
        long leafSourceCoordinate = INIT_VALUE;

        protected ContextNestingResult(OLAPSetNesting aNesting, ITuple aTuple, long aSourceCoordinate)
        {
            nesting = aNesting;
            leafTuple = aTuple;
            leafSourceCoordinate = aSourceCoordinate;
        }
    }

    /**
     * Searches return this with both fields null rather than null itself when nothing matches.
     */
    protected class RuleSearchResult
    {
        AbstractOLAPDecorationRules rule = null;
        OLAPSetNesting nesting = null;

        protected RuleSearchResult(AbstractOLAPDecorationRules aRule, OLAPSetNesting aNesting)
        {
            rule = aRule;
            nesting = aNesting;
        }
    }
         

    /**
     * One nesting level: it buffers the tuple whose member at stContextMemberPos is the
     * ContextMember its rule created, together with the rule, any open tag rule, the source
     * coordinate, and the returned and leaf flags. It reads and updates the builder's shared
     * state, and pushMember here decides which nesting a tuple belongs to.
     */
    protected class OLAPSetNesting 
    {
        private int index;
        private NestingRules rulesDepot;

        private boolean isInnerMost = true;
        /**
         * Set by the builder when a deeper nesting's nested-level rules use this nesting as a
         * context level; reset does not clear it.
         */
        private boolean isOuterNestedLevel = false;
        private ITuple stTuple;
        private boolean stReturned = false;
        private long stSourceCoordinate = INIT_VALUE;
        private int stContextMemberPos;
        private AbstractOLAPDecorationRules stRule;
        /**
         * The open tag rule; non-null makes isTag true, which changes how pushMember searches and
         * when the buffered context is discarded.
         */
        private AbstractTagBasedDecorationRule stTagRule;
        /**
         * True when the held context completes a row, so the buffered tuple is released on the
         * next change or flush.
         */
        private boolean stIsLeaf;        

        protected OLAPSetNesting(Integer nestingId, NestingRules aRules, boolean innerMost)
        {
            rulesDepot = aRules;
            index = nestingId;
            isInnerMost = innerMost;
            // reset initializes the tuple, rule, coordinate, tag, context position and leaf flag.
            reset();
        }

        public int getIndex()
        {
            return index;
        }
        
        protected int getContextMemberPos()
        {
            return stContextMemberPos;
        }

        protected void setContextMemberPos(int aContextMemberPos)
        {
            stContextMemberPos = aContextMemberPos;
        }

        protected ITuple getTuple()
        {
            return stTuple;
        }

        protected void setTuple(ITuple aTuple)
        {
            stTuple = aTuple;
        }        

        /**
         * Storing a new tuple always clears the returned flag, because the new context has not
         * been emitted yet.
         */
        protected void setTuple(ITuple aTuple, AbstractOLAPDecorationRules aRule)
        {
            setTuple(aTuple);
            setReturned(false);
            setRule(aRule);
        }

        protected long getSourceCoordinate()
        {
            return stSourceCoordinate;
        }        

        protected void setSourceCoordinate(long aSourceCoordinate)
        {
            stSourceCoordinate = aSourceCoordinate;
        }

        protected boolean isTag()
        {
            return ! (getTagRule() == null);
        }

        protected boolean isReturned()
        {
            return stReturned;
        }

        protected void setReturned(boolean aReturned)
        {
            stReturned = aReturned;
        }        

        /**
         * The rule is cleared through setTuple(null, null); index, rules and the innermost and
         * outer-nested-level flags stay.
         */
        public void reset()
        {            
            setTuple(null, null);            
            setSourceCoordinate(INIT_VALUE);
            setTagRule(null);
            setContextMemberPos(INIT_VALUE);        
            setLeaf(false);
        }
        
        /**
         * Null when no tuple is buffered, the position is past the tuple's end, or the member
         * there is null; otherwise the member at the context position, cast to ContextMember.
         */
        protected ContextMember getContextMember()
        {
            ITuple theTuple = getTuple();

            if(theTuple == null)
                return null;

            if(((theTuple.size() > getContextMemberPos()) && 
                            (theTuple.getMember(getContextMemberPos()) != null)))
            {
                return (ContextMember)theTuple.getMember(getContextMemberPos());
            }
            else
            {
                return null;
            }
        } 

        protected AbstractOLAPDecorationRules getRule()
        {
            return stRule;
        }

        protected void setRule(AbstractOLAPDecorationRules aRule)
        {
            stRule = aRule;
        }       

        protected AbstractTagBasedDecorationRule getTagRule()
        {
            return stTagRule;
        }

        protected void setTagRule(AbstractTagBasedDecorationRule aTagRule)
        {
            stTagRule = aTagRule;
        }

        /**
         * Leaf when this is the innermost nesting, when the rule is a hierarchy normalization
         * rule, or else when the rowset qualifies per isLeafRowset.
         */
        private void setLeaf(RSAPIEdgeRowset aRowset, AbstractOLAPDecorationRules aRule)
        {
            boolean isLeaf;

            //Check if rule matched on innerMost rule
            isLeaf = isInnerMost();

            //Hierarchy Normalization rules always produce a leaf
            if(!isLeaf)
            {
                if(aRule != null && aRule.isHierarchyNormalizationRules())
                {
                    isLeaf = true;
                }
            }

            if(!isLeaf)
                isLeaf = isLeafRowset(aRowset, aRule);

            setLeaf(isLeaf);
        }
        
        private void setLeaf(boolean isLeaf)
        {
            stIsLeaf = isLeaf;
        }

        private boolean isLeaf()
        {
            return stIsLeaf;
        }   

        protected boolean isInnerMost()
        {
            return isInnerMost;
        }

        protected List<INestedLevelDecorationRules> getNestedLevelRules()
        {
            return rulesDepot.getNestedLevelRules();
        }

        public boolean hasNestedLevelDecorationRules()
        {
            return rulesDepot.hasNestedLevelDecorationRules();
        }
                
        protected boolean isOuterNestedLevel()
        {
            return isOuterNestedLevel;
        }
        
        public void setIsOuterNestedLevel(boolean value)
        {
            isOuterNestedLevel = value;
        }
        
        /**
         * Targets at position 0, and rules without a rowset bound to a data item, always pass.
         * Otherwise the nearest outer position whose context member has a rowset is found; the
         * rule passes when its rowset is among that rowset's nested rowsets at depth nestingId.
         * For non-measure unbalanced or ragged outer hierarchies the rule rowset's ancestors are
         * then also tried. When no outer position has a rowset the rule passes.
         */
        private boolean acceptOuterHierContext(AbstractOLAPDecorationRules aRule, ITuple aTuple, int memberPosition, int nestingId)
        {
            if (memberPosition <= 0)
            {
                return true;
            }
            
            boolean accept = false;
            RSAPIEdgeRowset ruleRowSet = aRule.getRowset();

            if(ruleRowSet == null || ruleRowSet.getRefDataItem() == null)
            { 
                return true;
            }

            int contextPosition = memberPosition - 1;
            ContextMember outerHierContext = null;
            while (contextPosition >= 0)
            {
                outerHierContext = (ContextMember)aTuple.getMember(contextPosition--);
                if(outerHierContext.getRowset() != null){
                    break;
                }
            }
            
            if(outerHierContext.getRowset()!=null)
            {
                RSAPIEdgeRowset outHierContextRowset = (RSAPIEdgeRowset)outerHierContext.getRowset(); //it caches the value out of the loop
                accept = matchOuterRowsetAtDepth( nestingId,
                                                                                        ruleRowSet,
                                                                                        outHierContextRowset);
                if(!accept)
                {
                    IHierarchy outerHierarchy = outerHierContext.getMember().getHierarchy();
                    boolean isNoMeasureUnbalanced = !outerHierarchy.getDimension().isMeasuresDimension() && 
                    outerHierarchy.isUnbalanced();
                    boolean isNoMeasureRagged = !outerHierarchy.getDimension().isMeasuresDimension() && 
                    outerHierarchy.isRagged();
                    
                    if(isNoMeasureUnbalanced || isNoMeasureRagged)
                    {
                        // The first child is checked for another sets decoration whose nesting
                        // count bounds the upward walk. Example: nestingId 1 with 2 nestings runs
                        // i from 0 to 2 and compares the rule rowset's grandparent and
                        // great-grandparent with the outer rowset.
                        IXQEQueryNode parentXOLAPSetsDecoration = ownerIterator.parentXNode.getChild(0);
                        if(parentXOLAPSetsDecoration.getType() == XNodeTypeEnum.XOLAPSETSDECORATION)
                        {
                            int numOfOLAPSetNestings = ((XOLAPSetsDecoration)parentXOLAPSetsDecoration).getNumOfOLAPSetNestings();
                            RSAPIEdgeRowset ruleParentRowset = ruleRowSet;
                            for(int i = 0; !accept && i<numOfOLAPSetNestings+nestingId; i++){
                                ruleParentRowset = ruleParentRowset.getParentRowset(); 
                                if(i >= nestingId){
                                    accept = (ruleParentRowset == outHierContextRowset);
                                }
                            }
                                
                        }
                    }
                }
                return accept;
            }

            return true;

        }



        /**
         * Footer and header rowsets are leaves. A rule with a data item index is a leaf only in
         * the innermost nesting. With no rule, or a rule without associated data item indices, the
         * rowset is a leaf unless its nested rowset or one of that rowset's siblings is referenced
         * by some rule. Any other case returns false.
         */
        private boolean isLeafRowset(RSAPIEdgeRowset aRowset, AbstractOLAPDecorationRules aRule)
        {            
            // A null rowset is checked first, so it is never dereferenced here.
            if (aRowset != null && (aRowset.isFooterRowset()||aRowset.isHeaderRowset()))
            {
                return true;
            }
            else if (aRowset != null)
            {
                if (aRule != null && !aRowset.isFooterRowset() && !aRowset.isHeaderRowset() && aRule.getDataItemIndex() != INIT_VALUE) //query
                {
                    if (isInnerMost())
                        return true;                
                }
                else if(!(aRule != null && aRule.getAssociatedDataItemIndices() != null))
                {
                    RSAPIEdgeRowset nestedRowset = aRowset.getNestedRowset();
                    Set<RSAPIEdgeRowset> rowSets = ((XOLAPSetsDecoration)ownerIterator.parentXNode).getRowSets();
                    if(nestedRowset == null)
                    {
                        return true;
                    }
                    
                    if(rowSets.contains(nestedRowset))
                    {
                        return false;
                    }
                    
                    RSAPIEdgeRowset siblingRowset = nestedRowset;
                    while(siblingRowset != null)
                    {
                        if(rowSets.contains(siblingRowset))
                        {
                            return false;
                        }
                        siblingRowset = siblingRowset.getSiblingRowset();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries, in order: flushing on null, an already decorated member, the shortcut for the
         * last name-based rule, tag closing, tag and query-calculation rules by name,
         * query-calculation rules anchored elsewhere, hierarchy normalization, then the ordered
         * rule search. A rule owned by another nesting answers FORWARD or BACKWARD without storing
         * anything.
         */
        protected PushResult pushMember(ITuple aTuple, long aSourceCoordinate)
        {
            long previousCoordinate = INIT_VALUE;

            int aTuplePosition = ownerIterator.parentXNode.getTuplePosition();
            ITuple previousTuple = null;

            // A null tuple is valid only for a nesting holding a leaf; callers push null only
            // after checking isLeaf. The buffered tuple is released with UNKNOWN and the nesting
            // cleared.
            if(aTuple == null && (getTuple().getMember(getContextMemberPos()) != null) && isLeaf())
            {
                previousTuple =  getTuple();
                previousCoordinate = getSourceCoordinate();
                reset();
                return new PushResult(PushResult.UNKNOWN, previousTuple, previousCoordinate);
            }
            else if(aTuple == null){
                StringBuffer errMsg = new StringBuffer("XOLAPSetsDecoration(");
                errMsg.append(ownerIterator.parentXNode.getId());
                errMsg.append(").OLAPSetsDecorationIterator.pushMember got an invalid Tuple == null");
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                errMsg.toString());
            }

            // A member already decorated upstream takes precedence over every rule search.
            PushResult result = handleIncomingContextMember(aTuple, aTuplePosition, aSourceCoordinate);
            if(result != null)
            {
                return result;
            }    

            //search if a rule applies for the target member
            IMember targetMember = aTuple.getMember(aTuplePosition);
            String targetMUN = targetMember.getUniqueName();

            // Optimization -- if we have a name based decoration rule - we can make it forward if a new MUN target is met
            // instead of backward and forward
            // make sure if a tag rule is applied --- to include it nesting and to move forward
            if(getRule() != null && !rulesDepot.getRulesById().isEmpty() &&
                    (getIndex() > 0))
            {                
                //we use shortcut. We have a rule and it is the last rule (they are ordered)
                //In this case we need to have different MUNs in order to move forward
                
                if(getRule().isNameBased() && getRule() == rulesDepot.getLastRule())  
                {
                    ContextMember previousMember = (ContextMember)getTuple().getMember(aTuplePosition);
                    if(targetMemberDidChanged(aTuple, aTuplePosition, previousMember))
                    {
                        //have to check if the current rule is a nested level context rule and there is an outer not context member
                        //than we let it search for outer context rules and return back in the set nesting complex. 
                        boolean goBackwards = true;
                        
                        if (isInnerMost())
                        {
                            AbstractOLAPDecorationRules contextRule = setNestings[getIndex()-1].getRule();
                            if (contextRule != null)
                            {
                                boolean isNestedLevelContextRule = (contextRule.getOwner() == null || contextRule.getNesting() == null);
                                goBackwards = !(isNestedLevelContextRule && previousMember.isCalculatedMember());
                                                
                            }
                        }
                        if (goBackwards)
                        {
                            setCurrentAction(PushResult.BACKWARD, getIndex(), getTuple());
                            return new PushResult(PushResult.BACKWARD, null, INIT_VALUE);
                        }
                    }                    
                }
            }
            // Also true when both are null, so the tag-closing check runs whenever no non-tag rule
            // is applied.
            if(getRule() == getTagRule()) //this check for optimization --- hope to reduce the number of checks in each loop
            {
                handleTagRuleContextChange(aTuple, aTuplePosition);
            }
            // search all of the rules to find one that can be applied to target member

            OLAPSetNesting ruleOwner = null;
            AbstractOLAPDecorationRules currRule = null;
            RuleSearchResult ruleSearchRes = null;
            boolean foundATagRule = false;
            
            // couldBeCalculatedMember returns true in this class, so both name lookups always run.
            if(couldBeCalculatedMember(targetMember))  
            {            
                //Tag rules
                ruleSearchRes = findNestingForTagByName(targetMUN);
                ruleOwner = ruleSearchRes.nesting;
                currRule = ruleSearchRes.rule;
                foundATagRule = ruleOwner != null;
                if(ruleOwner == this)
                {
                    //invariant check
                    if(!acceptOuterSameHierRuleId(currRule)) {
                        throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                        "ruleOwner == this && !acceptOuterSameHierRuleId(currRule)");
                    }
                }
            }

            if(ruleOwner == null && couldBeCalculatedMember(targetMember))
            {
                //Query Calculation rules
                ruleSearchRes = findNestingForQueryCalByName(targetMUN);
                ruleOwner = ruleSearchRes.nesting;
                currRule = ruleSearchRes.rule;                
                if(currRule != null && getIndex() > 0)
                {
                    //check if rule belongs to another set n --- if yes --- make sure it is not a tag rule on the same Set                    
                    OLAPSetNesting previousNesting = setNestings[getIndex() - 1];
                    if(ruleOwner == previousNesting && currRule.getContainerRule() != null &&
                            currRule.getContainerRule() == previousNesting.getTagRule())
                    {
                        //just leave current member to be handled as a constant                        
                        ruleOwner = null;
                        ruleSearchRes = null;
                        currRule = null;
                    }                        
                }
            }

            // Query-calculation rules anchored at another tuple position are the last name-based
            // lookup.
            if(ruleOwner == null)
            {
                //Query Calculation rules on different position
                ruleSearchRes = findQueryCalRulesForDiffTuplePosition(aTuple, aTuplePosition);
                ruleOwner = ruleSearchRes.nesting;
                currRule = ruleSearchRes.rule;
            }

            // The rule belongs to another nesting: the tag is closed and the caller moves FORWARD
            // to a deeper owner or BACKWARD to an outer one.
            if(ruleOwner != null && ruleOwner != this)
            {                
                return handleRuleForDiffNesting(ruleOwner);
            }
            
            // A rule contained in the open tag rule is ignored so the tag stays open.
            if(isTag() && ruleOwner != null)
            {
                if(currRule.getContainerRule() == getTagRule())
                {
                    ruleOwner = null;
                    currRule = null;
                }
            }
            
            if(isTag() && ruleOwner != null)
            {
                setTagRule(null);
            }

            // if the rule is tag Rule Scenario 2 -- unlocked - so discard the context -
            if(isTag() && ruleOwner == null)
            {
                // A null result means the open tag did not apply to this member and was closed;
                // the search continues.
                PushResult pushResult = handleTagRule(aTuple, aTuplePosition, aSourceCoordinate);
                if(pushResult != null)
                {
                    return pushResult;
                }
            }

            // The tag member itself creates no context: the tag is recorded, a non-leaf buffer is
            // dropped, and HALT keeps the next tuple in this nesting.
            if(foundATagRule)  // it is a Tag Rule -- no new context is created
            {
                return handleTagMemberWhenNotLocked((AbstractTagBasedDecorationRule)currRule, aTuple, aTuplePosition);
            }

            //Hierarchy Normalization
            if(ruleOwner == null)
            {
                // Only hierarchy normalization rules flagged for strict name matching are found
                // here.
                ruleSearchRes = findNestingForHierarchyNormalizationByName(targetMUN, aTuple, aTuplePosition);
                ruleOwner = ruleSearchRes.nesting;
                currRule = ruleSearchRes.rule;
                if(ruleOwner != null && ruleOwner != this)
                {
                    return handleRuleForDiffNesting(ruleOwner);
                }
            }

            // The ordered search over all rules, which uses each rule's applies test, runs only
            // when no name-based lookup found a rule.
            if(currRule == null)
            {
                //search for names not strictly matched rule
                currRule = findNextNonStrictlyMatchedByNameRule(aTuple, aTuplePosition);
            }           

            //we have a decoration rule - create context for a rule other than Tag Rule (it works also for tag and lock)
            if(currRule != null) 
            {
                return createContextMemberForNonTagRule(aTuple, aTuplePosition, aSourceCoordinate, currRule);
            }
            else //we do not move forward if we have specific rule or try to move forward
            {
                PushResult pushResult = null;
                
                //Optimization to reduce Page Nesting. We have to consider the case in which outer Nestings might require resetting their state
                //to produce correct results. Arrived to the inner-most Nesting, we buffer Tuples until we need return them. 
                //The check below assumes that each Nesting is associated with at least a rule. If a Nesting with no rules is found,
                //we let the Nesting 'move forward', as this is what happens anyway due to the design of the Set Nesting handler.
                XOLAPSetsDecoration xOLAPSetsDecoration = (XOLAPSetsDecoration)ownerIterator.parentXNode;
                //Filters out the inner-most level Nesting in a ragged context unless there is a subtotal(turnaround) to be handled.
                boolean isTurningBack = !isInnerMost() && getIndex() > 0 && getCurrentAction() == PushResult.BACKWARD;
                
                boolean movingForwardIsPossible = !isInnerMost() && setNestings.length > 1;
                boolean moveForward = movingForwardIsPossible && xOLAPSetsDecoration.isRagged() && !isTurningBack;
                if(!moveForward)
                    moveForward = movingForwardIsPossible && xOLAPSetsDecoration.isNonEmpty() && !xOLAPSetsDecoration.isRagged() && !xOLAPSetsDecoration.isUnbalanced() && !isTurningBack;
                
                // An outer nested-level nesting moves forward unless a backward pass is in
                // progress. At nesting 0 during such a pass it still moves forward when that pass
                // was triggered by a non-innermost nesting or by a different tuple.
                if(useNLDecorationRules() && !moveForward && isOuterNestedLevel())
                {
                    if(getCurrentAction() != PushResult.BACKWARD)
                    {
                        moveForward = true;
                    }
                    else if (getCurrentAction() == PushResult.BACKWARD && getIndex() == 0)
                    {
                        if(getCurrentActionTriggeredByNesting() < setNestings.length-1)
                        {
                            moveForward = true;
                        }
                        else if(getCurrentActionTriggeredByTuple() != aTuple)
                        {
                            moveForward = true;
                        }
                    }
                }
                
                if(!moveForward) 
                {
                    //if nothing found -- there is no decoration rule
                    result = handleIncomingTagsForInnerTuplePos(aTuple, aTuplePosition, aSourceCoordinate);
                    if(result != null)
                    {
                        return result;
                    }
                    pushResult = new PushResult(PushResult.BACKWARD, null, INIT_VALUE);
                }
                else
                {
                    pushResult = new PushResult(PushResult.FORWARD, null, INIT_VALUE);
                }
                return pushResult;
            }
        }

        /**
         * Only for the innermost non-outermost nesting, when the outer context member has the
         * target's unique name and positions follow the target. A filler tag directly after the
         * target stops the scan. At the first later tag or filler tag, a buffered leaf is released
         * with WAIT, keeping the tag rule; otherwise the outer rule decorates the target in the
         * members array and HALT emits aTuple.
         */
        private PushResult handleIncomingTagsForInnerTuplePos(ITuple aTuple, int aTuplePosition, long aSourceCoordinate)
        {
            if(!isInnerMost()|| getIndex() == 0)
            {
                return null;
            }
            OLAPSetNesting previousNesting = setNestings[getIndex() - 1];
            if(previousNesting.getContextMember() ==null)
                return null;
            IMember prevMember = previousNesting.getContextMember().getMember();
            IMember targetMember = aTuple.getMember(aTuplePosition);
            boolean sameMember = prevMember.getUniqueName().equals(targetMember.getUniqueName());
            if(aTuple.getMembers().length > aTuplePosition +1 && sameMember)
            {            
                for (int nextTuplePos = aTuplePosition + 1; nextTuplePos < aTuple.getMembers().length; nextTuplePos++) {
                    IMember nextTupleMember = aTuple.getMember(nextTuplePos);
                    //it is possible to have right side filler tags - not followed by a member
                    if(nextTuplePos == aTuplePosition + 1 && CalcMemberReferencePrefixes.isFillerTag(nextTupleMember))
                        break;
                    
                    if(CalcMemberReferencePrefixes.isTag(nextTupleMember)||CalcMemberReferencePrefixes.isFillerTag(nextTupleMember))
                    {                    
                        ITuple resultTuple = getTuple();
                        long resultCoordinate = getSourceCoordinate();
                        if(resultTuple!=null && isLeaf())
                        {
                            AbstractTagBasedDecorationRule tagRule = getTagRule();
                            reset();
                            setTagRule(tagRule);                    
                            
                            // The leaf's coordinate was taken before reset cleared it.
                            return new PushResult(PushResult.WAIT, resultTuple, resultCoordinate);
                        }
                        
                        IMember[] members = aTuple.getMembers();
                        ContextMember aContextMember = previousNesting.getRule().apply(aTuple, aTuplePosition, edgeOrdinal);
                        members[aTuplePosition] = aContextMember;
                        return new  PushResult(PushResult.HALT, aTuple, aSourceCoordinate);
                    }
                }
            }
            return null;
        }
        
        /**
         * Hook that lets every member be looked up as a possible calculated member; true in this
         * class.
         */
        protected boolean couldBeCalculatedMember(IMember targetMember) 
        {
            return true;
        }
        
        /**
         * Closes the tag when the outer different-hierarchy context changed, or when a member tag
         * built the buffered context and the target's unique name differs from it.
         */
        private void handleTagRuleContextChange(ITuple aTuple, int aTuplePosition)
        {
            if(didOuterDiffHierContextChanged(aTuple, aTuplePosition))
            {
                setTagRule(null);
                return;
            }
            
            if(isTag() && getTagRule().isMemberDecorationRules() && getTuple() != null)
            {
                ContextMember previousMember = (ContextMember)getTuple().getMember(aTuplePosition);
                if(previousMember.getRuleId() == getTagRule().getId().intValue())
                {
                    boolean reset = true;
                    //still on the same rule -- allows move in the same set (for locked mode?)
                    reset = targetMemberDidChanged(aTuple, aTuplePosition, previousMember);
                    if(reset)
                    {
                        setTagRule(null);
                    }
                }
            }
        }

        /**
         * False when there is no previous member or the target is the tuple's last position.
         * Example: a 3-member tuple at position 2 always gives false.
         */
        private boolean targetMemberDidChanged(ITuple aTuple,
                        int aTuplePosition, ContextMember previousMember)
        {
            boolean result = false;
            if(previousMember != null && aTuple.getMembers().length > aTuplePosition + 1)
            {
                IMember currMember = aTuple.getMember(aTuplePosition);
                result = !currMember.getUniqueName().equals(previousMember.getUniqueName());
            }
            return result;
        }
        
        /**
         * Tries rules by id from the start rule to the end, skipping tag rules, then may wrap and
         * try from the first rule up to and including the start rule. Example: ids 1 to 4 starting
         * at 3 tries 3, 4, then 1, 2, 3. Wrapping needs nesting 0, or nested-level cases with NL
         * rules, and a start rule other than the first.
         */
        private AbstractOLAPDecorationRules findNextNonStrictlyMatchedByNameRule(ITuple aTuple, int aTuplePosition)
        {
            List<AbstractOLAPDecorationRules> rulesById = rulesDepot.getRulesById();
            if(rulesById == null || rulesById.isEmpty())
            {
                return null;
            }
            AbstractOLAPDecorationRules startRuleSearch = getNextInOrderRule(aTuple, aTuplePosition);
            if(startRuleSearch == null)
            {
                return null;
            }

            
            // The outer nesting's context member is passed to each rule's applies test as the
            // same-hierarchy context.
            ContextMember outerSameHierContextMember = null;
            if(getIndex() > 0)
            {
                OLAPSetNesting previousNesting = setNestings[getIndex() - 1];
                outerSameHierContextMember = previousNesting.getContextMember();                
            }
            
            //all unmatched by name rules - no need of tag
            for(AbstractOLAPDecorationRules currRule : rulesById)
            {
                if (currRule.getId() < startRuleSearch.getId() 
                                || (currRule.isTagBasedDecorationRules()))
                {
                    continue;
                }
                
                AbstractOLAPDecorationRules aRule = null;
                aRule = processCurrentRule(currRule, aTuple, aTuplePosition, outerSameHierContextMember);
                if (aRule != null)
                {
                    return aRule;
                }
            }

            //if there is no rule that worked -- we are start searching from the first rule
            //add condition for nestedLevelDecorationRules --- do not search more than one round
            //no round at all if there is no non-nested rules
            boolean justNLRules = false;
            boolean wasSameHierContextForCalcSetByNestedLevelRule = false;
            if(useNLDecorationRules())
            {
                justNLRules = hasOnlyNLRules();
                wasSameHierContextForCalcSetByNestedLevelRule = wasSameHierContextForCalcSetByNestedLevelRule();
            }                
            boolean roundSeach = (getIndex() == 0 || 
                            wasSameHierContextForCalcSetByNestedLevelRule || justNLRules) && 
                            (startRuleSearch != rulesById.get(0));
            if(roundSeach)
            {
                Iterator ruleIterator = rulesById.iterator();
                while (ruleIterator.hasNext()) 
                {
                    AbstractOLAPDecorationRules currRule = (AbstractOLAPDecorationRules)ruleIterator.next();
                    //we come back only up to the start rule -- rules past it were already searched
                    if (currRule.getId() > startRuleSearch.getId()) //the rules are sorted by Id
                    {
                        return null;
                    }
                    
                    AbstractOLAPDecorationRules aRule = null;
                    aRule = processCurrentRule(currRule, aTuple, aTuplePosition, outerSameHierContextMember);
                    if (aRule != null)
                    {
                        return aRule;
                    }
                }
            }
            
            return null;
        }

        /**
         * A previous nested-level rule in a non-outermost nesting is the start when NL rules are
         * used; otherwise defineStartRuleSearch picks it.
         */
        private AbstractOLAPDecorationRules getNextInOrderRule(ITuple aTuple, int aTuplePosition)
        {
            AbstractOLAPDecorationRules startRuleSearch = null;
            AbstractOLAPDecorationRules prevRule = getRule();

            if(useNLDecorationRules() && getIndex() > 0 && prevRule != null)
            {
                startRuleSearch = startFromNestedLevelRule();
            }
            if (startRuleSearch == null)
            {
                startRuleSearch = defineStartRuleSearch(aTuple, aTuplePosition);
            }
            return startRuleSearch;
            
        }

        /**
         * Chooses where the ordered rule search begins, based on the previous rule, whether the
         * outer context changed, the current action and the buffered tuple; null means no rule
         * should be tried.
         */
        private AbstractOLAPDecorationRules defineStartRuleSearch(ITuple aTuple, int aTuplePosition)
        {

            IMember targetMember = aTuple.getMember(aTuplePosition);
            String targetMUN = targetMember.getUniqueName();
            AbstractOLAPDecorationRules prevRule = getRule();
            AbstractOLAPDecorationRules startRuleSearch = null;
           
            boolean diffHierContextChanged = didOuterDiffHierContextChanged(aTuple, aTuplePosition);
            
            boolean isNoStrictMatchByNameOncePerRoundRule = 
                prevRule != null && prevRule.isOncePerRoundRule() && !prevRule.couldBeMatchedStrictlyByName();

            // Same outer context, a once-per-round rule not matched strictly by name, and the same
            // target name as the buffered member: the search restarts at the previous rule.
            if(!diffHierContextChanged && isNoStrictMatchByNameOncePerRoundRule && getTuple() != null && 
                            getTuple().getMembers().length>aTuplePosition+1 && (isInnerMost() || !isLeaf()))
            {
                //check if previous rule matched this member then the same target member on the outer hier 
                //make this rule bad in this outer context
                ContextMember previousMember = (ContextMember)getTuple().getMember(aTuplePosition);
                if (targetMUN.equals(previousMember.getUniqueName()))
                    startRuleSearch = prevRule;
                
            }
            
            List<AbstractOLAPDecorationRules> rulesById = rulesDepot.getRulesById();
            
            // During a backward pass a once-per-round rule hands over to the next rule, wrapping
            // to the first. Example: rules [r1, r2, r3] with previous r3 gives r1; previous r1
            // gives r2.
            if(startRuleSearch == null && prevRule != null && 
                            prevRule.isOncePerRoundRule() && getCurrentAction() == PushResult.BACKWARD)
            {
                int prevRuleId = rulesById.indexOf(prevRule);
                if(prevRuleId+1 < rulesById.size())
                {
                    startRuleSearch = rulesById.get(prevRuleId+1);
                }
                else
                {
                    startRuleSearch = rulesById.get(0);
                }
                return startRuleSearch;
            }
            
            if(startRuleSearch == null)
            {
                startRuleSearch = prevRule;
                // A previous rule embedded in a container restarts at the container, or at the
                // next rule when that one is a member rule whose levels overlap the container's.
                boolean isPrevEmbedded = (startRuleSearch != null && (startRuleSearch.getContainerRule() != null));
                if(isPrevEmbedded)
                {
                    //put it past the embedded rule
                    startRuleSearch = startRuleSearch.getContainerRule();
                    int initialPosition = rulesById.indexOf(startRuleSearch);
                    if(initialPosition < rulesById.size()-1)
                    {
                        AbstractOLAPDecorationRules temp = rulesById.get(initialPosition+1);
                        if(temp != null && temp.isMemberDecorationRules() && ((OLAPSetDecorationRules)startRuleSearch).levelsOverlap((OLAPMemberDecorationRules)temp))
                        {
                            startRuleSearch = temp;
                        }
                    }
                }

                // In nesting 0 an outer context change restarts at the first rule.
                if(startRuleSearch != null && diffHierContextChanged && getIndex() == 0)
                {
                    //startRuleSearch is a good candidate in this scenario : prev rule could apply prev member in this hier and now changed
                    //but we need search for the other rules since there is a change
                    return rulesById.get(0);
                }
                // A measure rule at the last tuple position still has pending measures when it
                // lists none, or lists more than one and the buffered member is not the last
                // listed. Example: [M1, M2, M3] with M2 buffered returns the previous rule; with
                // M3 it does not.
                boolean prevIsMeasure = (startRuleSearch != null && startRuleSearch.isMeasureDecorationRules());
                if (prevIsMeasure && (aTuple.getMembers().length - 1 == aTuplePosition)) 
                {
                    int numOfMeasuresInPrev = ((OLAPMeasureDecorationRules) startRuleSearch).getMeasureMemberNames().size();
                    boolean prevIsSingleMeasure = (numOfMeasuresInPrev == 1);
                    String[] measureNames = ((OLAPMeasureDecorationRules) startRuleSearch).getMeasureMemberNames().toArray(new String[numOfMeasuresInPrev]);
                    String lastName =  getTuple().getMember(aTuplePosition).getUniqueName();
                    boolean prevIsPendingMeasure = measureNames.length == 0 || 
                                        (!prevIsSingleMeasure && !measureNames[measureNames.length-1].equals(lastName));
                    if (prevIsPendingMeasure) // still have pending measures
                    {
                        return prevRule;
                    }                      
                }
                
                // A once-per-round rule not matched strictly by name moves to the next rule; at
                // the end of the list only nesting 0 wraps to the first, and other nestings get
                // null, so no rule is tried.
                if(startRuleSearch != null && isNoStrictMatchByNameOncePerRoundRule)
                {                
                    int initialPosition = rulesById.indexOf(startRuleSearch);
                    if(initialPosition < rulesById.size()-1)
                    {
                        //check outer hier conexts
                        //except first position or previous position
                        return rulesById.get(initialPosition+1);
                    }
                    else if(getIndex() == 0){
                        return rulesById.get(0);
                    }
                    else {
                        return null;
                    }
                }
                else if (startRuleSearch == null && rulesById.size() > 0)
                {
                    startRuleSearch = rulesById.get(0);
                }
            }
            
            return startRuleSearch;
        }

        /**
         * Compares the rule ids of the context members at each outer position, from the target
         * position down to 0, between the incoming and buffered tuples; a buffered tuple too short
         * counts as changed and no buffered tuple as unchanged. Members at outer positions must be
         * ContextMembers.
         */
        private boolean didOuterDiffHierContextChanged(ITuple currTuple, int currMemberPos)
        {
            if(getTuple() == null){
                return false;
            }
            boolean outerDiffHierContextChanged = false;
            int outerDiffHierContextMemberPos = currMemberPos;
            
            ContextMember currContextMember;
            ContextMember prevContextMember;
            while(!outerDiffHierContextChanged && outerDiffHierContextMemberPos > 0)
            {
                outerDiffHierContextMemberPos--;
                if(outerDiffHierContextMemberPos >= getTuple().getMembers().length){//tuples didn't match
                    outerDiffHierContextChanged = true;
                    break;
                }
                currContextMember = (ContextMember)currTuple.getMember(outerDiffHierContextMemberPos);
                prevContextMember = (ContextMember)getTuple().getMember(outerDiffHierContextMemberPos);
                outerDiffHierContextChanged = (currContextMember.getRuleId() != prevContextMember.getRuleId());
            }
            
            return outerDiffHierContextChanged;
        }

        /**
         * True when every rule in the ordered list is a nested-level rule, compared by count.
         */
        private boolean hasOnlyNLRules()
        {
            return (rulesDepot.getRulesById().size() == rulesDepot.getNestedLevelRules().size());
        }

        /**
         * Caller guarantees a previous rule; null is returned when it is not a nested-level rule.
         */
        private AbstractOLAPDecorationRules startFromNestedLevelRule()
        {
            AbstractOLAPDecorationRules startRuleSearch = null;
            AbstractOLAPDecorationRules prevRule = getRule();
            if(prevRule.isNestedLevelDecorationRules())
            {
                startRuleSearch = prevRule;
            }
            return startRuleSearch;
        }

        /**
         * True when the previous rule is a query-calculation or NLC replacement rule and the outer
         * nesting's rule has neither nesting nor owner.
         */
        private boolean wasSameHierContextForCalcSetByNestedLevelRule()
        {
            AbstractOLAPDecorationRules prevRule = getRule();
            
            if(prevRule == null || getIndex() < 1)
                return false;
            
            boolean isQueryOrNLCReplacementRules = (prevRule.isQueryCalculationRules() || prevRule.isNLCReplacementRules());
            if(isQueryOrNLCReplacementRules)
            {
                OLAPSetNesting previousNesting = setNestings[getIndex() - 1];
                AbstractOLAPDecorationRules aRule = previousNesting.getRule();            
                if(aRule != null && (aRule.getNesting() == null && aRule.getOwner() == null))
                    return true;
            }
            return false;
        }
        
        /**
         * Query-calculation and tag rules are never chosen here; they are matched by name
         * elsewhere. Other rules must pass the same-hierarchy check and applies. Rules captured
         * from an old version then go through acceptRuleCapturedFromOldVersion; others check the
         * outer different-hierarchy rule id and close any tag, and set rules may be swapped for
         * their applicable rule.
         */
        private AbstractOLAPDecorationRules processCurrentRule(AbstractOLAPDecorationRules currRule, ITuple aTuple, int aTuplePosition, ContextMember contextMember)
        {
            //Query and Tag locked rules are returned based only on MUN --- for one nesting it is only one
            //Tag not locked may try to keep the same context --- applies query (applies(member) if names do not match
            if(!currRule.isQueryCalculationRules()&&!currRule.isTagBasedDecorationRules())
            {
                if (!acceptOuterSameHierRuleId(currRule))
                    return null;
                
                IMember targetMember = aTuple.getMember(aTuplePosition);
                
                if(currRule.applies(aTuple, aTuplePosition, contextMember))
                {
                    if (currRule.isCapturedFromOldVersion())
                    {
                        if(!acceptRuleCapturedFromOldVersion(currRule, currRule, aTuple, aTuplePosition))
                        {
                            return null;
                        }
                        return currRule;
                    }
                    else
                    {
                        // The following validates the context for Hier decoration rules --- it should be a different context
                            if(aTuplePosition > 0)
                            {
                                boolean valideContext = currRule.acceptOuterDiffHierRuleId(aTuple, aTuplePosition);
                                if(!valideContext){
                                    return null;
                                }
                            }
                            setTagRule(null);

                            if(currRule.isSetDecorationRules() && ((OLAPSetDecorationRules)currRule).getApplicableRule() != currRule)
                            {
                                //check overlapping rules singleMeasureOverlap --- if they overlap check the rule that better covers context
                                //otherwise it is a mistake to cache it since later execution for other context will fail
                                return ((OLAPSetDecorationRules)currRule).getApplicableRule();
                            }
                            return currRule;
                    }
                }
                else if(currRule.isMemberDecorationRules() && !CalcMemberReferencePrefixes.isXQECalculation(targetMember) && checkMemberRules())
                {
                    return processCurrentRule(currRule, aTuple, aTuplePosition, contextMember);
                }
            }
            return null;
        }

        /**
         * Set and measure rules that fail acceptOuterHierContext are rejected; every other rule is
         * accepted.
         */
        private boolean acceptRuleCapturedFromOldVersion(AbstractOLAPDecorationRules currRule, AbstractOLAPDecorationRules prevRule, ITuple aTuple, int aTuplePosition)
        {
            if((currRule.isSetDecorationRules() || currRule.isMeasureDecorationRules() ) && 
                !acceptOuterHierContext(currRule, aTuple, aTuplePosition, getIndex())){
                currRule = rulesDepot.getNextNonNameBasedRule(currRule);
                if(currRule == prevRule)
                {
                    currRule = null;
                }
                prevRule = currRule;

                return false;
            }
            
            return true;
        }

        /**
         * On success the tag moves up to a tag-based container rule or is cleared for any other
         * container; on failure the tag is closed and null tells the caller to keep searching.
         */
        private PushResult handleTagRule(ITuple aTuple, int aTuplePosition,  long aSourceCoordinate)
        {
            PushResult tagRuleResult = createContextMemberForTagRule(aTuple, aTuplePosition, aSourceCoordinate);
            if(tagRuleResult != null)  //we have a context
            {
                AbstractOLAPDecorationRules containerRule = getTagRule().getContainerRule();
                if(containerRule != null)
                {
                    if(containerRule.isTagBasedDecorationRules())
                    {
                        setTagRule((AbstractTagBasedDecorationRule)containerRule);
                    }
                    else 
                    {
                        setTagRule(null);
                    }
                }

                return tagRuleResult;
            }
            setTagRule(null);
            return null;
        }

        /**
         * Handles a target that is already a ContextMember. Outside nesting 0 its inner context
         * member is linked to the outer nesting's context, unless it is a summary or query
         * calculation. In ragged sets a member with no inner context releases an unreturned buffer
         * here or outside with WAIT. Otherwise the member is stored as-is and the old buffer
         * emitted.
         */
        private PushResult handleIncomingContextMember(ITuple aTuple, int aTuplePosition, long aSourceCoordinate)
        {
            //Has Member Decoration --- the contextual member
            if(aTuple != null &&
                    aTuple.getMember(aTuplePosition) != null &&
                    aTuple.getMember(aTuplePosition).isContextMember())
            {
                if(getIndex() > 0)
                {
                    ContextMember aContextMember = (ContextMember)aTuple.getMember(aTuplePosition);
                    if(aContextMember.getContextMember() != null &&
                                    !aContextMember.isSummary() &&
                                    !aContextMember.isQueryCalculation())
                    {
                        aContextMember.getContextMember().setContextMember(setNestings[getIndex() - 1].getContextMember());
                    }
                    
                    XOLAPSetsDecoration xOLAPSetsDecoration = (XOLAPSetsDecoration)ownerIterator.parentXNode;
                    if(xOLAPSetsDecoration.isRagged())
                    {
                        // setNestings[getIndex()] is this nesting, so this releases its own
                        // unreturned tuple without storing the incoming one.
                        if (aContextMember.getContextMember() == null && 
                                        setNestings[getIndex()].getTuple() != null && 
                                        !setNestings[getIndex()].isReturned())
                        {                    
                            ITuple outTuple = getTuple();
                            long outCoordinate = getSourceCoordinate();
                            reset();
                            return new PushResult(PushResult.WAIT, outTuple, outCoordinate);
                        }
                        else if(aContextMember.getContextMember() == null && 
                                        setNestings[getIndex() - 1].getTuple() != null &&                
                                        !setNestings[getIndex() - 1].isReturned()) //the context is not produced on time -- we need to move it forward and wait
                        {
                            // The outer context was not produced in time: its tuple is released,
                            // it is reset and the inner-context index steps back by one.
                            reset();
                            ITuple outTuple = setNestings[getIndex() - 1].getTuple();
                            long outCoordinate = setNestings[getIndex() - 1].getSourceCoordinate();
                            setNestings[getIndex() - 1].reset();
                            setInnerContextForLeafId(getInnerContextForLeafId() - 1);
                            return new PushResult(PushResult.WAIT, outTuple, outCoordinate);
                        }
                    }
                }
                ITuple resultTuple = getTuple();
                long resultSourceCoordinate = getSourceCoordinate();
                reset();                
                setTuple(aTuple, null);
                setContextMemberPos(aTuplePosition);
                setSourceCoordinate(aSourceCoordinate);       
                // Leaf state comes from the incoming member's own rowset, with no rule.
                setLeaf((RSAPIEdgeRowset)getContextMember().getRowset(), null);
                return new PushResult(getNextAction(), resultTuple, resultSourceCoordinate);
            }
            return null;
        }             

        /**
         * The rule's owner decides direction: a deeper owner gives FORWARD, an outer one BACKWARD,
         * and an owner at this same index is an internal error.
         */
        private PushResult handleRuleForDiffNesting(OLAPSetNesting ruleOwner)
        {
            int nextAction = PushResult.BACKWARD;
            setTagRule(null);
            if(ruleOwner.getIndex() == getIndex())
            {
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                                "ruleOwner.index == index");
            }
            if(ruleOwner.getIndex() > getIndex())
            {
                //Forward movement in the same set
                nextAction = PushResult.FORWARD;
            }
            else //i.e. ruleOwner.getIndex() < getIndex()
            {
                nextAction = PushResult.BACKWARD;
            }
            return new PushResult(nextAction, null, INIT_VALUE);
        }

        /**
         * For each nesting with a name map, looks for keys whose first rule is a query-calculation
         * rule anchored at another tuple position. The member at that anchor must also be a key in
         * the same map, and the rule must apply. The first match in key iteration order wins;
         * tag-based rules are skipped.
         */
        private RuleSearchResult findQueryCalRulesForDiffTuplePosition(ITuple aTuple, int aTuplePosition)
        {
            for(int i=0; i < setNestings.length; i++)
            {
                Set<String> keys;
                Iterator<String> keyIt;
                if (setNestings[i].rulesDepot.hasNameBasedRulesMap())
                {
                    NestingRules aRulesDepot = setNestings[i].rulesDepot;                
                    keys = aRulesDepot.getNameBasedRulesMap().keySet();
                    keyIt = keys.iterator();
                    while (keyIt.hasNext()) 
                    {
                        String key = keyIt.next();                    
                        List<AbstractOLAPDecorationRules> currRuleList = aRulesDepot.getNameBasedRulesMap().get(key);
                        if(currRuleList.get(0).isQueryCalculationRules() && 
                                        ((OLAPQueryCalculationRules)currRuleList.get(0)).getTuplePosition() != aTuplePosition)
                        {
                            OLAPQueryCalculationRules aRule = (OLAPQueryCalculationRules)currRuleList.get(0);
                            if(aRule.isTagBasedDecorationRules())
                                continue;
                            IMember calc = aTuple.getMember(aRule.getTuplePosition());
                            if(aRulesDepot.getNameBasedRulesMap().get(calc.getUniqueName())!=null && 
                                    aRule.applies(aTuple, aTuplePosition))
                                return new RuleSearchResult(aRule, setNestings[i]);
                        }
                    }
                }
            }
            return new RuleSearchResult(null, null);
        }

        /**
         * Exact unique-name lookup in each nesting's tag map from outer to inner; the first rule
         * listed under that name is returned.
         */
        protected RuleSearchResult findNestingForTagByName(String tagName)
        {
            List<AbstractOLAPDecorationRules> aRules;
            for(int i=0; i < setNestings.length; i++)
            {
                if(setNestings[i].rulesDepot.hasTagRulesMap()){
                    aRules = setNestings[i].rulesDepot.getTagRulesMap().get(tagName);
                    if(aRules != null)
                        return new RuleSearchResult(aRules.get(0), setNestings[i]);
                }
            }
            return new RuleSearchResult(null, null);
        }

        private RuleSearchResult findNestingForHierarchyNormalizationByName(String memberUN, 
                        ITuple aTuple, int aTuplePosition)
        {
            List<AbstractOLAPDecorationRules> aRulesList = null;
            for(int i=0; i < setNestings.length; i++)
            {
                if(setNestings[i].rulesDepot.hasNameBasedRulesMap()){
                    aRulesList = setNestings[i].rulesDepot.getNameBasedRulesMap().get(memberUN);
                    if(aRulesList != null)
                    {                        
                        for(AbstractOLAPDecorationRules currRule : aRulesList)
                        {       
                            if (currRule.isTagBasedDecorationRules() || !currRule.isHierarchyNormalizationRules())
                                continue;
                            
                            OLAPHierarchyNormalizationRules aRule = (OLAPHierarchyNormalizationRules) currRule;
                            if(aRule.isStrictMatchByName())
                                return new RuleSearchResult(aRule, setNestings[i]);
                        }
                    }
                }
            }
            return new RuleSearchResult(null, null);
        }

        /**
         * Only the first rule listed under the name is checked, and it counts only when it is a
         * query-calculation rule.
         */
        private RuleSearchResult findNestingForQueryCalByName(String memberUN)
        {
            List<AbstractOLAPDecorationRules> aRulesList;
            for(int i=0; i < setNestings.length; i++)
            {
                if(setNestings[i].rulesDepot.hasNameBasedRulesMap()){
                    aRulesList = setNestings[i].rulesDepot.getNameBasedRulesMap().get(memberUN);
                    if(aRulesList != null)
                    {
                        AbstractOLAPDecorationRules aRule = aRulesList.get(0);
                        if(aRule.isQueryCalculationRules())
                            return new RuleSearchResult(aRule, setNestings[i]);
                    }
                }
            }
            return new RuleSearchResult(null, null);
        }

        /**
         * A leaf buffer is kept so it can still be flushed; a non-leaf buffer is dropped because
         * the tag member starts no context.
         */
        private PushResult handleTagMemberWhenNotLocked(
                        AbstractTagBasedDecorationRule currentRule, ITuple aTuple,
                        int aTuplePosition)
        {        
            setTagRule(currentRule);
            if(!isLeaf())
            {
                setSourceCoordinate(INIT_VALUE);
                setTuple(null, null);
            }
            return new PushResult(PushResult.HALT, null, INIT_VALUE);
        }
              
        /**
         * The open tag rule is tested against the outer context member. When it applies, a
         * buffered leaf becomes the tuple to emit and set rules use their applicable rule to build
         * the member. A null member is a rule match failure. When it does not apply, a member rule
         * gets one name check and retry.
         */
        private PushResult createContextMemberForTagRule(ITuple aTuple, int aTuplePosition, long aSourceCoordinate)
        {
            ContextMember outerContextMember = null;
            if(getIndex() > 0)
            {
                outerContextMember = setNestings[getIndex() - 1].getContextMember();
            }

            if(getTagRule().applies(aTuple, aTuplePosition, outerContextMember))
            {
                ITuple previousTuple = null;
                long previousCoordinate = INIT_VALUE;       

                if(isLeaf())
                {
                    previousTuple = getTuple();
                    previousCoordinate = getSourceCoordinate();
                }

                AbstractOLAPDecorationRules appRule = (AbstractOLAPDecorationRules)getTagRule();
                if(appRule.isSetDecorationRules() && ((OLAPSetDecorationRules)appRule).getApplicableRule() != appRule)
                {
                    appRule = ((OLAPSetDecorationRules)getTagRule()).getApplicableRule();
                }
                ContextNestingResult previous = new ContextNestingResult(null, previousTuple, previousCoordinate);
                ContextMember aContextMember = createContextMemberMiddleWork(aTuple, aTuplePosition, aSourceCoordinate, appRule, true, previous);
                if(aContextMember == null)
                {
                    recordRuleMatchFailure(aTuple, aTuplePosition, previousTuple);
                    return createRuleMatchFailure();            
                }

                previousTuple = previous.leafTuple;
                previousCoordinate = previous.leafSourceCoordinate;
                return createContextMemberFinalWork(aTuple, aTuplePosition,
                        aSourceCoordinate, getTagRule(), previousTuple, previousCoordinate,
                        aContextMember);               
            }
            else{
                IMember targetMember = aTuple.getMember(aTuplePosition);
                if(getTagRule().isMemberDecorationRules() && !CalcMemberReferencePrefixes.isXQECalculation(targetMember) && checkMemberRules())
                {
                    return createContextMemberForTagRule(aTuple, aTuplePosition, aSourceCoordinate);
                }
            }
            
            return null;
        }
        
        /**
         * Applies only when the member's rowset has group-body measures. The base result set's
         * dimensional result must be a group-body measure result set; otherwise the cast failure
         * becomes an invalid group-body decoration error naming the member and this nesting's
         * tuple.
         */
        private void createContextMemberForGroupBody(ContextMember aContextMember)
        {
            RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)aContextMember.getRowset();
            if(rowset != null && rowset.getNumberOfGroupBodyMeasures()>0)
            {
                XOLAPGroupBodyMeasureDecoration.GroupBodyMeasureDecorationResultSet gbmResultSet = null;
                try
                {
                    CubeHybridResultSet baseResultSet = (CubeHybridResultSet)ownerIterator.getDecorationResultSet().getBaseResultSet();
                    gbmResultSet = (XOLAPGroupBodyMeasureDecoration.GroupBodyMeasureDecorationResultSet)baseResultSet.getDimensionalResult();
                }catch(ClassCastException cce){
                    String memberMUN = aContextMember.getUniqueName();
                    String tupleStr = getTuple().toString();
                    throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidGroupBodyMeasureDecoration,
                                    cce,
                                    memberMUN,
                                    tupleStr);
                }
                gbmResultSet.applyGroupBodyMeasureValue(aContextMember);
            }
        }
                
        /**
         * A buffered leaf, or a calculated non-leaf context promoted to leaf, becomes the tuple to
         * emit. The context member is built, the nesting is reset, and the new context is stored.
         */
        private PushResult createContextMemberForNonTagRule(ITuple aTuple, int aTuplePosition, long aSourceCoordinate, AbstractOLAPDecorationRules aRule)
        {
            ITuple previousTuple = null;
            long previousCoordinate = INIT_VALUE;       

            if(isLeaf())
            {
                previousTuple = getTuple();
                previousCoordinate = getSourceCoordinate();
            }
            else if(getTuple()!=null && getContextMember().isCalculatedMember()){
                setLeaf(true);
                previousTuple = getTuple();
                previousCoordinate = getSourceCoordinate();
            }
            ContextNestingResult previous = new ContextNestingResult(null, previousTuple, previousCoordinate);
            ContextMember aContextMember = createContextMemberMiddleWork(aTuple, aTuplePosition, aSourceCoordinate, aRule, false, previous);
            if(aContextMember == null)
            {
                recordRuleMatchFailure(aTuple, aTuplePosition, previousTuple);
                return createRuleMatchFailure();            
            }
            
            previousTuple = previous.leafTuple;
            previousCoordinate = previous.leafSourceCoordinate;
            reset(); //we do not want to return any nesting preserved tuple in this moment. They will be returned later, when the nesting 
                     //is in backwards state
            return createContextMemberFinalWork(aTuple, aTuplePosition,
                    aSourceCoordinate, aRule, previousTuple, previousCoordinate,
                    aContextMember);
        }
       
        /**
         * Walks outward from the previous nesting to the first one holding a context member; if
         * none does, nesting 0 is used. Ragged sets with a non-calculated member go through the
         * ragged check. This nesting must not be nesting 0.
         */
        private ContextNestingResult getContextNestingForMember(ContextMember aContextMember, AbstractOLAPDecorationRules currentRule)
        {
            OLAPSetNesting contextNesting = setNestings[getIndex() - 1];
            int idx = getIndex() - 1;
            while(contextNesting.getContextMember() == null && --idx != -1)
                contextNesting = setNestings[idx];
            
            ContextNestingResult contextNestingResult = null;
            XOLAPSetsDecoration xParent = (XOLAPSetsDecoration)ownerIterator.parentXNode;
            if(idx > INIT_VALUE && !aContextMember.isCalculatedMember() && 
                            contextNesting != null && xParent.isRagged()){
                contextNestingResult = getContextNestingForRaggedMember(aContextMember, currentRule, idx);
            }else{
                contextNestingResult = new ContextNestingResult(contextNesting, null, INIT_VALUE);
            }
                                     
            return contextNestingResult;
        }
        
        /**
         * For each context rule j (1-based) works on the nesting j positions outward. If the
         * rule's lowest level is the current member's level, that member becomes the context
         * there. If that nesting already holds the member's parent at that level, the walk stops.
         * Otherwise the first matching ancestor in set iteration order is used; none found returns
         * false.
         */
        private boolean populateContextNestingsForNLRule(ContextMember innerMostMember, long aSourceCoordinate, INestedLevelDecorationRules aNLRule)
        {
            if(ancestorXMdx == null)
            {
                throw new OLAPXNodeRuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "secondaryQuery == null");
            }
            
            List<AbstractTagBasedDecorationRule> contextRules = aNLRule.getContextRules();
            
            IMember currMember = innerMostMember.getMember();
            ITuple aTuple = null;
            boolean contextChanged = false;
            int numOfContextRules =  contextRules.size();
            for(int i = FOR_LEVEL; i < numOfContextRules + FOR_LEVEL; i++)
            {
                OLAPSetNesting contextNesting = setNestings[getIndex() - i];         
                ContextMember outerContextMember = contextNesting.getContextMember();
                AbstractTagBasedDecorationRule currContextRule = contextRules.get(i - FOR_LEVEL); 

                if(currContextRule.getLowestLevel().getIndex() == currMember.getLevel().getIndex())
                {
                    aTuple = new Tuple(currMember);
                    outerContextMember = currContextRule.apply(aTuple, 0, edgeOrdinal);
                    contextNesting.createContextMemberFinalWork(aTuple, 0, aSourceCoordinate, (AbstractOLAPDecorationRules)currContextRule, null, getSourceCoordinate(), outerContextMember);
                    contextChanged = true;
                    continue;
                }
                else if(outerContextMember != null && (currContextRule.getLowestLevel().getIndex() == currMember.getParentLevelNumber() && outerContextMember.getUniqueName().equals(currMember.getParentUniqueName())))
                {
                    //the outer context already holds the parent member
                }
                else
                {
                    outerContextMember = null;
                }
                
                if(outerContextMember == null)
                {
                    Set<IMember> memberAncestry = null;
                    memberAncestry = getMemberAncestry( innerMostMember, FOR_LEVEL);
                    
                    for(IMember outerMember: memberAncestry){
                        if(currContextRule.applies(outerMember))
                        {
                            aTuple = new Tuple(outerMember);
                            break;
                        }
                    }
                    
                    if(aTuple == null)
                    {
                        return false;
                    }
                    
                    outerContextMember = currContextRule.apply(aTuple, 0, edgeOrdinal);
                    contextNesting.createContextMemberFinalWork(aTuple, 0, aSourceCoordinate, (AbstractOLAPDecorationRules)currContextRule, null, getSourceCoordinate(), outerContextMember);
                    contextChanged = true;
                    currMember = outerContextMember.getMember();
                }
                else
                {
                    break;
                }
            }
            
            //need set correct context
            //from top contexts
            for(int i = numOfContextRules; contextChanged && i > 1; i--)            
            {
                OLAPSetNesting outerContextNesting = setNestings[getIndex() - i];         
                ContextMember outerContextMember = outerContextNesting.getContextMember();
                OLAPSetNesting innerContextNesting = setNestings[outerContextNesting.getIndex() + 1];
                ContextMember innerContextMember = innerContextNesting.getContextMember();
                while(innerContextMember != null && 
                                innerContextMember.getContextMember() != null &&
                                innerContextMember.getMember().equals(innerContextMember.getContextMember().getMember()))
                {
                    RSAPIEdgeRowset innerRowset = (RSAPIEdgeRowset)innerContextMember.getRowset();
                    RSAPIEdgeRowset innerContextRowset = (RSAPIEdgeRowset)innerContextMember.getContextMember().getRowset();
                    if(innerRowset.getParentRowset() != innerContextRowset)
                    {
                        break;
                    }
                    innerContextMember = innerContextMember.getContextMember();
                    if(innerContextRowset.getParentRowset() == outerContextMember.getRowset())
                    {
                        break;
                    }
                }
                innerContextMember.setContextMember(outerContextMember);
            }
            
            return true;
        }
        
        /**
         * Non-set, non-member rules use the nesting at idx directly. Otherwise walks outward
         * comparing each outer context member with the nested member by highest level: on -1 the
         * nested member is the higher one, on 1 the outer one, on 0 their names must match. The
         * first match stops the walk; a mismatch clears that outer nesting, possibly releasing its
         * tuple.
         */
        private ContextNestingResult getContextNestingForRaggedMember(ContextMember aNestedMember, AbstractOLAPDecorationRules currentRule, int idx)
        {
            ContextNestingResult contextNestingResult = null;
            OLAPSetNesting contextNesting = setNestings[idx];
            if(!currentRule.isSetDecorationRules() && !currentRule.isMemberDecorationRules())            
            {
                contextNestingResult = new ContextNestingResult(contextNesting, null, INIT_VALUE);
                return contextNestingResult;
            }
            
            boolean forBreak = false;
            
            IMember nestedMember = aNestedMember.getMember();
            while(idx > INIT_VALUE && !forBreak)       
            {
                ContextNestingResult tmpContextNestingResult = null;
                contextNesting = setNestings[idx];
                if(contextNesting.getContextMember() != null)
                {
                    IMember outerMember = contextNesting.getContextMember().getMember();
                    AbstractOLAPDecorationRules outerRule = contextNesting.getRule();
                    boolean bothSetOrMemberRule = (outerRule.isSetDecorationRules() || outerRule.isMemberDecorationRules()) && (currentRule.isSetDecorationRules() || currentRule.isMemberDecorationRules());
                    if(bothSetOrMemberRule)
                    {
                        boolean bothSigleLevelRules = ((AbstractTagBasedDecorationRule)outerRule).isSingleLevel() && ((AbstractTagBasedDecorationRule)currentRule).isSingleLevel(); 
                        boolean notOvelappingRules = outerMember != null && outerRule != null && 
                                        (bothSigleLevelRules || !((AbstractTagBasedDecorationRule)outerRule).levelsOverlap((AbstractTagBasedDecorationRule)currentRule));
                        if(notOvelappingRules)
                        {
                            int nestedLevelsOrder = ((AbstractTagBasedDecorationRule)outerRule).compareHighestLevels((AbstractTagBasedDecorationRule)currentRule);
                            switch (nestedLevelsOrder)
                            {
                                case -1:
                                    if(!matchRaggedContextForRule(nestedMember, outerMember, (AbstractTagBasedDecorationRule)outerRule))
                                    {
                                        tmpContextNestingResult = handleInvalidContextNesting(contextNesting);
                                    }
                                    else
                                    {
                                        forBreak = true;                                       
                                    }
                                    break;                            
                                case 0:
                                    if(outerMember.getLevel().getIndex()!=nestedMember.getLevel().getIndex())
                                    {
                                        throw new OLAPXNodeRuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "outerMember.getLevel().getIndex() != nestedMember.getLevel().getIndex()");
                                    }
                                    if(!nestedMember.getUniqueName().equals(outerMember.getUniqueName()))
                                    {
                                        tmpContextNestingResult = handleInvalidContextNesting(contextNesting);
                                    }
                                    else
                                    {
                                        forBreak = true;
                                    }
                                    break;
                                case 1:
                                    if(!matchRaggedContextForRule(outerMember, nestedMember, (AbstractTagBasedDecorationRule)outerRule))
                                    {
                                        tmpContextNestingResult = handleInvalidContextNesting(contextNesting);
                                    }
                                    else
                                    {
                                        forBreak = true;
                                    }
                                    break;
                                default:
                                    throw new OLAPXNodeRuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "nestedLevesOrder not in {-1,0,1}");
                            }
                        }
                        else
                        {
                            // Overlapping multi-level rules are rejected when an ancestor query
                            // exists; without one the walk stops and the current nesting is used.
                            if(ancestorXMdx != null && !notOvelappingRules)
                            {
                                String hierarchy = aNestedMember.getHierarchy().getUniqueName();
                                throw new OLAPDecorationException(XQEMessageKeys.DEC_NotSupportedOverlappingNestedRaggedLevels, hierarchy);
                            }
                            else
                            {
                                forBreak = true;
                            }
                        }
                    }
    
                    // Only the first tuple released by an invalid outer context is kept.
                    if(contextNestingResult == null)
                    {
                        contextNestingResult = tmpContextNestingResult;
                    }
                }
                idx--;
            }
                        
            if(contextNestingResult == null)
            {
                contextNestingResult = new ContextNestingResult(contextNesting, null, INIT_VALUE);
            }
            else
            {
                contextNestingResult.nesting = contextNesting;
            }
            
            return contextNestingResult;
        }

        /**
         * An unreturned outer context, when this nesting is not a leaf, becomes a tuple to emit
         * and the nestings outside it are marked returned; the outer nesting is always reset.
         */
        private ContextNestingResult handleInvalidContextNesting(OLAPSetNesting contextNesting)
        {
            ContextNestingResult contextNestingResult = null;
            if(!contextNesting.isReturned() && !isLeaf())
            {
                ITuple leafTuple = contextNesting.getTuple();
                long leafSourceCoordinate = contextNesting.getSourceCoordinate();
                contextNestingResult = new ContextNestingResult(null, leafTuple, leafSourceCoordinate);
                setReturnedContext(contextNesting.getIndex());
            }
            contextNesting.reset();
            return contextNestingResult;
        }
        
        /**
         * Without an ancestor query every pairing is accepted. The higher member's level index
         * must be smaller. A higher member at the lower member's parent level is compared directly
         * with that parent. Otherwise the flag stays true when the rule covers the lower member's
         * level or every level index exceeds the parent level, giving false; else the ancestry is
         * searched.
         */
        private boolean matchRaggedContextForRule(IMember higherLevelMember, IMember lowerLevelMember, AbstractTagBasedDecorationRule contextRule)
        {
            if(ancestorXMdx == null)
            {
                return true;
            }
            if(higherLevelMember.getLevel().getIndex()>=lowerLevelMember.getLevel().getIndex())
            {
                throw new OLAPXNodeRuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "higherLevelMember.getLevel().getIndex() >= lowerLevelMember.getLevel().getIndex()");
            }
            Set<ILevel> contextRuleLevels = contextRule.getLevelsList();
            
            boolean isLowerLevelMemberParentAboveContextRuleLevels = true;                        
            for (ILevel contextRuleLevel : contextRuleLevels)
            {
                if(higherLevelMember.getLevel().getIndex() == lowerLevelMember.getParentLevelNumber()){
                    return higherLevelMember.getUniqueName().equals(lowerLevelMember.getParentUniqueName());                    
                }
                else{
                    if(contextRuleLevel != null && isLowerLevelMemberParentAboveContextRuleLevels && !contextRule.applies(lowerLevelMember.getLevel())){
                        isLowerLevelMemberParentAboveContextRuleLevels = contextRuleLevel.getIndex() > lowerLevelMember.getParentLevelNumber(); 
                    }
                }
                
            }
            
            if(isLowerLevelMemberParentAboveContextRuleLevels)
            {
                return false;
            }
            
            Set<IMember> memberAncestry = getMemberAncestry(lowerLevelMember, MISSING);
            
            for(IMember memberAncestor : memberAncestry)
            {
                if(memberAncestor.getUniqueName().equals(higherLevelMember.getUniqueName()))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Stores the tuple returned by CubeCache.cloneTuple with the new context member at the
         * target position, records coordinate, position, leaf state and group-body values, and
         * returns HALT for a leaf or NEXT otherwise, together with the tuple to emit.
         */
        private PushResult createContextMemberFinalWork(ITuple aTuple, int aTuplePosition, 
                        long aSourceCoordinate, AbstractOLAPDecorationRules aRule, ITuple outTuple, long outCoordinate,
                        ContextMember aContextMember)
        {                                  
            setTuple(CubeCache.cloneTuple(aTuple), aRule);
            setSourceCoordinate(aSourceCoordinate);
            IMember[] members = getTuple().getMembers();
            members[aTuplePosition] = aContextMember;
            setContextMemberPos(aTuplePosition);

            setLeaf(aRule.getRowset(), aRule);

            if(getTuple() != null)
            {
                createContextMemberForGroupBody(getContextMember());
            }

            setRule(aRule);
            return new PushResult(getNextAction(), outTuple, outCoordinate);
        }

        /**
         * The rule builds the context member, and nested-level rules first fill the outer
         * nestings, with a failure giving null. Outside nesting 0 the top of the member's chain
         * (climbed only for rules with associated data items) is linked to the outer context
         * nesting's member. A tuple released there is passed back through aPrevious; two tuples to
         * emit are an internal error.
         */
        private ContextMember createContextMemberMiddleWork(ITuple aTuple,
                        int aTuplePosition, long aSourceCoordinate,
                        AbstractOLAPDecorationRules aRule, boolean forTagRule, ContextNestingResult aPrevious)
        {                
            ContextMember aContextMember = aRule.apply(aTuple, aTuplePosition, edgeOrdinal);
            
            if(useNLDecorationRules() && aRule.isNestedLevelDecorationRules())
            {
                if(!populateContextNestingsForNLRule(aContextMember, aSourceCoordinate, (INestedLevelDecorationRules)aRule))
                {
                    return null;
                }
            }
            
            if(getIndex() > 0)
            {
                ContextMember topContextMember = aContextMember;
                if((aRule.getAssociatedDataItemIndices() != null) && (aRule.getAssociatedDataItemIndices().size() > 0))
                    while(topContextMember.getContextMember() != null)
                        topContextMember = topContextMember.getContextMember();

                AbstractOLAPDecorationRules rule = aRule;
                // For tag rules the open tag rule, not the applicable rule, drives the ragged
                // context search.
                if(forTagRule)
                {
                    rule = getTagRule();
                }
                ContextNestingResult res  = getContextNestingForMember(topContextMember, rule);
                OLAPSetNesting contextNesting = res.nesting;
                if(aPrevious.leafTuple == null && res.leafTuple != null)
                {
                    aPrevious.leafTuple = res.leafTuple;
                    aPrevious.leafSourceCoordinate = res.leafSourceCoordinate;
                }
                else if(aPrevious.leafTuple != null && res.leafTuple != null)
                {
                    throw new OLAPXNodeRuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "aPrevious.leafTuple != null && res.leafTuple != null");                    
                }
                
                topContextMember.setContextMember(contextNesting.getContextMember());
            }
            return aContextMember;
        } 
        
        /**
         * HALT keeps the next tuple in this nesting because a leaf is complete; NEXT sends it one
         * nesting deeper.
         */
        int getNextAction(){
            int nextAction = PushResult.NEXT;
            if(isLeaf())
            {
                return PushResult.HALT;
            }
            
            return nextAction;
        }

        /**
         * Unset rule and tag ids stay -1 and print as empty; the name is empty without a context
         * member.
         */
        public String toString()
        {
            int aRuleId = INIT_VALUE;
            if(getRule() != null){
                aRuleId = getRule().getId();
            }

            int aTagRuleId = INIT_VALUE;
            if(getTagRule() != null)
            {
                aTagRuleId = getTagRule().getId();
            }
            String mun = "";
            if(getContextMember() != null)
                mun = getContextMember().getUniqueName();
            return getOLAPSetNestingRepresentation(getIndex(), mun, getSourceCoordinate(), 
                            aRuleId, aTagRuleId, isLeaf());
        }                

        public boolean hasMemberDecorationRules()
        {
            return rulesDepot.hasMemberDecorationRules();
        }

        public boolean hasNestedLevelMemberDecorationRules()
        {
            return rulesDepot.hasNestedLevelMemberDecorationRules();
        }
        
        /**
         * Identity comparison: the rule's rowset must be one of the outer rowset's nested rowsets
         * at that depth.
         */
        private boolean matchOuterRowsetAtDepth(int depth, RSAPIEdgeRowset ruleRowset, RSAPIEdgeRowset outerHierContextRowset)
        {     
        
            boolean accept = false;
            List<RSAPIEdgeRowset> nestedRowsets= getNestedRowsetsAtDepth(outerHierContextRowset, depth);                    
            ListIterator<RSAPIEdgeRowset> it = nestedRowsets.listIterator();
            while(!accept && it.hasNext()){
                accept = it.next() == ruleRowset;
            }
            
            return accept;
        }

        /**
         * get the nested rowsets at depth 'depth' of a given rootRowset
         */
        public List<RSAPIEdgeRowset> getNestedRowsetsAtDepth(RSAPIEdgeRowset rootRowset, int depth)
        {
            // Depth 0 yields the root's nested rowset and its siblings; each extra depth recurses
            // into every one of them. Example: depth 1 yields the nested rowsets of each child,
            // and branches with nothing that deep contribute nothing.
            List<RSAPIEdgeRowset> rowsets = new ArrayList<RSAPIEdgeRowset>();
            RSAPIEdgeRowset nestedRowset = rootRowset.getNestedRowset();                                    
            if(nestedRowset == null)
            {
                return rowsets;
            }
            
            RSAPIEdgeRowset siblingRowset = nestedRowset;
            while(siblingRowset != null)
            {
                if(depth > 0)
                {
                    List<RSAPIEdgeRowset> tmpRowsets = getNestedRowsetsAtDepth(siblingRowset, depth - 1);
                    rowsets.addAll(tmpRowsets);
                }
                else if(siblingRowset != null)
                {
                    rowsets.add(siblingRowset);                    
                }                
                siblingRowset = siblingRowset.getSiblingRowset();
            }
            return rowsets;
        }
        
        /**
         * this code assumes the rules are ordered by id and only associations with a previous rule are saved
         * for a rule 'n' : if rule 'n-1' is legal in the outer context we check if 'n' is listed in its outer list.
         */
        private boolean acceptOuterSameHierRuleId(AbstractOLAPDecorationRules currRule)
        {                       
            // Nested-level rules, old-version rules and nesting 0 are accepted without looking at
            // the outer rule.
            if(useNLDecorationRules() && currRule.isNestedLevelDecorationRules()){
                return true;
            }
            
            if (currRule.isCapturedFromOldVersion()){
                return true;
            }

            if(getIndex() == 0)
            {
                return true;                
            }           
            
            List<Integer> thisAssociatedRulesSameHier = currRule.getAssociatedRulesSameHier();
            if(thisAssociatedRulesSameHier == null)
            {
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "thisAssociatedRulesSameHier == null");
            }
            
            AbstractOLAPDecorationRules outerRule = setNestings[getIndex() - 1].getRule();
            
            // Dependency on the previous set is broken when the context is RSAPIEdgeRowset where the member 
            // will always be returned -- Footer/Header or Total
            //OK either the current rule has a different hierarchy  or not   
            if(outerRule == null) {
                // With no outer rule, a non-measure ragged hierarchy or a balanced non-empty owner
                // is accepted, and anything else is an internal error.
                IHierarchy currHierarchy = currRule.getHierarchy();
                XOLAPSetsDecoration xOLAPSetsDecoration = (XOLAPSetsDecoration)currRule.getOwner();
                
                boolean isNoMeasureRagged = !currHierarchy.getDimension().isMeasuresDimension() && currHierarchy.isRagged();
                if(isNoMeasureRagged)
                    return true;
                
                if(!xOLAPSetsDecoration.isUnbalanced()&&!xOLAPSetsDecoration.isRagged() && xOLAPSetsDecoration.isNonEmpty())    
                {
                    return true;
                }
                else
                {
                    throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "outerRule == null");
                }
            }   
            
            // The outer rule id must sit immediately before this rule's id in the association
            // list. Example: [4, 7, 9] with current 9 accepts outer 7 and rejects outer 4. The
            // list must contain this rule's id after some other entry, or the index lookup fails.
            int outerSameHierRuleId = outerRule.getId();
            if(thisAssociatedRulesSameHier.contains(outerSameHierRuleId))                
            {
                int currRulePos = thisAssociatedRulesSameHier.indexOf(currRule.getId());
                if(thisAssociatedRulesSameHier.get(currRulePos-1) == outerSameHierRuleId)
                    return true;
            }       
                        
            return false;
        }
    }

}
