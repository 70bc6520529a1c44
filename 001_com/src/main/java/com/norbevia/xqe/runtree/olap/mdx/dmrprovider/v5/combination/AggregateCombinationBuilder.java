/*
 * Builds query combinations for measures that carry aggregate rules. Each initial combination from
 * the inherited level-combination step is split into reduced combinations and one aggregate
 * combination. Reduced combinations keep only measures without aggregate rules and are split
 * further by recursiveSelection. The aggregate combination keeps non-leaf members of rule
 * dimensions as AggregateSelections so that AggregateCombination can resolve them later. Results
 * are built once and cached.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.List;

public class AggregateCombinationBuilder extends CombinationBuilder {
  
    /**
     * Order matters here: a selection's rule is the first one listing its dimension, and measure
     * selections are decomposed against the first rule only.
     */
    private List<AggregateCombinationRule> rules;
    
    AggregateCombinationBuilder(CrossJoinedSetDecomposer decomposer, List<AggregateCombinationRule> rulesPerMeasure){
        super(decomposer);
        rules = rulesPerMeasure;        
    }
    
    public List<Combination> getCombinationObjects() {
        // Once built, the same cached list is returned on every later call.
        if (combinations != null) {
            return combinations;
        }
        // The inherited level combinations must be built before getInitialCombinations is read.
        buildLevelCombinations();
        combinations = new ArrayList<Combination>();
        // Split each initial combination further into smaller, reduced combinations
        // and aggregate combinations
        for (Combination combination : getInitialCombinations()) {
            combinations.addAll(buildCombinations(combination));
        }
        
        return combinations;
    }
    
    /**
     * Copies the base combination but replaces its measure selection with one holding only
     * measures that have no aggregate rule. All other selections are shared, not copied. Returns
     * null when every measure has a rule, so no reduced combination is produced.
     */
    private Combination buildReducedCombination(Combination baseCombination) {
        
        Combination reducedCombination = new Combination();        
        
        for (Selection selection : baseCombination.getSelections()){
            if (selection instanceof MeasureSelection){
                // filter the aggregated measures out
                List<IMember> mems = new ArrayList<IMember>();
                for (IMember m : selection.getMembersList()) {
                    if (! getBuilder().measureHasAggregateRule(m)) {
                        mems.add(m);
                    }
                }
                if (mems.isEmpty()) {
                    // completely cancels the whole combination
                    return null;
                }
                Selection measure = new MeasureSelection(mems, getBuilder().measureToscope,
                                                         getBuilder().isOneMeasurePerSubquery());
                reducedCombination.addSelection(measure);
                continue;
            }
            reducedCombination.addSelection(selection);
        }
        return reducedCombination;
    }
    
    /**
     * Collects selections for the aggregate side. An AggregateSelection becomes a plain Selection
     * when no rule covers its dimension, is split when only leaf members remain, and is otherwise
     * kept with its rule attached.
     */
    private Combination buildAggregateCombinations(Combination baseCombination) {

        List<Selection> resultSelections = new ArrayList<Selection>();
        boolean hasAggregateSelection = false;

        for (Selection sel : baseCombination.getSelections()) {
            if (sel instanceof AggregateSelection) {
                AggregateCombinationRule rule = null;
                IDimension selectionDim = sel.getFirstMember().getDimension();
                
                // check if dimension in aggregateRule
                outerloop:
                for (AggregateCombinationRule aRule : rules) {
                    for (IDimension aRefDim : aRule.getDimensions()) {
                        if (aRefDim.equals(selectionDim)) {
                            rule = aRule;
                            break outerloop;
                        }
                    }
                }
                
                if (null == rule) {
                    resultSelections.add(new Selection(sel.getMembersList()));
                } else {
                    List<Selection> decomposedSelections = ((AggregateSelection) sel).decomposeSelection(rule);
                    // A single decomposed part combined with a leaf-level first member means there
                    // is nothing above the leaf level to aggregate.
                    if (decomposedSelections.size() == 1 &&
                        sel.getFirstMember().getLevel().isLeafLevel()) {
                        // only leaf members: keep them as plain selections
                        resultSelections.addAll(decomposedSelections);
                    } else {
                        ((AggregateSelection) sel).setRule(rule);
                        resultSelections.add(sel);
                        hasAggregateSelection = true;
                    }    
                }
            } else if (sel instanceof MeasureSelection) {
                // The parts from the first rule's decomposition are merged back into one
                // MeasureSelection. Its one-measure-per-subquery flag is forced to false.
                List<Selection> measureSelectionsOfTheRule = sel.decomposeSelection(rules.get(0));
                List<IMember> measures = new ArrayList<IMember>();
                
                for (Selection aMeasureSelection : measureSelectionsOfTheRule){
                    measures.addAll(aMeasureSelection.getMembersList());
                }
                
                Selection resultMeasureSelection = new MeasureSelection(measures, getBuilder().measureToscope,false);
                resultSelections.add(resultMeasureSelection);
            } else {
                resultSelections.addAll(sel.decomposeSelection(null));
            }
        }
        
        //prepare the result of this method
        Combination resultCombination = null;
        
        // if there is an aggregate selection (a selection filtered out and supposed to be aggregated later on),
        // the result is an AggregateCombination
        if (hasAggregateSelection) {
            // Only a combination holding at least one rule-carrying AggregateSelection becomes an
            // AggregateCombination.
            resultCombination = new AggregateCombination();
        } else {
            resultCombination = new Combination();
        }
        
        for (Selection sel : resultSelections) {
            resultCombination.addSelection(sel);
        }
        
        return resultCombination;
    }   
    
   
    /**
     * Returns the reduced combination and its recursive splits first, when a reduced combination
     * exists, followed by exactly one aggregate combination.
     */
    private List<Combination> buildCombinations(Combination baseCombination) {

        List<Combination> aggregatedCombinations = new ArrayList<Combination>();

        // add the reduced combination(s)
        Combination reducedCombination = buildReducedCombination(baseCombination);
        if (reducedCombination != null) {
            List<Combination> newCombinations = new ArrayList<Combination>();
            newCombinations.add(reducedCombination);
            // The recursion starts at selection index 0, with a result list already seeded with
            // the reduced combination.
            aggregatedCombinations.addAll((recursiveSelection(reducedCombination,0, newCombinations)));
        }
        // add the aggregate combination(s)
        aggregatedCombinations.add(buildAggregateCombinations(baseCombination));
        return aggregatedCombinations;
    }
    
}
