package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRuleLibrary;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An AbstractRuleLibraryManager object holds a list of <code>AbstractRuleLibrary</code> objects for consumption by the engine.
 * It is responsible for updating the list of <code>AbstractRuleLibrary</code> objects
 * that are used and for storing an index over the rules themselves. Since the rules are organized 
 * into libraries, indices over the rules are merely an indexing to a library and a rule.
 * Subclasses may choose to merge indices into a single consolidated index.
 */
public abstract class AbstractRuleLibraryManager {

    /**
     * Pass number that marks a rule as applying in every pass; rules with it are indexed in
     * transformsAllPasses, not in transformsByPass.
     */
    public static final int ALL_PASSES = -1;
    protected static final String STRING_PASS_NUMBER = "passNumber"; //$NON-NLS-1$
    protected static final String STRING_PASS = "pass"; //$NON-NLS-1$
    protected List<AbstractRuleLibrary> transformationLibraries;
    /**
     * Highest pass number seen on any rule while indexing; used only to bound the trace dump. It
     * is separate from mPassNumber, which comes from the libraries' final pass numbers.
     */
    protected int mMaximumPassNumber = 0;
    protected RulePass transformsAllPasses = new RulePass(); // The "ALL_PASS" index; useful to save having to loop over all of the passes when the rule is marked for all passes.
    protected Map<Integer, RulePass> transformsByPass = new HashMap<Integer, RulePass>(); // Holder for the map of pass-specific indices
    protected Map<Integer, List<AbstractRuleLibrary>> passLibraries = new HashMap<Integer, List<AbstractRuleLibrary>>(); // Keyed on the pass number (an Integer), points to a list of Library objects.
    /**
     * Set once populatePassLibraryMap has run, so later calls reuse passLibraries; rules added
     * after that are not reflected.
     */
    protected boolean passLibraryMapPopulated;
    protected int mPassNumber = 0;
    protected List<AbstractRuleLibrary> mLibraryList = new ArrayList<AbstractRuleLibrary>();    

    /**
     * The order is required: the indexes need the loaded libraries, and merging must run before
     * the node type lists are filled, so the all-pass entries are already in each pass map.
     */
    protected AbstractRuleLibraryManager() {
        loadTransformationLibraries();
        createIndexes();
        mergeIndexes();
        constructNodeTypeIndexes();
    }

