package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinitionGraphSubscriber;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.HashMapIntObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the dependency graph between the measures to be aggregated for each level set.
 */
public class AggregateCalculationGraph implements Iterable<AggregateCalculationGraph.AGNode> {

    /**
     * An ACG node that contains information about the level set,
     * list of subscribers, etc...
     */
    public static class AGNode{
        /**
         * Number of dependents grouped together when calculating additional level sets.
         */
        private static final int NUM_DEPENDENTS_FOR_ADDED_NODE = 4;

        /**
         * Level set that this node holds aggregate value information for
         */
        private final LevelSet levelSet;

        /**
         * 0 or more subscribers that receive updates about the content of this node.
         */
        private final Collection<AggregateCalculationGraphSubscriber> subscribers;

        /**
         * The calculated values for this node.  This list can potentially get quite large
         * depending on the level set value.
         */
        private Collection<TupleValue> values = new ArrayList<TupleValue>();

        /**
         * The calculated values for this node in stream form.
         */
        private IStreamedValues<TupleValue> valueStream = null;

        /**
         * The input iterators for calculating the value stream for this node.
         */
        private Iterator<TupleValue>[] valueIterators = null;

        /**
         * All nodes from which this node can calculate aggregate values from
         */
        private final List<AGEdge> sources = new ArrayList<AGEdge>(1);

        /**
         * The dependent nodes that can calculate their aggregate values from this node.
         */
        private final List<AGNode> destinations = new ArrayList<AGNode>(1);

        /**
         * Additive measures used by this node's subscribers and by its dependents.
         * Lazily calculated.
         */
        private Set<IMember> selfAndDepsAdditiveMeasures = null;

        public AGNode(LevelSet lvlSet, Collection <? extends AggregateCalculationGraphSubscriber> theSubscribers){
            this.levelSet = lvlSet;
            if (theSubscribers == null) {
                this.subscribers = new ArrayList<AggregateCalculationGraphSubscriber>(1);
            } else {
                    this.subscribers = new ArrayList<AggregateCalculationGraphSubscriber>(theSubscribers);
            }

        }


        /**
         * Inserts the given node into the graph relative to this node.  In most cases this is invoked
         * on the root node.  After inserting the node, the optimize()
         * method must be called to ensure that the node has only the cheapest source to calculate from.
         * @param newNode   The node to insert
         * @param prevSrc   The source of this node through which the insert reached this node.  This is
         *                  null for the root node.
         * @param costEstimator The cost estimator used to calculate input costs for a source.
         * @return  When {@code newNode.equals(this)}, this is returned.  When {@code newNode.hasSameLevelSet(this)},
         *          this is returned (as the newNode is merged into this node).  When newNode is placed as a
         *          dependent, newNode is returned.  Otherwise null may be returned.
         */
        public AGNode insertNode(AGNode newNode, AGNode prevSrc, RollupCostEstimator costEstimator){
            AGNode insertedNode = null;

            if( newNode.equals(this)) {
                // no additional insert necessary
                insertedNode = this;
            } else if( newNode.hasSameLevelSet(this)) {
                merge(newNode, costEstimator);
                insertedNode = this;
            } else if( newNode.rollsUpTo(this)){
                // this -> newNode ordering
                addSource(newNode, costEstimator);
                // newNode now sits between prevSrc and this node. The direct edge from prevSrc is
                // dropped because newNode is now the path. On the root prevSrc is null, and this
                // branch is not reached there because the root rolls up to every node.
                this.removeSource(prevSrc);
                insertedNode = newNode;
            } else if(rollsUpTo(newNode)){
                // newNode -> this ordering

                // fails to insert at this node level.  insert at children level.
                AGNode[] dependents= this.getDependentsAsArray();
                // Every dependent is tried, and all of them may link to newNode, but only the
                // first non-null result is kept as the return value.
                for( AGNode dependent : dependents){
                    AGNode tmp = dependent.insertNode(newNode, this, costEstimator);
                    if(insertedNode == null){
                        insertedNode = tmp;
                    }
                }


                // None of the dependents took newNode, so it hangs directly under this node.
                if (insertedNode==null){
                    // newNode rolls up to this node, but not my dependents (or there's not any).  This will add the new
                    // node to my dependents list.
                    newNode.addSource(this, costEstimator);
                    insertedNode = newNode;
                }
            } else{
                // The two level sets are not ordered either way. newNode can still be a source for
                // deeper nodes, so the search continues below this node without linking newNode
                // here.
                findIndirectDependents(newNode, costEstimator);
            }

            return insertedNode;
        }

