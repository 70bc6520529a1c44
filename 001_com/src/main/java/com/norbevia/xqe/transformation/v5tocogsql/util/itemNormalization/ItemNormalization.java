/*
 * Static helpers, with no fields, that apply item normalization of Moser query subjects during
 * query planning. addDummyJoinsForItemNormalization first indexes every join by the subjects it
 * touches. It then keeps the Moser subjects whose normalization fits the items used, replaces
 * joins that touch exactly one such subject with dummy joins, and appends their internal dummy
 * joins as one extra path. The remaining methods read wrapper subjects back as their source
 * subjects, mark RM queries and query lists with wrappers, filter wrapper relationships, compare
 * names without the generated suffix, and wrap data items in MIN, MAX or AVG aggregates.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMQueryOperation;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserItemNormalization;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserQuerySubjectWrapper;
import com.norbevia.xqemoser.MoserRelationshipWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ItemNormalization {
    /**
     * This method is to add "dummy joins" to resolve the dependencies for naive item normalization
     * (normalized by single items) on the 1 side of the relationships. Basically, the algorithm is to 
     * change qs_inL -> qs_inItem[3]... to qs_inL -> qs_out[3] -> qi_out[1] -> qs_inItem[3]...
     * 
     * qs_out wraps qi_out, so qs_out qi_out are from "Moser query subject" class.
     * normal QS (i.e. just a wrapper) -----> MoserQuerySubject < MoserQuerySubjectWrapper (property: source QS), holding itemNormalization
     * normal QueryItem (i.e. just a wrapper) -----> QueryItem < MoserQueryItem (property: order key, group key)
     */
    public static boolean addDummyJoinsForItemNormalization (
            PlanningEnvironment environment,
            List<List<IMetadata>> allJoinPaths,
            HashMap<IMetadata, Set<IMetadata>> inputQSToQI) {
        // step 1: find join set for QS
        HashMap<IMetadata, Set<IMetadata>> qsToJoins = new HashMap <IMetadata, Set<IMetadata>> (); 
        // Step 1 registers each relationship under both its left and right subject, so a subject
        // maps to every join touching it across all paths; a join repeated in several paths is
        // kept once by the HashSet.
        for (List<IMetadata> joinPath : allJoinPaths) {
            for (IMetadata joinItem : joinPath) {
                // Every element of a join path is cast to IRelationship, so a path holding
                // anything else throws ClassCastException here and again in step 2.
                IRelationship jn = (IRelationship) joinItem;
                IMetadata left = jn.getLeftRefObject();
                IMetadata right = jn.getRightRefObject();
                Set<IMetadata> joinQS = qsToJoins.get(left);
                if(joinQS == null) {
                    joinQS = new HashSet<IMetadata> ();
                    qsToJoins.put(left, joinQS);
                }
                joinQS.add(joinItem);
                joinQS = qsToJoins.get(right);
                if(joinQS == null) {
                    joinQS = new HashSet<IMetadata> ();
                    qsToJoins.put(right, joinQS);
                }
                joinQS.add(joinItem);
            }
        }
        
        // find QS which are MoserQuerySubject (i.e. with special itemNormalization metadata) and it is valid according to the query item
        HashMap<IMetadata, Set<IMetadata>> qsItemNorm = new HashMap <IMetadata, Set<IMetadata>> (); 
        for (Map.Entry<IMetadata,Set<IMetadata>> entry : inputQSToQI.entrySet()) {
            IMetadata qs = entry.getKey();
            if(! (qs instanceof MoserQuerySubject)) {
                continue;
            }
            MoserQuerySubject moserQS = (MoserQuerySubject) qs;
            MoserItemNormalization moserItemNorm = moserQS.getItemNormalization();
            // Normalizations generated from a primary key are left out, as are subjects with no
            // normalization, so neither kind can cause a join to be rewritten.
            if(moserItemNorm == null || moserItemNorm.isGeneratedFromPrimaryKey()) {
                continue;
            }
            
            // When the used items do not fit the normalization groups, the query is not failed: a
            // warning naming the subject's label is added to the execution environment and only
            // this subject's normalization is ignored.
            if(! moserItemNorm.queryItemsInGroups(entry.getValue())) {
                // add nag
                ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
                String nagMsg = XQEMessages.getMessage(XQEMessageKeys.WRN_IgnoreItemNormalization, XQEMessages.getCurrProductLocale(), moserQS.getLabel());
                execEnv.addNag(nagMsg);
                
                // continue to work on next item normalization
                continue;
            }
            
            // qsItemNorm maps each eligible subject to the query items used from it; its keys
            // decide which joins step 2 rewrites, and its values go to getInternalDummyJoins in
            // step 3.
            qsItemNorm.put(qs, entry.getValue());
        }
        
        // With nothing eligible the method returns before touching allJoinPaths, so no join is
        // replaced and no extra path is added.
        if(qsItemNorm.isEmpty()) {
            return false;
        }
        boolean changed = false;
        HashMap<IMetadata, Set<IMetadata>> qsToWrappers = new HashMap <IMetadata, Set<IMetadata>> (); 
        
        //step 2: for each path and find dependency of them
        for (List<IMetadata> path : allJoinPaths) {
            // An index loop is used because path.set(i, ...) replaces the join in place, so each
            // path must be a mutable list.
            for (int i = 0; i < path.size(); ++i) {
                IRelationship jn = (IRelationship)path.get(i);
                IMetadata left = jn.getLeftRefObject();
                IMetadata right = jn.getRightRefObject();
                
                // Only a join with exactly one eligible side is rewritten: for a join A-B with A
                // eligible and B not it goes on, while A and B both eligible or both not leaves it
                // unchanged.
                if( (qsItemNorm.containsKey(left) && qsItemNorm.containsKey(right)) ||
                    (! qsItemNorm.containsKey(left) && ! qsItemNorm.containsKey(right))) {
                    // both sides or neither side have item normalization, go ahead
                    continue;
                }
                
                //one side has item normalization, adjust the path
                IMetadata qs = left;
                // Exactly one side is eligible here, so when the left side has no entry the right
                // side must have one.
                Set<IMetadata> usedQIs = qsItemNorm.get(left);
                if(usedQIs == null) {
                    qs = right;
                    usedQIs = qsItemNorm.get(right);
                }
                
                // The cast holds because only MoserQuerySubject keys were put into qsItemNorm.
                MoserQuerySubject moserQS = (MoserQuerySubject) qs;
                // The pair's first element is the relationship that replaces jn in the path, and
                // the second is the wrapper subject recorded for step 3; null means no dummy join
                // applies and jn stays.
                Pair dummyPair = moserQS.getDummyJoinForItemNormalization(jn, environment);
                if(dummyPair == null) {
                    continue;
                }
                
                // for now, only handle the moser QS to normal QS on the 1 side.
                LinkedList<IMetadata> stack = new LinkedList <IMetadata> ();
                // The join is rewritten only when this subject, or a subject reached through
                // one-to-one or many-to-one joins, has a many-side relationship; a fresh stack is
                // passed so cycle detection starts empty.
                if (!hasNSideQuerySubject(qs, qsToJoins, stack)) {
                    continue;
                }
                
                path.set(i, (IMetadata)dummyPair.getFirst());
                Set<IMetadata> wrappers = qsToWrappers.get(qs);
                if(wrappers == null) {
                    wrappers = new HashSet<IMetadata> ();
                    qsToWrappers.put(qs, wrappers);
                }
                // Wrappers are gathered per subject so that step 3 asks for the internal joins of
                // all of that subject's wrappers in one call.
                wrappers.add((IMetadata)dummyPair.getSecond());
                // qsToWrappers is filled only next to this flag, so an extra path is added only
                // when at least one join was replaced and true is returned.
                changed = true;
            }
        }
        
        //step 3: add the internal dummy joins of the wrapped QS as an extra path
        List<IMetadata> extraPath = new ArrayList<IMetadata>();
        for (Map.Entry<IMetadata,Set<IMetadata>> entry : qsToWrappers.entrySet()) {
            MoserQuerySubject moserQS = (MoserQuerySubject) entry.getKey();
            // The internal dummy joins are built from the wrappers collected for this subject
            // together with the query items it uses.
            Set<IRelationship> extra = moserQS.getInternalDummyJoins(entry.getValue(), qsItemNorm.get(moserQS));
            extraPath.addAll(extra);
        }
        // The internal joins of all subjects go into a single new path appended to allJoinPaths,
        // and only when there is at least one.
        if(! extraPath.isEmpty()) {
            allJoinPaths.add(extraPath);
        }
        
        return changed;
    }
    
    /**
     * Check there is a relationship on this QS (or its join successor)! which would change the cardinality of the QS.
     */
    protected static boolean hasNSideQuerySubject (IMetadata qsTop, HashMap<IMetadata, Set<IMetadata>> qsToJoins, LinkedList<IMetadata> stack) {
        // The stack holds the subjects on the current recursion path; meeting one again means a
        // cycle, and that branch counts as having no many side.
        if(stack.contains(qsTop)) {
            // circle dependency
            return false;
        }
        
        // Every subject passed here is an end of some join in allJoinPaths, either the starting
        // subject or the far side of an indexed join, so it has an entry in qsToJoins.
        Set<IMetadata> joins = qsToJoins.get(qsTop);
        // qsTop is pushed before the loop so recursive calls see it, and every return pops it
        // again, leaving the caller's stack as it was.
        stack.addLast(qsTop);
        for (IMetadata joinItem : joins) {
            IRelationship jn = (IRelationship) joinItem;
            IMetadata left = jn.getLeftRefObject();
            Enum<IRelationship.Cardinality> cardinality = null;
            IMetadata other = null;
            // The cardinality read is the far side's, seen from qsTop. For example, with qsTop on
            // the left and a right cardinality of ONE_MANY, one qsTop row can match many rows, so
            // true is returned.
            if(qsTop.equals(left)) {
                cardinality = jn.getRightCardinality();
                other = jn.getRightRefObject();
            }
            else {
                cardinality = jn.getLeftCardinality();
                other = left;
            }
            
            if(cardinality == IRelationship.Cardinality.ZERO_MANY ||
                    cardinality == IRelationship.Cardinality.ONE_MANY) {
                // changes cardinality for this join and its successor
                stack.removeLast();
                return true;
            }
            
            // 1-1, Many to 1
            if(hasNSideQuerySubject(other, qsToJoins, stack)) {
                stack.removeLast();
                return true;
            }
        }
        
        stack.removeLast();
        return false;
    }
    
    /**
     * Returns true when every subject name in qsInMainItem is found among the v5 names of the
     * stream's RQPTNode descendants, or when its items are covered by generated item normalization
     * queries in the stream.
     */
    public static boolean checkStream(RQPTNode streamNode, TreeMap<String , TreeSet<IMetadata> > qsInMainItem) {
        // handled MoserQuerySubjectWrapper and IMetadata, use different name
        HashSet<String> allQSs = new HashSet<String>();
        HashSet<String> itemNormalizationQSs = new HashSet<String>();
        
        IXQEQueryNode[] allNodes = streamNode.getDescendantsOfType(RQPNodeTypeEnum.RQPTNODE, false);
        for (IXQEQueryNode node : allNodes) {
            RQPTNode sNode = (RQPTNode)node;
            // Two different names are collected: v5 names for direct matches and the "name"
            // property for generated normalization queries, because wrapper subjects and plain
            // metadata are named differently.
            String v5Name = sNode.getV5Name();
            allQSs.add(v5Name);
            
            String name = (String) sNode.getPropertyValue("name");
            // A name containing the marker anywhere marks a generated normalization query; the
            // "name" property must be a non-null string or lastIndexOf throws.
            int idx = name.lastIndexOf("_itemNormalGenerated");
            if(idx != -1) {
                // name marks a generated item normalization query
                itemNormalizationQSs.add(name);
            }
        }
        
        for (Map.Entry<String,TreeSet<IMetadata>> entry : qsInMainItem.entrySet()) {
            String qsName = entry.getKey();
            if(! allQSs.contains(qsName)) {
                // qs is not included directly in MainItem, check if it is an generated item normalization query and contain the item we are interested
                if(! isInItemNormalization(itemNormalizationQSs, entry.getValue())) {
                    // The first subject that is neither present nor covered ends the check with
                    // false.
                    return false;
                }
            }
        }
        
        // all QS are specified!
        return true;
    }
    
    /**
     * Check whether all specified items (of queryItems) are manipulated in these query subjects (itemNormalizationQSs)
     */
    protected static boolean isInItemNormalization (HashSet<String> itemNormalizationQSs, TreeSet<IMetadata> queryItems) {
        // Either set empty means no coverage can be shown, so false is returned.
        if(itemNormalizationQSs.isEmpty() || queryItems.isEmpty()) {
            return false;
        }
        
        // The normalization is taken from the subject of the set's first item, so the check relies
        // on every item in the set belonging to that same subject.
        IMetadata firstItem = queryItems.iterator().next();
        if(! (firstItem instanceof MoserQueryItem)) {
            return false;
        }
        
        // The item's subject is cast to MoserQuerySubject, so a MoserQueryItem whose subject is of
        // another class throws ClassCastException.
        MoserQuerySubject qs = (MoserQuerySubject) ((MoserQueryItem)firstItem).getQuerySubject();
        MoserItemNormalization itemNorm = qs.getItemNormalization();
        if(itemNorm == null) {
            return false;
        }

        return itemNorm.checkSupport(itemNormalizationQSs, queryItems);
    }
    
    /**
     * The ids of both sides come from the metadata connection, except that a wrapper side is given
     * its source subject's id, and only when the join is a MoserRelationshipWrapper with an
     * expression; expressionless dummy joins keep the wrapper ids.
     */
    public static String[] getLeftRightIdsFromSourceRelationship(
            MetadataConnection mdConn,
            IRelationship joinObj) {
        String[] result = new String[] {null, null};
        result[0] = mdConn.getID(joinObj.getLeftRefObject());
        result[1] = mdConn.getID(joinObj.getRightRefObject());
        //
        // if left/right is dummy QS used for item normalization purpose, get its ID from its source QS
        //
        if (joinObj instanceof MoserRelationshipWrapper &&
                joinObj.getExpression() != null) {
            IMetadata left = joinObj.getLeftRefObject();
            IMetadata right = joinObj.getRightRefObject();
            if (left instanceof MoserQuerySubjectWrapper) {
                result[0] = ((MoserQuerySubjectWrapper)left).getSourceQS().getID();
            }
            if (right instanceof MoserQuerySubjectWrapper) {
                result[1] = ((MoserQuerySubjectWrapper)right).getSourceQS().getID();
            }
        }
        return result;
    }
    
    /**
     * Object counterpart of getLeftRightIdsFromSourceRelationship, with the same rule: wrapper
     * sides become their source subjects only on a MoserRelationshipWrapper that has an
     * expression.
     */
    public static IMetadata[] getLeftRightObjFromSourceRelationship(
            MetadataConnection mdConn,
            IRelationship joinObj) {
        IMetadata[] result = new IMetadata[] {null, null};
        result[0] = joinObj.getLeftRefObject();
        result[1] = joinObj.getRightRefObject();
        //
        // if left/right is dummy QS used for item normalization purpose, use its source QS instead
        //
        if (joinObj instanceof MoserRelationshipWrapper &&
                joinObj.getExpression() != null) {
            IMetadata left = joinObj.getLeftRefObject();
            IMetadata right = joinObj.getRightRefObject();
            if (left instanceof MoserQuerySubjectWrapper) {
                result[0] = ((MoserQuerySubjectWrapper)left).getSourceQS();
            }
            if (right instanceof MoserQuerySubjectWrapper) {
                result[1] = ((MoserQuerySubjectWrapper)right).getSourceQS();
            }
        }
        return result;
    }
    
    /**
     * Returns the target of qs, replaced by its source QS when the target is a MoserQuerySubjectWrapper.
     */
    public static IMetadata getSourceQuerySubject(IMetadata qs, Map<IMetadata, IMetadata> joinedEntity2Target) {
        // An unmapped qs gives null, and null is not an instance of the wrapper class, so null is
        // returned unchanged.
        IMetadata targetQS = joinedEntity2Target.get(qs);
        if(targetQS instanceof MoserQuerySubjectWrapper ) {
            targetQS = ((MoserQuerySubjectWrapper) targetQS).getSourceQS();
        }
        return targetQS;
    }
    
    /**
     * A query marked with a wrapper subject is named by the wrapper's v5 unique name; otherwise
     * its own name is used.
     */
    public static String getRMQueryQSName(RMQuery rmQuery) {
        String qsname = rmQuery.getName();
        IQuerySubject wrapper = rmQuery.getWrapperQuerySubject();
        if(wrapper != null) {
            qsname = wrapper.getV5UniqueName();
        }
        return qsname;
    }
    
    public static void markRMQueryWithMoserQuerySubjectWrapper(RMQueryList rmQueryList, RMQuery rmQuery, IQuerySubject qs) {
        @SuppressWarnings("unchecked")
        HashSet<IQuerySubject> wrapperQuerySubjects = (HashSet<IQuerySubject>)rmQueryList.getPropertyValue("wrapperQuerySubjects");
        // A list without the "wrapperQuerySubjects" property leaves rmQuery unmarked.
        if(wrapperQuerySubjects == null) {
            return;
        }
        
        for (IQuerySubject q : wrapperQuerySubjects) {
            if(q instanceof MoserQuerySubjectWrapper) {
                MoserQuerySubjectWrapper wrapper = (MoserQuerySubjectWrapper) q;
                // Every wrapper whose source equals qs is applied in turn, so when several match,
                // the one visited last in HashSet order is the one kept.
                if(qs.equals(wrapper.getSourceQS())) {
                    rmQuery.setWrapperQuerySubject(q);
                    
                    // special handle for RMQueryOperation here
                    if(rmQuery instanceof RMQueryOperation) {
                        String qsName = wrapper.getV5UniqueName();
                        IXQEQueryNode[] children = rmQuery.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR);
                        // The range variable is renamed only when the operation has exactly one
                        // SQLRangeVar child: it gets the wrapper's unique name as fullQSName and
                        // the wrapper's name.
                        if(children.length == 1) {
                            SQLRangeVar sqlRangeVar = (SQLRangeVar) children[0];
                            sqlRangeVar.setPropertyValue("fullQSName", qsName);
                            sqlRangeVar.setName(wrapper.getName());
                        }
                        
                        // sqsOwner is set for any operation, whether or not a range variable was
                        // renamed.
                        rmQuery.setPropertyValue("sqsOwner", wrapper);
                    }
                }
            }
        }
    }
    
    /**
     * Record the MoserRelationshipWrappers of joins into moserRelationships.
     * For a MoserQuerySubjectWrapper that has relationships without expression (i.e. DummyJoin),
     * only its relationships with expression touching the top query subjects are recorded.
     */
    public static void recordMoserRelationshipWrapper(Set<IRelationship> moserRelationships, List<IMetadata> joins) {
        if(joins == null) {
            return;
        }
        
        // wrapper qs -> its relationships
        HashMap<IQuerySubject, Set<MoserRelationshipWrapper>> moserQSToRelationships = new HashMap<IQuerySubject, Set<MoserRelationshipWrapper>>();
        
        // Wrapper relationships are grouped by each wrapper subject on either end, so a
        // relationship with wrappers on both sides is listed under both.
        for (IMetadata joinItem : joins) {
            if(! (joinItem instanceof MoserRelationshipWrapper)) {
                continue;
            }
            MoserRelationshipWrapper currentRelationship = (MoserRelationshipWrapper) joinItem;
            IMetadata left = currentRelationship.getLeftRefObject();
            IMetadata right = currentRelationship.getRightRefObject();
            
            Set<MoserRelationshipWrapper> relSet = null;
            if(left instanceof MoserQuerySubjectWrapper) {
                relSet = moserQSToRelationships.get(left);
                if(relSet == null) {
                    relSet = new HashSet<MoserRelationshipWrapper>();
                    moserQSToRelationships.put((IQuerySubject)left, relSet);
                }
                relSet.add(currentRelationship);
            }
            
            if(right instanceof MoserQuerySubjectWrapper ) {
                relSet = moserQSToRelationships.get(right);
                if(relSet == null) {
                    relSet = new HashSet<MoserRelationshipWrapper>();
                    moserQSToRelationships.put((IQuerySubject)right, relSet);
                }
                relSet.add(currentRelationship);
            }
        }
        
        
        for (Map.Entry<IQuerySubject, Set<MoserRelationshipWrapper>> entry : moserQSToRelationships.entrySet()) {
            Set<IQuerySubject> top = getTopQSs(entry.getValue());
            // A group with no expressionless joins gives null and is recorded whole.
            if(top == null) {
                // return back all
                moserRelationships.addAll(entry.getValue());
                continue;
            }
            // filter based on top left and right
            for (IRelationship joinObj : entry.getValue()) {
                // Dummy joins without expression are dropped and expression joins touching a top
                // subject are kept. For example, dummy joins W1->W2 and W2->W3 give lefts {W1, W2}
                // and rights {W2, W3}, so the top is {W1}, and only expression joins with W1 on a
                // side are recorded.
                if(joinObj.getExpression() == null) {
                    continue;
                }
                
                if(top.contains(joinObj.getLeftRefObject()) ||
                        top.contains(joinObj.getRightRefObject())) {
                    moserRelationships.add(joinObj);
                }
            }
        }
    }
    
    // left sides of the relationships without expression that are never a right side; null if there are none
    private static Set<IQuerySubject> getTopQSs (Set<MoserRelationshipWrapper> js) {
        HashSet<IQuerySubject> lefts = new HashSet<IQuerySubject> ();
        HashSet<IQuerySubject> rights = new HashSet<IQuerySubject> ();
        for (IRelationship joinObj : js) {
            if(joinObj.getExpression() != null) {
                continue;
            }
            lefts.add((IQuerySubject)joinObj.getLeftRefObject());
            rights.add((IQuerySubject)joinObj.getRightRefObject());
        }
        
        if(lefts.isEmpty()) {
            return null;
        }
        
        // If every left side is also a right side, as in a cycle, the result is empty rather than
        // null, so that group records nothing.
        lefts.removeAll(rights);
        return lefts;
    }
    
    /**
     * Registers each wrapper side of the dummy join with the parent query's RMQueryList; nothing
     * happens without a parent query, and addMoserQuerySubjectWrapperToRMQueryList also returns
     * when that list is null.
     */
    public static void markRMQueryListWithMoserQuerySubjectWrapper(RQPQuery parentRqpQuery, IRelationship dummyJoin) {
        if(parentRqpQuery == null) {
            return;
        }
        
        IMetadata left = dummyJoin.getLeftRefObject();
        IMetadata right = dummyJoin.getRightRefObject();
        
        if(left instanceof MoserQuerySubjectWrapper) {
            addMoserQuerySubjectWrapperToRMQueryList(left, parentRqpQuery);
        }
        if(right instanceof MoserQuerySubjectWrapper) {
            addMoserQuerySubjectWrapperToRMQueryList(right, parentRqpQuery);
        }
    }
    
    
    private static void addMoserQuerySubjectWrapperToRMQueryList(IMetadata qs, RQPQuery parentRqpQuery) {
        MoserQuerySubjectWrapper moserQSWrapper = (MoserQuerySubjectWrapper)qs;
        RMQueryList rmList = parentRqpQuery.getRMQueryList();
        if(rmList == null) {
            return;
        }
        rmList.addWrapperQuerySubject(moserQSWrapper);
    }

    
    /**
     * Name sets match when equal as they stand, or equal after generated names are reduced to
     * their base names.
     */
    public static boolean namesEquals(Set<String> src, Set<String> target) {
        if(src.equals(target)) {
            return true;
        }
        
        Set<String> s1 = getNormalizationNameSet(src);
        Set<String> s2 = getNormalizationNameSet(target);
        return s1.equals(s2);
    }
    
    private static Set<String> getNormalizationNameSet(Set<String> src) {
        HashSet<String>ret = new HashSet<String>();
        for (String name : src) {
            int idx = name.lastIndexOf("_itemNormalGenerated");
            if(idx != -1) {
                // Everything from the last marker onward, including any closing bracket, is
                // replaced by one "]". For example, "[X_itemNormalGenerated2]" becomes "[X]",
                // which then matches a plain "[X]".
                String norm = name.substring(0, idx);
                ret.add(norm+"]");
            } else {
                ret.add(name);
            }
        }
        return ret;
    }
    
    /**
     * Wraps the data item's expression in an aggregate chosen by the wrapper's SQL operator for
     * queryItem, and returns true only when it did; without a wrapper or an operator nothing
     * changes.
     */
    public static boolean applySQLOperator(PlanningEnvironment environment, RQPDataItem rqpDataItem, List<RQPDataItem> keyItems, Map<IMetadata, Integer> qiToPos, IQuerySubject wrapper, IMetadata queryItem) {
        if(! (wrapper instanceof MoserQuerySubjectWrapper)) {
            return false;
        }
        MoserQuerySubjectWrapper qs = (MoserQuerySubjectWrapper) wrapper;
        String strSQLOp = qs.getSQLOperator(queryItem);
        if(strSQLOp == null) {
            return false;
        }
        
        // subtypes 6, 4 and 1 map to MIN, MAX and AVG
        int subType = RQPUtilities.convertAggregateNameToV5AggregateFunctionSubtype(strSQLOp);
        // Any other subtype returns false before the tree is touched.
        if(subType != 6 &&
           subType != 4 &&
           subType != 1) {
            return false;
        }
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLAggregate sqlNode = (SQLAggregate) nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
        if(subType == 6) {
            sqlNode.setSubType(SQLAggregate.SubType.MIN);
        }
        else if(subType == 4) {
            sqlNode.setSubType(SQLAggregate.SubType.MAX);
        }
        else {
            sqlNode.setSubType(SQLAggregate.SubType.AVG);
        }
        
        // insertParent places the aggregate above the data item's first child, so the item's
        // expression becomes the aggregate's argument.
        rqpDataItem.getChild(0).insertParent(sqlNode);
        
        HashSet<IMetadata> scope = new HashSet<IMetadata>();
        // Only AVG gets a window partition, and only when getSQLOperatorScope fills scope and
        // returns true. The partition takes a deep copy of the key expression for each scope item
        // that has a position: with scope {q1, q2} and qiToPos {q1 -> 0}, only key item 0 is
        // added.
        if(subType == 1 && qs.getSQLOperatorScope(queryItem, scope)) {
            // set clause
            SQLWindow window = sqlNode.createOrGetWindow(nodeFactory);
            SQLPartition partition = window.createOrGetPartition(nodeFactory);
            
            for (IMetadata m : scope) {
                Integer pos = qiToPos.get(m);
                if(pos != null) {
                    RQPDataItem kDI = keyItems.get(pos);
                    // A deep copy is added so that the key data item keeps its own expression
                    // node.
                    partition.addChild(nodeFactory.deepCopyNode(kDI.getChild(0)));
                }
            }
        }
        
        return true;
    }
    
    public static boolean isGroupKey(IQuerySubject wrapper, IMetadata queryItem) {
        if(! (wrapper instanceof MoserQuerySubjectWrapper)) {
            return false;
        }
        
        // Items of plain subjects are never group keys here; only a wrapper decides.
        return ((MoserQuerySubjectWrapper) wrapper).isGroupKey(queryItem);
    }
    
    public static boolean isWrappedQueryItem(IQuerySubject wrapper, IMetadata queryItem) {
        if(! (wrapper instanceof MoserQuerySubjectWrapper)) {
            return false;
        }
        
        // Returns false for any subject that is not a wrapper, otherwise whatever the wrapper
        // reports for queryItem.
        return ((MoserQuerySubjectWrapper) wrapper).isWrappedQueryItem(queryItem);
    }

    /**
     * Returns the first child RMQueryOperation marked with qs as its wrapper, or null when qs is
     * not a wrapper or no child matches.
     */
    public static RMQueryOperation getRMQueryOperation(RMQueryList rmQueryList, IQuerySubject qs) {
        RMQueryOperation result = null;
        if(!(qs instanceof MoserQuerySubjectWrapper)) {
            return result;
        }
        for (int i = 0; i < rmQueryList.getNumberChildren(); ++i) {
            RMQuery rmQuery = (RMQuery) rmQueryList.getChild(i);
            if(rmQuery instanceof RMQueryOperation && qs.equals(rmQuery.getWrapperQuerySubject())) {
                result = (RMQueryOperation) rmQuery;
                return result;
            }
        }
        return result;
    }
}