    //
    // When using the indexing structure, if none of the rules
    // are designed for a particular node type then no index for the type gets
    // represented in the index structure.  This method goes through the 
    // indexes and creates the empty lists for the index types where it can.
    // Essentially this is a space-time tradeoff: more space is used on 
    // startup so that less time is spent searching the empty lists.
    //
    private void constructNodeTypeIndexes() {
        for (AbstractRuleLibrary library : transformationLibraries) {
            List<AbstractRule> transformations = library.getTransformations();
            for (AbstractRule transformation : transformations) {
                int[] nodeTypes = transformation.getTypes();
                int[] passNumbers = transformation.getPassNumbers();
                for (int passNumber : passNumbers) {
                    RulePass passTransformations = getTransformations(passNumber);
                    if (passTransformations != null) {
                        for (int nodeType : nodeTypes) {
                            List<AbstractRule> passTransformationList = passTransformations.getTransformationsForNodeType(nodeType);
                            if (passTransformationList.isEmpty()) {
                                passTransformations.createTransformationListForNodeType(XQEIntegerPool.getInteger(nodeType));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the all-pass mode flags and rules into every pass index, so a lookup needs only one
     * pass index.
     */
    private void mergeIndexes() {

        Set<Map.Entry<Integer, RulePass>> entrySetMap = transformsByPass.entrySet();

        for (Map.Entry<Integer, RulePass> anEntry : entrySetMap) {
            RulePass passTransformations = anEntry.getValue();
            // Necessary for topDown / bottomUp classes to work properly, 
            // since they rank the logic based on indexing.  We need the ALL
            // PASSES indexing to be processed for every pass index.
            passTransformations.setContainsBottomUpTransformations(passTransformations.getContainsBottomUpTransformations() || transformsAllPasses.getContainsBottomUpTransformations());
            passTransformations.setContainsIndexedTransformations(passTransformations.getContainsIndexedTransformations() || transformsAllPasses.getContainsIndexedTransformations());
            passTransformations.setContainsTopDownTransformations(passTransformations.getContainsTopDownTransformations() || transformsAllPasses.getContainsTopDownTransformations());
            // For a node type that has both pass-specific and all-pass rules, the all-pass rules
            // are appended to the pass-specific list. Otherwise the all-pass list is shared by
            // reference across all passes.
            Map<Integer, List<AbstractRule>> transformationMap = passTransformations.getTransformationMap();
            for (Map.Entry<Integer, List<AbstractRule>> allEntry : transformsAllPasses.getTransformationMap().entrySet()) { // Add in the "allPasses" rules now.
                List<AbstractRule> passList = transformationMap.get(allEntry.getKey());
                if (passList == null) {
                    transformationMap.put(allEntry.getKey(), allEntry.getValue());
                } else {
                    passList.addAll(allEntry.getValue());
                }
            }
        }
    }

    /**
     * Load each list of transformations for this collection of optimization libraries
     */
    protected abstract void loadTransformationLibraries();

    /**
     * Synopsis:  This method returns a RulePass that in turn holds the index structure.
     *
     * Description:  This is a convenience method in as returning the RulePass object allows the caller to
     * interrogate the nature of the rules as well as access the indexing structure.
     * @param passNumber
     * @return the RulePass object holding the indexing structure as well as rule profile.
     *
     */
    public RulePass getTransformations(int passNumber) {
        // Returns null for a pass that has no rules of its own; ALL_PASSES (-1) is never a key, so
        // it gives null too.
        return transformsByPass.get(XQEIntegerPool.getInteger(passNumber));
    }

    /**
     * Create the indexes from the transformations.  An index is a list of transformations
     * by rank.  It is used to allow the optimization process to find the applicable
     * rules for a given node.
     */
    private void createIndexes() {

        for (AbstractRuleLibrary library : transformationLibraries) {
            createIndexesFromLibrary(library);
        }
    }

    /**
     * Synopsis: Dumps the values being retrieved by the library manager
     * 
     * Description:  This method dumps the library manager contents to XML in order to be able to investigate
     * and trace errors.
     * 
     * Implementation:  At this time it will display the contents of the transformsByPass and dump each applicable pass.
     * 
     * @param trace
     */
    public void dumpTransformations(XQETrace trace) {
        trace.beginElement("TransformationLibraryContents", -1);
        if (transformsByPass.size() > 0) {
            trace.beginElement("passSpecificTransformations", -1);
            trace.attribute("maximumPassNumber", mMaximumPassNumber);
            // The loop is inclusive, so the highest pass is dumped as well; passes with no index
            // are skipped.
            for (int i = 0; i <= mMaximumPassNumber; i++) {
                Integer key = XQEIntegerPool.getInteger(i);
                RulePass passTransformations = transformsByPass.get(key);
                if (passTransformations != null) {
                    trace.beginElement(STRING_PASS, -1);
                    trace.attribute(STRING_PASS_NUMBER, i);
                    trace.endElement();
                }
            }
            trace.endElement();
        }
        trace.endElement();
    }

    /**
     * Index every transformation of the given library.
     * 
     * @param library
     */
    private void createIndexesFromLibrary(AbstractRuleLibrary library) {
        List<AbstractRule> transformations = library.getTransformations();
        for (AbstractRule aTransformation : transformations) {
            indexByPass(aTransformation);
        }
    }

    /**
     * Index the transformation under each of its passes.
     * 
     * @param aTransformation
     */
    private void indexByPass(AbstractRule aTransformation) {
        // Throw it into the ALL PASSES (otherwise known as the all pass) index, otherwise a slot in the array corresponding to the pass index.
        int[] passes = aTransformation.getPassNumbers();

        for (int pass : passes) {
            Integer key = XQEIntegerPool.getInteger(pass);
            // An ALL_PASSES rule cannot raise the maximum, since -1 is never above the starting
            // value 0.
            if (pass > mMaximumPassNumber) {
                mMaximumPassNumber = pass;
            }
            RulePass passTransformations = null; // Go into the applicable library
            if (pass == ALL_PASSES) {
                passTransformations = transformsAllPasses;
            } else {
                passTransformations = transformsByPass.get(key);
                if (passTransformations == null) {
                    passTransformations = new RulePass();
                    transformsByPass.put(key, passTransformations);
                }
            }
            indexByType(aTransformation, passTransformations);
        }
    }

    /**
     * Index the transformation under each of its node types and record its mode in the pass.
     * 
     * @param aTransformation
     * @param passTransformations
     */
    private void indexByType(AbstractRule aTransformation, RulePass passTransformations) {
        Map<Integer, List<AbstractRule>> transformationMap = passTransformations.getTransformationMap();
        List<AbstractRule> mapTransformationList = null;
        int[] types = aTransformation.getTypes();
        // A rule with several types is added to each type's list, and the pass mode flag is set
        // once per type. An empty types array indexes nothing and sets no flag.
        for (int type : types) {
            Integer key = XQEIntegerPool.getInteger(type);
            mapTransformationList = transformationMap.get(key);
            if (mapTransformationList == null) {
                mapTransformationList = new ArrayList<AbstractRule>();
                transformationMap.put(key, mapTransformationList);
            }
            mapTransformationList.add(aTransformation);
            switch (aTransformation.getMode()) {
                case TOP_DOWN:
                    passTransformations.setContainsTopDownTransformations(true);
                    break;
                case BOTTOM_UP:
                    passTransformations.setContainsBottomUpTransformations(true);
                    break;
                case INDEXED:
                    passTransformations.setContainsIndexedTransformations(true);
                    break;
                // Any mode not named above is treated as indexed.
                default:
                    passTransformations.setContainsIndexedTransformations(true);
            }
        }
    }

    /**
     * @return the index of rules that apply to all passes
     */
    public RulePass getTransformsAllPasses() {
        return transformsAllPasses;
    }

    /**
     * Dump all transformations as XML to the output stream
     * 
     * @param trace
     * @param environment
     */
    public void dumpAllTransformations(XQETrace trace, PlanningEnvironment environment) {
        int maxPassNumber = getMaximumPassNumber();
        // The bound is exclusive: with a maximum of 3 only passes 0, 1 and 2 are dumped. A pass
        // with no RulePass is skipped, since getTransformations returns null for it.
        for (int i = 0; i < maxPassNumber; i++) {
            dumpPassTransformations(trace, environment, i);
        }
    }

    /**
     * Dump the transformations as XML to the output stream
     * 
     * @param trace
     * @param environment
     * @param passNumber
     */
    private void dumpPassTransformations(XQETrace trace, PlanningEnvironment environment, int passNumber) {
        RulePass passTransformations = getTransformations(passNumber);
        if (passTransformations == null) {
            return;
        }
        for (Map.Entry<Integer, List<AbstractRule>> mapEntry : passTransformations.getTransformationMap().entrySet()) {
            trace.beginElement("node", -1); //$NON-NLS-1$
            // Node types without a registered name are written by their numeric id.
            String nodeName = environment.getNodeFactory().getNodeTypeName(mapEntry.getKey().intValue());
            if (nodeName == null) {
                trace.attribute("id", mapEntry.getKey().intValue()); //$NON-NLS-1$
            } else {
                trace.attribute("name", nodeName); //$NON-NLS-1$
            }
            for (AbstractRule transformation : mapEntry.getValue()) {
                // Rules are written to the environment's trace, not to the trace passed in.
                transformation.dump(environment.getTrace());
            }
            trace.endElement();
        }
    }

    /**
     * Returns the libraries that contribute rules to the given pass.
     *
     * @param passNumber
     * @return the libraries for the pass, or null if there are none
     */
    public List<AbstractRuleLibrary> getPassLibraryMap(int passNumber) {
        // Libraries are stored in a map keyed on the pass number
        populatePassLibraryMap();
        // Autoboxing gives an equal key, so the lookup matches the entries stored by
        // populatePassLibraryMap.
        Integer pass = new Integer(passNumber);
        return passLibraries.get(pass);
    }

    /**
     * Prepare for being issued the pass metadata for a given pass.
     */
    private void populatePassLibraryMap() {
        if (passLibraryMapPopulated) {
            return;
        }
        for (int passNumber = 0; passNumber <= getMaximumPassNumber(); passNumber++) {
            // A set removes duplicates, so a library that supplies several rules to a pass is
            // listed only once; the list order follows HashSet iteration.
            Set<AbstractRuleLibrary> libraries = new HashSet<AbstractRuleLibrary>();
            RulePass passTransformations = getTransformations(passNumber);
            if (passTransformations != null) {
                Map<Integer, List<AbstractRule>> transformationMap = getTransformations(passNumber).getTransformationMap();
                Set<Map.Entry<Integer, List<AbstractRule>>> setOfTransformationList = transformationMap.entrySet();
                // A pass with an empty map ends population early: later passes are never filled
                // in, yet the map is marked as done.
                if (setOfTransformationList.size() == 0) {
                    passLibraryMapPopulated = true;
                    return;
                }
                for (Map.Entry<Integer, List<AbstractRule>> entry : setOfTransformationList) {
                    List<AbstractRule> listOfTransformations = entry.getValue();
                    if (listOfTransformations.size() == 0) {
                        continue;
                    }
                    Iterator<AbstractRule> it = listOfTransformations.iterator();
                    while (it.hasNext()) {
                        AbstractRule transformation = it.next();
                        libraries.add(transformation.getTransformationLibrary());
                    }
                }
                List<AbstractRuleLibrary> listOfLibraries = new ArrayList<AbstractRuleLibrary>();
                for (AbstractRuleLibrary library : libraries) {
                    listOfLibraries.add(library);
                }
                passLibraries.put(passNumber, listOfLibraries);
            }
        }
        passLibraryMapPopulated = true;
    }

    
    //-- the following methods are utility methods for subclasses
    
    /**
     * Add a transformation library to the collection of libraries to be used by this manager.  Modifies internal state.
     * @param transformationLibrary
     */
    protected void addTransformationLibraryToList(AbstractRuleLibrary transformationLibrary) {
        if (transformationLibrary != null) {
            // A null library is ignored; otherwise the manager's maximum only grows, never
            // shrinks.
            setMaximumPassNumber(transformationLibrary.getFinalPassNumber());
            addLibraryToList(transformationLibrary);
        }
    }

    /**
     * Modifies internal state to reflect the library in the list.
     *  
     * @param transformationLibrary
     */
    protected void addLibraryToList(AbstractRuleLibrary transformationLibrary) {
        getLibraryList().add(transformationLibrary);
    }

    /**
     * Returns a list of all optimization libraries that the manager has stored relative to the construction of indices.
     * @return the list of libraries
     */
    protected List<AbstractRuleLibrary> getLibraryList() {
        return mLibraryList;
    }

    /**
     * Modifies internal state of the manager to reflect the maximum number of passes required.
     * @param passNumber
     */
    protected void setMaximumPassNumber(int passNumber) {
        // Keeps the largest value seen, so calling this with a lower pass never lowers the
        // maximum.
        mPassNumber = Math.max(passNumber, mPassNumber);
    }

    /**
     * Return the maximum number of passes across all optimization libraries in the manager's list of libraries.
     * @return the maximum pass number
     */
    public int getMaximumPassNumber() {
        return mPassNumber;
    }

    /**
     * Place two transformation libraries into the list of libraries held by the manager.
     * 
     * @param library1
     * @param library2
     */
    protected void addTransformationLibrariesToList(AbstractRuleLibrary library1, AbstractRuleLibrary library2) {

        // Unlike addTransformationLibraryToList, both libraries are required to be non-null here.
        int passNumber1 = library1.getFinalPassNumber();
        addLibraryToList(library1);
        int passNumber2 = library2.getFinalPassNumber();
        addLibraryToList(library2);
        setMaximumPassNumber(Math.max(passNumber1, passNumber2));
    }
}