        /**
         * Searches the dependents of this node, and their dependents, and so on, for nodes that
         * roll up to the new node, adding the new node as a source to each of them.
         * NOTE:  This may modify the contents of getDependents() on the nodes visited.
         * @param newNode
         * @param costEstimator
         */
        private void findIndirectDependents(AGNode newNode, RollupCostEstimator costEstimator) {
            AGNode[] dependents = this.getDependentsAsArray();
            for( AGNode dependent : dependents){
                if( newNode.rollsUpTo(dependent)){
                    dependent.addSource(newNode, costEstimator);
                } else{
                    dependent.findIndirectDependents(newNode, costEstimator);
                }
            }
        }


        /**
         * Checks whether a node with the same level set as the given node is in this node's source chain.
         * In other words, whether this node can have an aggregate made available to it from the given node.
         * @param sourceNode
         */
        private boolean isIndirectlySourcedFrom(AGNode sourceNode) {
            for (AGEdge edge : this.sources) {
                AGNode source = edge.getSource();
                // Matching is by level set, so any node with an equal level set counts as the
                // target.
                if (source.hasSameLevelSet(sourceNode)) {
                    return true;
                }
                if (source.isIndirectlySourcedFrom(sourceNode)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Returns maximum number of edges to traverse from this node to a source node with
         * same level set as sourceNode.  Will return -1 when sourceNode is not in a chain of sources.
         * @param sourceNode
         */
        public int getMaxNumberEdgesToSource(AGNode sourceNode) {
            int numEdges = -1;
            if( hasSameLevelSet(sourceNode)){
                // for sources that have same level set as first node, return 0
                numEdges = 0;
            } else if(this.isIndirectlySourcedFrom(sourceNode)) {
                // This is the longest path to the source, not the shortest. toString uses it to
                // place each node at its deepest layer.
                numEdges = 0;
                for (AGEdge edge : sources) {
                    AGNode source = edge.getSource();
                    if (source.hasSameLevelSet(sourceNode)) {
                        numEdges = Math.max(numEdges, 1);
                    } else {
                        numEdges = Math.max(numEdges, 1 + source.getMaxNumberEdgesToSource(sourceNode));
                    }
                }

            }

            return numEdges;
        }

        /**
         * Checks whether this node is an unnecessary node and can be removed.  Determined
         * by whether any dependents or subscribers exist.
         */
        protected boolean isUnnecessary() {
            return destinations.isEmpty() && subscribers.isEmpty();
        }


        /**
         * Optimizes all nodes in this node's dependency graph.  This should be called only on the root node.
         *
         */
        public void optimizeSelfAndDependents(ArrayListInt pchHierIndexes) {
            optimize(pchHierIndexes);
            AGNode[] dependents = getDependentsAsArray();
            for( AGNode dependent : dependents){
                dependent.optimizeSelfAndDependents(pchHierIndexes);
            }
        }

        /**
         * Will remove any extraneous source dependencies from the ACG (leaving only the cheapest source
         * dependency remaining).
         * @param pchHierIndexes
         */
        private void optimize(ArrayListInt pchHierIndexes) {
            if( sources.isEmpty()){
                // no sources
                return ;
            }
            // Only the single cheapest edge survives. Every other source also drops this node from
            // its own dependents so that both directions stay consistent.
            AGEdge cheapestSource = this.getBestSource(pchHierIndexes);
            Iterator<AGEdge> it = sources.iterator();
            while( it.hasNext()){
                AGEdge edge = it.next();
                // Edge equality here is identity, so ties in cost still leave exactly one edge:
                // the one Collections.min returned.
                if( !edge.equals(cheapestSource)){
                    it.remove();
                    edge.getSource().removeDependent(this);
                }
            }

            // A node with no subscribers and no dependents is cut loose from its last source. Its
            // own sources list still holds that edge, however.
            if( isUnnecessary()){
                // detach ourselves from the remaining source
                cheapestSource.getSource().removeDependent(this);
            }

            if(sources.size() > 1){
                // should never have more than 1 source remaining
                ROLAPLog.logError("ROLAPCubes.IncrementalUpdates", "Node " + this + " has multiple source nodes after optimize().  Sources are " + sources);
            }
        }

        /**
         * Checks if this node can roll up to the specified node, i.e. whether this node's level set
         * orders before or equals the specified node's level set.
         *
         * @param otherNode
         */
        public boolean rollsUpTo(AGNode otherNode){
            // A level set that orders before another, or equals it, can roll up to it. The root
            // holds the leaf level set, so every insertable node must roll up from it.
            return levelSet.compareTo(otherNode.levelSet) < 0 || levelSet.equals(otherNode.levelSet);
        }


        /**
         * Compares another node to this node to see if its level set is the same
         * @param otherNode
         */
        public boolean hasSameLevelSet(AGNode otherNode){
            return levelSet.equals(otherNode.levelSet);
        }

        /**
         * Returns the 'best' source for this node.  The best source is the edge with the lowest cost,
         * chosen among the edges closest in the given hierarchies when any are passed in.
         * @param hierIndexesForClosestEdge - a list of the hierarchy indexes that will do a preference
         *                                    search on the shortest hierarchy level distance between nodes
         * @return  The best source for this node, or null when there are no sources.
         */
        public AGEdge getBestSource(ArrayListInt hierIndexesForClosestEdge) {
            if( sources.isEmpty()){
                // no sources, so there is no best sources
                return null;
            }

            Collection<AGEdge> possibleSources = this.sources;

            // When parent/child hierarchies exist, the candidates are first narrowed to the
            // sources nearest in those hierarchies. Only then is the cheapest of those chosen, so
            // cost decides only among the nearest sources.
            if( ((hierIndexesForClosestEdge != null)) && (hierIndexesForClosestEdge.size() > 0)){

                possibleSources = findClosestEdges(this.sources, hierIndexesForClosestEdge);
            }


            // Collections.min orders edges by cost. Of several equal-cost edges, the first one in
            // list order is returned.
            return Collections.min(possibleSources);
        }

        /**
         * Finds the closest edges to this node based on the list of hierarchies indexes passed in.
         * Will locate and return a list of all edges with a minimum hierarchy distance
         * @param possibleSources
         * @param hierIndexes
         */
        private Collection<AGEdge> findClosestEdges(List<AGEdge> possibleSources, ArrayListInt hierIndexes) {
            List<AGEdge> matches = new ArrayList<AGEdge>();
            int shortestHierDistance = Integer.MAX_VALUE;

            for( AGEdge edge : possibleSources){
				int hierDistance = getDistanceFrom(edge.getSource(), hierIndexes);
				// Ties are kept, so every edge at the minimum distance stays a candidate for the
				// cost comparison.
				if (hierDistance < shortestHierDistance){
					matches.clear();
					matches.add(edge);
					shortestHierDistance = hierDistance;
				}else if (hierDistance == shortestHierDistance){
					matches.add(edge);
				}
            }

            return matches;
        }

        /**
         * Calculates the total distance of all levels of the given hierarchies used as an index
         * to the other node passed in.
         * @param other
         * @param hierIndexes
         */
        private int getDistanceFrom(AGNode other, ArrayListInt hierIndexes) {
            int totalDistance = 0;
            int[] otherLevelIndexes = other.getLevelSet().getIndexes();
            int[] myLevelIndex = levelSet.getIndexes();

            for( int i=0; i<hierIndexes.size();i++){
                int hierIndex = hierIndexes.get(i);
                // The distance is the sum of level gaps across the given hierarchies only. For
                // example, levels 3 and 1 in one hierarchy plus 2 and 2 in another give a distance
                // of 2.
                totalDistance += Math.abs(otherLevelIndexes[hierIndex] - myLevelIndex[hierIndex]);

            }

            return totalDistance;
        }

        /**
         * Adds the given node as a source for this node.
         * @param sourceNode
         */
        public void addSource(AGNode sourceNode, RollupCostEstimator costEstimator){
            // Sources are matched by level set, not by identity. A second node with an equal level
            // set is therefore ignored here.
            if( containsSource(sourceNode)){
                // source already exists
                return;
            }

            // an existing source may roll up to sourceNode.  if that is the case, then remove that source
            // from this node and make it a source of sourceNode instead
            AGEdge[] srcs = getSourcesAsArray();
            // The loop runs over a copy because removeSource changes sources during iteration. An
            // existing source that rolls up to sourceNode is moved under sourceNode, which keeps
            // this node from having both an ancestor and its descendant as direct sources.
            for( AGEdge edge : srcs){
                AGNode src = edge.getSource();
                if( src.rollsUpTo(sourceNode)){
                    removeSource(src);
                    sourceNode.addSource(src, costEstimator);
                }
            }

            // The cost is the difference of log10 cardinalities, source minus destination. For
            // example, a source with 10000 combinations and a destination with 100 give a cost of
            // 4 - 2 = 2.
            double cost = costEstimator.calculateCostFromNodeToNode(sourceNode, this);
            AGEdge newEdge = new AGEdge(cost, sourceNode);
            sources.add(newEdge);

            sourceNode.addDependent(this);

        }

        public boolean containsSource(AGNode sourceNode) {
            for( AGEdge edge : sources){
                if( edge.getSource().hasSameLevelSet(sourceNode)){
                    return true;
                }
            }

            return false;
        }

        /**
         * Removes the given source from our sources and removes this node from the source
         * node's list of dependents
         * @param sourceNode
         */
        public void removeSource(AGNode sourceNode){
            Iterator<AGEdge> it = sources.iterator();
            while(it.hasNext()){
                AGEdge edge = it.next();
                if(edge.getSource().hasSameLevelSet(sourceNode)){
                    it.remove();
                    sourceNode.removeDependent(this);
                }
            }
        }

        /**
         * Gets the cost to calculate this node from the given source node
         * @param sourceNode
         * @return  The cost associated with the given sourceNode, or -1 if sourceNode is not a source for this node
         */
        public double getSourceCost(AGNode sourceNode) {
            Iterator<AGEdge> it = sources.iterator();
            while(it.hasNext()){
                AGEdge edge = it.next();
                if(edge.getSource().hasSameLevelSet(sourceNode)){
                    return edge.getCost();
                }
            }

            return -1;
        }

        /**
         * Returns the sources of this node as an unmodifiable list containing AGEdges.
         */
        public List<AGEdge> getSources(){
            return Collections.unmodifiableList(sources);
        }


        /**
         * Returns a copy of the edges in this node as an array, so that they can be iterated over while being
         * modified by the source of this node.
         */
        private AGEdge[] getSourcesAsArray() {
            AGEdge[] srcs = sources.toArray(new AGEdge[sources.size()]);
            return srcs;
        }


        /**
         * Adds the given dependent node as a dependent of this node in the graph.
         * @param dependentNode
         */
        private void addDependent(AGNode dependentNode){
            destinations.add(dependentNode);
        }

        /**
         * Removes the given dependent node from this node.
         * @param dependentNode
         */
        private void removeDependent(AGNode dependentNode) {
            destinations.remove(dependentNode);
        }



        /**
         * Returns an unmodifiable version of the dependents of this node.
         */
        public List<AGNode> getDependents(){
            return Collections.unmodifiableList(destinations);
        }

        
        /**
         * Returns a copy of the dependents as an array, so that they can be iterated over
         * while being modified.
         */
        private AGNode[] getDependentsAsArray() {
            // A copy is returned so that callers can change destinations while looping over the
            // nodes.
            AGNode[] dependents = getDependents().toArray(new AGNode[getDependents().size()]);
            return dependents;
        }

        /**
         * Merges the given node with this one.  Merges dependencies as well.
         * @param otherNode
         * @param costEstimator
         */
        private void merge(AGNode otherNode, RollupCostEstimator costEstimator) {
            // first merge the subscribers
            subscribers.addAll(otherNode.getSubscribers());

            // next merge dependents and point them to this node
            AGNode[] dependents = otherNode.getDependentsAsArray();
            // Dependents of the absorbed node are moved onto this node. The absorbed node's source
            // list is emptied below, so it ends up detached from the graph.
            for( AGNode dep : dependents){
                dep.removeSource(otherNode);
                dep.addSource(this, costEstimator);
            }

            // merge sources
            AGEdge[] srcs = otherNode.getSourcesAsArray();
            for( AGEdge src : srcs){
                AGNode sourceNode = src.getSource();
                addSource(sourceNode, costEstimator);
                otherNode.removeSource(sourceNode);
            }


            // leaf values are not merged
        }

        /**
         * The subscribers associated directly with this node.
         */
        public Collection<AggregateCalculationGraphSubscriber> getSubscribers(){
            return Collections.unmodifiableCollection(subscribers);
        }

        public Collection<TupleValue> getValues(){
            return values;
        }

        /**
         * Sets the set of values associated with the data represented by this node.  Will overwrite
         * any other values set via setValues.
         *
         * @param leafValues    The values
         */
        public void setValues(Collection<TupleValue> leafValues) {
            this.values = leafValues;
        }

        /**
         * Adds the given values to the existing set of values for this node.  Will add to any
         * existing values set via setValues.
         *
         * @param leafValues    The additional values
         */
        public void addValues(Collection<TupleValue> leafValues){
            this.values.addAll(leafValues);
        }

        public IStreamedValues<TupleValue> getValueStream(){
            return valueStream;
        }

        /**
         * Method to set a stream of values.
         * @param leafValuesAsStream
         */
        public void setValueStream(IStreamedValues<TupleValue> leafValuesAsStream) {
            this.valueStream = leafValuesAsStream;
        }

        public Iterator<TupleValue>[] getValueIterators() {
            return valueIterators;
        }

        public void setValueIterators(Iterator<TupleValue>[] theValueIterators) {
            this.valueIterators = theValueIterators;
        }

        public LevelSet getLevelSet() {
            return levelSet;
        }

        public String toStringSelfAndDeps(){
            StringBuilder sb = new StringBuilder(this.toString());
            sb.append("  (" + subscribers.size() + " subscribers");
            // Aggregate names are listed only when the first subscriber is an
            // AggregateDefinitionGraphSubscriber. In that case every subscriber is cast to that
            // type.
            if( (subscribers.size() > 0) && (subscribers.iterator().next() instanceof AggregateDefinitionGraphSubscriber)) {
            	sb.append(':');
            	for( AggregateCalculationGraphSubscriber subscriber : subscribers){
	                    // add in aggregate names
	                String aggName = ((AggregateDefinitionGraphSubscriber) subscriber).getAggregateDefinition().getName();
	                sb.append(" ["+aggName+"],");
	            }
            }
            sb.append(')');

            if( selfAndDepsAdditiveMeasures != null){
                sb.append("  ( " + selfAndDepsAdditiveMeasures.size() + " additve measures used)");
            }

            for(AGNode dest : destinations){
                sb.append("\n     ==> " + dest.toString() + ",   (" + dest.getSourceCost(this) + ") ");
            }

            return sb.toString();
        }

        public String toStringSelfAndSrcs(){
            String s = this.toString() + "\n <== " + sources;
            return s;
        }

        public String toString(){
            String s = "AGN: " + levelSet.toString();
            return s;
        }


        /**
         * Groups the dependents of this node into consecutive sets of NUM_DEPENDENTS_FOR_ADDED_NODE,
         * determines the highest level intersection among the level sets of each group,
         * then returns the new level sets, including those found for the dependents.
         * @return  New LevelSets representing the greatest common intersection of the level sets
         *          of this node's dependents and lower level nodes.
         */
        public List<LevelSet> calculateAdditionalOptimalLevelSets(){
            List<LevelSet> newLevelSets = new ArrayList<LevelSet>();
            // Groups are taken only in full runs of NUM_DEPENDENTS_FOR_ADDED_NODE: with 10
            // dependents the windows are [0,4) and [4,8), and the last 2 dependents form no group.
            for(int endIndex=NUM_DEPENDENTS_FOR_ADDED_NODE; endIndex<=destinations.size(); endIndex+=NUM_DEPENDENTS_FOR_ADDED_NODE){
                List<AGNode> nodeSubset = destinations.subList(endIndex-NUM_DEPENDENTS_FOR_ADDED_NODE, endIndex);

                LevelSet gcdLevelSet = findGreatestCommonLevelSet(nodeSubset);

                if( gcdLevelSet != null){
                    // add, provided that a non-null level set was found
                    newLevelSets.add(gcdLevelSet);
                }
            }

            // now, check against dependent levels for new level sets
            for( AGNode dependent : destinations){
                newLevelSets.addAll(dependent.calculateAdditionalOptimalLevelSets());
            }



            return newLevelSets;
        }


        /**
         * Returns a new level set that represents the highest natural level set
         * that is shared among the collection of passed in nodes.
         * @param nodes     The collection of nodes from which to determine the common level set
         *
         * @return  A new LevelSet that represents the greatest common intersection (i.e. superset)
         *          among all levels of the nodes in question.
         */
        private LevelSet findGreatestCommonLevelSet( Collection<AGNode> nodes) {
            LevelSet gcdLevelSet = null;
            // The intersection starts from all-zero level indexes, and each member's level set is
            // folded in through superset. The call always returns a non-null level set, so the
            // null check in the caller never skips anything.
            int[] gcdLevels = new int[this.levelSet.size()];

            // The same level set type as this node is kept, so measure-level graphs produce
            // measure-aware candidates.
            if( this.levelSet instanceof LevelSetWithMeasures){
                gcdLevelSet = new LevelSetWithMeasures(gcdLevels, (Set)new HashSet<IMember>());
            } else {
                gcdLevelSet = new LevelSet(gcdLevels);
            }

            for( AGNode dependent : nodes){
                gcdLevelSet.superset(dependent.getLevelSet());
            }

            return gcdLevelSet;
        }


        public Set<IMember> getSelfAndDepsAdditiveMeasures() {
            // The result is cached on first call and never recomputed. Graph changes made after
            // the first call are not reflected in it.
            if( selfAndDepsAdditiveMeasures == null){
                selfAndDepsAdditiveMeasures = new HashSet<IMember>();

                // this node just needs to check its dependents, then its subscribers
                for(AGNode dependent : destinations){
                    selfAndDepsAdditiveMeasures.addAll(dependent.getSelfAndDepsAdditiveMeasures());
                }

                for( AggregateCalculationGraphSubscriber subscriber : subscribers){
                    for( IMember measure : subscriber.getMeasures()){
                        // Only measures that can be rolled up are collected. Other measures do not
                        // count toward this set.
                        if( AggregateCalculationEngine.canRollupMeasure(measure)){
                            selfAndDepsAdditiveMeasures.add(measure);
                        }
                    }
                }
            }

            return selfAndDepsAdditiveMeasures;
        }


    }



    /**
     * An AGNode source edge
     */
    public static class AGEdge implements Comparable<AGEdge>{
        private final double cost;
        private final AGNode source;

        public AGEdge(double cst, AGNode src){
            this.cost  = cst;
            this.source = src;
        }

        public double getCost() {
            return cost;
        }

        public AGNode getSource() {
            return source;
        }


        public int compareTo(AGEdge o) {
            return Double.compare(this.cost, o.cost);
        }

        public String toString(){
            String s = "[" + cost + ": " + source.toString() + "]";
            return s;
        }
    }


    /**
     * Class that calculates the cost to go from one level set to another.
     */
    public static class RollupCostEstimator {
        /**
         * Cardinalities of each of the levels of all passed in hierarchies.
         * Cardinalities are stored in level order.
         * First index is by hierarchy, second index is by level number, with value being the cardinality.
         */
        private final int[][] levelCardinalities;

        /**
         * The leaf level index of each hierarchy
         */
        private final int[] leafLevelSet;

        /**
         * Constructor that takes in a collection of hierarchies, from which cardinality and leaf level data is
         * calculated for use in calculation.
         * @param cube  The cube containing hierarchy data for which to do calculations
         */
        public RollupCostEstimator(ROLAPBaseCube cube) {
            List<IHierarchy> hiers = cube.getHierarchies();
            this.levelCardinalities = new int[hiers.size()][];
            this.leafLevelSet = new int[hiers.size()];

            for( int i=0; i<hiers.size(); i++){
                IHierarchy hier = hiers.get(i);
                List<ILevel> levels = hier.getLevels();
                // The leaf level is taken as the last level of each hierarchy, so the level
                // indexes run from 0 at the top down to size - 1 at the leaf.
                leafLevelSet[i] = levels.size() - 1;

                this.levelCardinalities[i] = new int[levels.size()];
                for( int j=0; j<levels.size(); j++){
                    this.levelCardinalities[i][j] = levels.get(j).getCardinality();
                }
            }
        }

        /**
         * Returns the leaf level set, holding the index of the last level of each hierarchy.
         */
        public int[] getLeafLevelSet() {
            return leafLevelSet;
        }

        /**
         * Calculates the relative cost of calculating the nodes levels from the first edge node to
         * the next node.
         * @param sourceNode        The first node in which the costs of rolling up from are being estimated.
         * @param destinationNode   The second node from which the estimation is being rolled up to.
         * @return  The difference of the log cardinalities of the source and destination nodes,
         *          as log(a) - log(b) = log(a/b).
         */
        public double calculateCostFromNodeToNode(AGNode sourceNode, AGNode destinationNode) {
            double destCardinality = getNodeLevelSetLogCardinality(destinationNode);
            double sourceCardinality = getNodeLevelSetLogCardinality(sourceNode);

            return (sourceCardinality - destCardinality);
        }

        /**
         * Gets the log cardinality of all levels considered part of this node's LevelSet
         *
         * @param node
         */
        private double getNodeLevelSetLogCardinality(AGNode node) {
            int[] levels = node.getLevelSet().getIndexes();

            double cardinality = 0.0;
            for( int i=0; i<levels.length; i++){
                // Logs are summed instead of multiplying cardinalities, which avoids int overflow
                // on the product. A cardinality of 0 gives negative infinity here.
                cardinality += Math.log10(levelCardinalities[i][levels[i]]);
            }

            return cardinality;
        }
    }








    /**
     * Iterator class used to traverse the graph nodes.
     *
     */
    public static class AGIterator implements Iterator<AGNode>{
        private final Iterator<AGNode> distinctIterator;

        public AGIterator(AggregateCalculationGraph acg){
            AGNode root = acg.getRootNode();
            LinkedHashSet<AGNode> iterationSet = new LinkedHashSet<AGNode>();

            List<AGNode> currentLevel = new ArrayList<AGNode>();
            currentLevel.add(root);
            // This is breadth-first with repeats. A node with several source paths is collected
            // once per path, and in a graph with many shared dependents the level lists can grow
            // much larger than the node count.
            while(!currentLevel.isEmpty()){
                // iterate through each level of data in the ACG, collecting nodes in
                // dependent order, making sure that dependent nodes are ALWAYS iterated
                // over later than their sources

                // 1) collect dependent nodes
                // 2) add current nodes to iteratorSet, removing them if they were previously
                //    in the set and thus being placed early in the set.
                List<AGNode> nextLevel = new ArrayList<AGNode>();
                for( AGNode node : currentLevel){
                    nextLevel.addAll(node.getDependents());

                    // A node reached again through a longer path is moved to the end, so it
                    // follows every source that leads to it. A node is only ever re-added after it
                    // has already been added once, so the set keeps each node once.
                    if(!iterationSet.add(node)){
                        // move to end
                        iterationSet.remove(node);
                        iterationSet.add(node);
                    }
                    
                }

                currentLevel = nextLevel;
            }

            distinctIterator = iterationSet.iterator();
        }

        public boolean hasNext() {
            return distinctIterator.hasNext();
        }

        public AGNode next() {
            return distinctIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }





    private final AGNode rootNode;

    private int nodeCount = 1;

    private final RollupCostEstimator costEstimator;

    private final ArrayListInt pchHierIdxs;

    /**
     * Contructor for the ACG.
     * @param cube  Holds the metadata describing the data being analyzed by this ACG
     * @param includeMeasures   True when measure-level ACG is being created
     */
    public AggregateCalculationGraph(ROLAPBaseCube cube, boolean includeMeasures) {

        this.costEstimator = new RollupCostEstimator(cube);
        this.pchHierIdxs = getPchHierIndexes(cube);
        int[] rootLevelSet = costEstimator.getLeafLevelSet();

        if( includeMeasures ){
            rootNode = createNode(new LeafLevelSetWithMeasures(rootLevelSet, cube.getMeasures()), null);
        } else {
            rootNode = createNode( new LevelSet(rootLevelSet), null);
        }
    }

    /**
     * Determines and returns a list of indexes of all hierarchy index position that have a parent/child
     * hierarchy type.
     * @param cube
     */
    private ArrayListInt getPchHierIndexes(ROLAPBaseCube cube) {
        ArrayListInt thePchHierIndexes = new ArrayListInt();

        List<IHierarchy> hiers = cube.getHierarchies();
        for( int i=0; i< hiers.size(); i++){
            if( hiers.get(i).isParentChild()){

                thePchHierIndexes.add(i);
            }
        }
        return thePchHierIndexes;
    }
    /**
     * Inserts an AGNode based on the LevelSet and Collection of subscribers passed in.
     * @param levelSet
     * @param subscribers
     */
    public AGNode insertNode(LevelSet levelSet, Collection <? extends AggregateCalculationGraphSubscriber> subscribers){
        AGNode newNode = createNode(levelSet, subscribers);
        // Every inserted level set must be reachable from the leaf level set at the root. A level
        // set the root cannot roll up to is rejected with an exception before the graph is
        // touched.
        if( !rootNode.rollsUpTo(newNode)){
            throw new XQERuntimeException();
        }
        AGNode insertedNode = rootNode.insertNode(newNode, null, this.costEstimator);
        // The count grows only when the new node object itself ends up in the graph. A merge into
        // an existing node or an exact duplicate returns an existing node, so the count stays the
        // same.
        if( newNode.equals(insertedNode)){
            nodeCount++;
        }
        return insertedNode;
    }
    /**
     * Creates a new AG node.
     * @param levelSet
     * @param subscribers
     */
    private AGNode createNode(LevelSet levelSet, Collection <? extends AggregateCalculationGraphSubscriber> subscribers){
        return new AGNode(levelSet, subscribers);
    }


    /**
     * performs optimizations on the graph
     */
    public void optimize() {
        // Pruning runs first, and then the cached measure sets are built on the pruned graph, so
        // they reflect only the edges that remain.
        rootNode.optimizeSelfAndDependents(this.pchHierIdxs);
        rootNode.getSelfAndDepsAdditiveMeasures();
    }


    /**
     * Outputs the AGG in a viewable manner to a String.
     */
    public String toString(){
        // sort nodes by level to produce output
        int maxLevelIdx = -1;
        HashMapIntObject<Set<AGNode>> levelIdxToNodes = new HashMapIntObject<Set<AGNode>>();
        for( AGNode currNode : this){
            int level = currNode.getMaxNumberEdgesToSource(this.rootNode);
            Set<AGNode> levelNodes = levelIdxToNodes.get(level);
            if( levelNodes == null){
                levelNodes = new LinkedHashSet<AGNode>();
                levelIdxToNodes.put(level, levelNodes);
            }
            levelNodes.add(currNode);
            maxLevelIdx = Math.max(maxLevelIdx, level);
        }
        String nl = "\n";

        StringBuilder sb = new StringBuilder("ACG: node count = " + this.size() + nl);
        for( int i=0; i<=maxLevelIdx; i++){
            // Every layer from 0 to maxLevelIdx is assumed to hold at least one node. Layers
            // follow the longest path from the root, so each depth up to the maximum is present.
            Set<AGNode> levelNodes = levelIdxToNodes.get(i);
            for( AGNode node : levelNodes){
                sb.append(node.toStringSelfAndDeps() + nl);
            }
            sb.append("-----------------------------------------------------------------"+nl);
        }

        return sb.toString();
    }

    /**
     * The root node for this tree
     */
    public AGNode getRootNode() {
        return rootNode;
    }


    /**
     * Attempts to remove the given node from the ACG graph.  Only nodes without dependents can
     * be removed.  The caller must ensure that nodes are removed starting from the highest levels
     * and proceeding towards the root node.
     *
     * @param node  The node to remove
     * @return  true when the node is successfully found and removed from the ACG.
     */
    public boolean removeNode(AGNode node) {
        // Only the root and nodes that still have dependents are refused. The caller has to remove
        // nodes from the top levels down to the root.
        if( node != rootNode && node.getDependents().size() <= 0){
            // detach the sources
            List<AGNode> sourceNodes = new ArrayList<AGNode>();
            for( AGEdge source : node.getSources()){
                sourceNodes.add(source.getSource());
            }

            for(AGNode sourceNode : sourceNodes){
                node.removeSource(sourceNode);
            }

            this.nodeCount--;
            return true;
        } else {
            return false;
        }
    }


    public Iterator<AGNode> iterator() {
        return new AGIterator(this);
    }

    public int size(){
        return nodeCount;
    }
}
