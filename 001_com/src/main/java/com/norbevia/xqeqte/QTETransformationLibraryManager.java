package com.norbevia.xqeqte;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class expects it's subclasses to implement the
 * <code>loadTransformationLibraries()</code> method.
 * loadTransformationLibraries() will be invoked during the object
 * construction by the base class constructor, upon completion, the base class
 * loops through the libraries, and indexes the transformations.
 * 
 * @param <N>
 * @param <P>
 * @see QTETransformationLibrary 
 */
public abstract class QTETransformationLibraryManager<N extends QTEQueryNode,P extends QTEPlanningEnvironment<N>> {

    /**
     * This passNumber value is used to denote that a transformation should be
     * run during "all passes".
     */
    public final static int ALL_PASSES = -1;

    protected List<QTETransformationLibrary<N,P>> transformationLibraries;

    protected int mMaximumPassNumber = 0;

    protected QTEPassTransformations<N,P> transformsAllPasses = new QTEPassTransformations<N,P>();
    protected Map<Integer,QTEPassTransformations<N,P>> transformsByPass = new HashMap<Integer, QTEPassTransformations<N,P>>();
    /**
     * Maps passes to the QTETransformationLibrary[s] whose transformations should
     * be run during that pass.
     */
    protected Map<Integer,List<QTETransformationLibrary<N,P>>> passLibraries = new HashMap<Integer,List<QTETransformationLibrary<N,P>>>();
    protected boolean passLibraryMapPopulated;

    protected static final String STRING_PASS_NUMBER = "passNumber";
    protected static final String STRING_PASS = "pass";




     /** This function must be implemented by sub classes. Transformation libraries
     * to be used by this object must be loaded, in this function,
     * using the provided protected functions.
     */
    abstract protected void loadTransformationLibraries();

    /**
     * Provides access to the complete list of transformations for a particular pass in the
     * system.
     * 
     * @param passNumber
     *            the pass number for which a transformation map should be
     *            returned
     * @return {@link QTEPassTransformations} which organizes transformation
     *         rules (stored in instances of {@link QTETransformationLibrary}
     *         objects) by type.
     */
    public QTEPassTransformations<N,P> getTransformations(int passNumber) {
        // Returns null for any pass with no pass-specific transformations, including passes that
        // only have all-passes rules.
        return transformsByPass.get(Integer.valueOf(passNumber));

    }

    /**
     * Indexes transformations loaded from libraries by pass for use in planning.
     */
    private void createIndexes() {
        for (QTETransformationLibrary<N,P> library : transformationLibraries) {
            createIndexesFromLibrary(library);
        }
    }

    /**
     * Creates Pass/Type based indexes on the transformations of the given library.
     * 
     */
    private void createIndexesFromLibrary(QTETransformationLibrary<N,P> library) {

        List<QTEAbstractTransformation<N,P>> transformations;
        transformations = library.getTransformations();


        for (QTEAbstractTransformation<N,P> aTransformation :transformations) {
            indexByPass(aTransformation);
        }

    }

    /**
     * Places a transformation in the appropriate member of transformsAllPasses
     * or transformsByPass.
     * 
     * @param aTransformation            the given transformation to be indexed
     */
    private void indexByPass(QTEAbstractTransformation<N,P> aTransformation) {

        int[] passes;
        passes = aTransformation.getPassNumbers();

        for (int pass:passes) {//loop over the passes array for individual numbers.
            Integer key = Integer.valueOf(pass);

            // This tracks the highest pass numbers seen in transformations, separate from
            // mPassNumber, which is built from each library's final pass.
            if (pass > mMaximumPassNumber)
                mMaximumPassNumber = pass;

            QTEPassTransformations<N,P>  passTransformations;

            // Rules for all passes go into one shared object, which mergeIndexes later copies into
            // each per-pass object.
            if (pass == ALL_PASSES)
                passTransformations = transformsAllPasses;
            else {
                passTransformations = transformsByPass.get(key);
                if (passTransformations == null) {
                    passTransformations = new QTEPassTransformations<N,P>();
                    transformsByPass.put(key, passTransformations);
                }
            }

            indexByType(aTransformation, passTransformations);
        }
    }

    /**
     * Places a transformation in a transformation index map, and
     * maintains extra traversal scheme data in the QTEPassTransformations object
     * that holds the map to help optimize planning iteratons.
     * 
     * @param aTransformation            the given transformation
     * @param passTransformations            the QTEPassTransformations object owning the map to be used for indexing
     */
    private void indexByType(QTEAbstractTransformation<N,P> aTransformation, QTEPassTransformations<N,P> passTransformations)
    {
        Map<Integer,List<QTEAbstractTransformation<N,P>>> transformationMap = passTransformations.getTransformationMap();

        List<QTEAbstractTransformation<N,P>> mapTransformationList = null;

        int[] types;
        types = aTransformation.getTypes();
        
        for (int type:types) {

            Integer key = Integer.valueOf(type);
            mapTransformationList = transformationMap.get(key);
            if (mapTransformationList == null) {
                mapTransformationList = new ArrayList<QTEAbstractTransformation<N,P>>();
                transformationMap.put(key, mapTransformationList);
            }
            // A transformation listing the same type twice is added twice to that type's list.
            mapTransformationList.add(aTransformation);

            switch (aTransformation.getMode()) {
                case TOP_DOWN:
                    passTransformations.setContainsTopDownTransformations(true);
                    if (aTransformation.getApplicableIterations() ==
                            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
                        passTransformations.setContainsUnlimitedTopDownTransformations(true);
                    break;
                case TOP_DOWN_FAST:
                    passTransformations.setContainsTopDownFastTransformations(true);
                    if (aTransformation.getApplicableIterations() ==
                            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
                        passTransformations.setContainsUnlimitedTopDownFastTransformations(true);
                    break;
                case BOTTOM_UP:
                    passTransformations.setContainsBottomUpTransformations(true);
                    if (aTransformation.getApplicableIterations() ==
                            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
                        passTransformations.setContainsUnlimitedBottomUpTransformations(true);
                    break;
                case INDEXED:
                    passTransformations.setContainsIndexedTransformations(true);
                    if (aTransformation.getApplicableIterations() ==
                            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
                        passTransformations.setContainsUnlimitedIndexedTransformations(true);
                    break;

                // Any other mode is treated like INDEXED for the flags.
                default:
                    // Treat any other mode as INDEXED.
                    passTransformations.setContainsIndexedTransformations(true);
                    if (aTransformation.getApplicableIterations() ==
                            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
                        passTransformations.setContainsUnlimitedIndexedTransformations(true);
                    break;
            }

        }

    }

    /**
     * Retrieve the QTEPassTransformations object for transformations scheduled to be
     * run on ALL passes.
     * 
     * @return QTEPassTransformations object which organizes transformations (stored
     *         in {@link QTETransformationLibrary} objects) by type.
     */
    public QTEPassTransformations<N,P> getTransformsAllPasses() {
        return transformsAllPasses;
    }



    /**
     * Returns the transformation libraries whose transformations run in the given pass,
     * populating the internal map that hooks up transformation libraries to passes on first use.
     *
     */
    public List <QTETransformationLibrary<N,P>> getPassLibraryMap(int passNumber){

        // The map is only populated once.
        if (!passLibraryMapPopulated) {

            populatePassLibraryMap();

        }
        // Returns null for passes that have no entry, including those skipped by the early return
        // below.
        return passLibraries.get(passNumber);

    }

    /**
     *  This method populates the passLibraries map with a list
     *  comprising of libraries associated with a pass.  Like a matrix,
     *  each pass is listed along with the libraries that contain
     *  transformations  to be run in that pass.
     */
    private void populatePassLibraryMap(){

        for (int passNumber = 0; passNumber <= this.getMaximumPassNumber(); passNumber++) {

            Set<QTETransformationLibrary<N,P>> libraries = new HashSet<QTETransformationLibrary<N,P>>();
            List<QTETransformationLibrary<N,P>> listOfLibraries;

            QTEPassTransformations<N,P> passTransformations = getTransformations(passNumber);
            if (passTransformations != null)
            {
	            // Only pass-specific objects are visited; ALL_PASSES rules are reached only
	            // because mergeIndexes copied them into each pass.
	            Map<Integer, List<QTEAbstractTransformation<N,P>>> transformationMap = getTransformations(passNumber).getTransformationMap();
	
	            Set<Map.Entry<Integer,List<QTEAbstractTransformation<N,P>>>> setOfTransformationList
	                    = transformationMap.entrySet();
	
	            // An empty pass stops the whole loop, so no later pass gets an entry and later
	            // lookups return null.
	            if (setOfTransformationList.size() == 0) {
	                passLibraryMapPopulated = true;
	                return;
	            }
	
	            for (Map.Entry<Integer,List<QTEAbstractTransformation<N,P>>> entry : setOfTransformationList) {
	
	                List<QTEAbstractTransformation<N,P>> listOfTransformations = entry.getValue();
	
	                if (listOfTransformations.size() == 0)
	                    continue;
	
	                Iterator<QTEAbstractTransformation<N,P>> iterator = listOfTransformations.iterator();
	                while(iterator.hasNext()) {
	                    QTEAbstractTransformation<N,P> transformation =  iterator.next();
	                    libraries.add(transformation.getTransformationLibrary());
	                }
	
	            }
	
	            listOfLibraries = new ArrayList<QTETransformationLibrary<N,P>>();
	
	            Iterator<QTETransformationLibrary<N,P>> iterator = libraries.iterator();
	            while(iterator.hasNext()) {
	                listOfLibraries.add(iterator.next());
	            }
	            passLibraries.put(passNumber, listOfLibraries);
            }

        }

        passLibraryMapPopulated = true;

    }  // populatePassLibraryMap


    /*
     * Adds a non-null library to the library list, raising the maximum pass number to its final pass.
     */
    protected void addTransformationLibraryToList(QTETransformationLibrary<N,P> transformationLibrary) {
        if (transformationLibrary != null) {
            // Raises mPassNumber, which bounds the passes checked in populatePassLibraryMap.
            setMaximumPassNumber(transformationLibrary.getFinalPassNumber());

            addLibraryToList(transformationLibrary);
        }
    }

    protected void addLibraryToList(QTETransformationLibrary<N,P> transformationLibrary){
         getLibraryList().add(transformationLibrary);
      }

    protected List<QTETransformationLibrary<N,P>> getLibraryList() {
        return mLibraryList;
    }

    protected void setMaximumPassNumber(int passNumber) {
        mPassNumber = Math.max(passNumber, mPassNumber);
    }

    /** Returns maximum pass number, totaled across all known rule libraries.
     * 
     * @return integer max pass number
     */
    public int getMaximumPassNumber() {
        return mPassNumber;
    }
    
    // keep track of what the maximum pass number is and consider
    //  this as that particular libraries' "numberOfPasses" parameter on-the-fly
    protected int mPassNumber = 0;
    protected List<QTETransformationLibrary<N,P>> mLibraryList =
            new ArrayList<QTETransformationLibrary<N,P>>();

    /**
     * The default constructor.
     */
    protected QTETransformationLibraryManager() {
        // This calls an overridden method from the constructor, so subclass fields are not yet
        // initialized when the libraries load; the index steps that follow read
        // transformationLibraries.
        loadTransformationLibraries();
        createIndexes();
        // Merging must happen before constructNodeTypeIndexes, so the copied per-type lists
        // include the all-passes rules.
        mergeIndexes();
        constructNodeTypeIndexes();

    }  // constructor
    
    /**
     * This function is responsible for creating type indexes.
     */
    private void constructNodeTypeIndexes()
    {
        //
        // Iterate over the library list and adds the index into the transformationsForNodeType collection.
        // The outer loop iterates over all libraries we have loaded so far. For each of the library, we
        // loop over all the transformation rules to add in the node types.
        //
        List<QTEAbstractTransformation<N,P>> transformations;
        Iterator<QTETransformationLibrary<N,P>> librarylistIterator;
        QTETransformationLibrary<N,P> library;
        librarylistIterator = transformationLibraries.iterator();
        while (librarylistIterator.hasNext()) {
            library = librarylistIterator.next();
            transformations = library.getTransformations();
            Iterator<QTEAbstractTransformation<N,P>> iterator;
            iterator = transformations.iterator();
            while(iterator.hasNext())
            {
                QTEAbstractTransformation<N,P> transformation = iterator.next();
                //
                // Create a list for each type and add in the transformation. Create an entry for 
                // this type only if one does not already exist.
                //
                int[] nodeTypes = transformation.getTypes();
                int[] passNumbers = transformation.getPassNumbers();
                QTEPassTransformations<N,P> passTransformations;
                List<QTEAbstractTransformation<N,P>> passTransformationList;
                for (int passNum:passNumbers) {//loop over the passes array for individual numbers.
                    // ALL_PASSES (-1) rules were merged into every pass, so index them in each pass.
                    List<QTEPassTransformations<N,P>> targets = new ArrayList<QTEPassTransformations<N,P>>();
                    if (passNum == ALL_PASSES)
                        targets.addAll(transformsByPass.values());
                    else
                        targets.add(getTransformations(passNum));
                    for (QTEPassTransformations<N,P> target : targets) {
                        passTransformations = target;
                        for (int nodeType:nodeTypes) {
                            //
                            // Retrieve the list for that node type. If it does not already exist, we create it.
                            //
                            passTransformationList = passTransformations.getTransformationsForNodeType(nodeType);
                            // Empty means no copy exists yet, so each type is copied once per pass
                            // even when several transformations share it.
                            if (passTransformationList.isEmpty()) {
                                //
                                // Create a list for the node type and set it in DS.
                                //
                                passTransformations.createTransformationListForNodeType(nodeType);
                            }
                        }
                    }
                }
            }
        }

        //
        // Now we have all the indexes for the nodes, set this into an array, so that we can avoid repeated
        // int <--> Integer conversions in the planning phase.
        //
        for (int passNum=0; passNum<=mMaximumPassNumber; passNum++){
            QTEPassTransformations<N,P> passTransformations =
                    getTransformations(passNum);
            if (passTransformations != null) {
                passTransformations.setNodeTypes();
            }

        }
    }

    /**
     * Merges the indexes of transformsAllPasses into transformsByPass
     */
    private void mergeIndexes() {

        Set<Map.Entry<Integer,QTEPassTransformations<N,P>>> entrySetMap;

        entrySetMap = transformsByPass.entrySet();

        for (Map.Entry<Integer,QTEPassTransformations<N,P>> anEntry : entrySetMap) {

            QTEPassTransformations<N,P> passTransformations;
            passTransformations = anEntry.getValue();
            
            //
            // Copy all the transformsAllPass information into this instance of transformation by pass.
            //
            passTransformations.setContainsBottomUpTransformations(passTransformations.getContainsBottomUpTransformations()
                                                                   || transformsAllPasses.getContainsBottomUpTransformations());
            passTransformations.setContainsIndexedTransformations(passTransformations.getContainsIndexedTransformations()
                                                                  || transformsAllPasses.getContainsIndexedTransformations());
            passTransformations.setContainsTopDownTransformations(passTransformations.getContainsTopDownTransformations()
                                                                  || transformsAllPasses.getContainsTopDownTransformations());
            passTransformations.setContainsTopDownFastTransformations(passTransformations.getContainsTopDownFastTransformations()
                                                                      || transformsAllPasses.getContainsTopDownFastTransformations());

            passTransformations.setContainsUnlimitedBottomUpTransformations(passTransformations.getContainsUnlimitedBottomUpTransformations()
                                                                  || transformsAllPasses.getContainsUnlimitedBottomUpTransformations());
            passTransformations.setContainsUnlimitedIndexedTransformations(passTransformations.getContainsUnlimitedIndexedTransformations()
                                                                  || transformsAllPasses.getContainsUnlimitedIndexedTransformations());
            passTransformations.setContainsUnlimitedTopDownTransformations(passTransformations.getContainsUnlimitedTopDownTransformations()
                                                                  || transformsAllPasses.getContainsUnlimitedTopDownTransformations());
            passTransformations.setContainsUnlimitedTopDownFastTransformations(passTransformations.getContainsUnlimitedTopDownFastTransformations()
                                                                      || transformsAllPasses.getContainsUnlimitedTopDownFastTransformations());

            Map<Integer,List<QTEAbstractTransformation<N,P>>> transformationMap = passTransformations.getTransformationMap();
            // The all-passes rules are appended to this pass's own list for each type.
            for (Map.Entry<Integer,List<QTEAbstractTransformation<N,P>>> allEntry : transformsAllPasses.getTransformationMap().entrySet()) {
                List<QTEAbstractTransformation<N,P>> passList = transformationMap.get(allEntry.getKey());
                if (passList == null) {
                    passList = new ArrayList<QTEAbstractTransformation<N,P>>();
                    transformationMap.put(allEntry.getKey(), passList);
                }
                passList.addAll(allEntry.getValue());
            }

        }

     }

} //QTETransformationLibraryManager
