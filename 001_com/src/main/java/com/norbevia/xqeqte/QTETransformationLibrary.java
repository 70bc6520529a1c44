package com.norbevia.xqeqte;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/** Superclass for a library of QTE transformations.
 *
 * Implementations of this class create and manage collections of
 * {@link QTEAbstractTransformation}s to be applied to the query tree.
 *
 * @param <N>
 * @param <P>
 * @see QTEAbstractTransformation
 */

public abstract class QTETransformationLibrary<N extends QTEQueryNode,P extends QTEPlanningEnvironment<N>> {

    protected List<QTEAbstractTransformation<N,P>> transformations =
        new ArrayList<QTEAbstractTransformation<N,P>>();
    protected Properties mPassNames = new Properties();
    private int mStartingPassNumber;

    /**
     * The number of passes of this library, one more than the "number of passes" parameter
     * passed into the constructor.
     */
    private int mNumberOfPasses = 0;

    /**
     *  This collection maintains a set of shared pass numbers.
     *  See details on the method addSharedPassNumberCollection for details.
     */
    private List<QTESharedPassNumbers> mSharedPassNumberCollection;

    public void beginPassesConditionUsage()
    {}  // beginPassesConditionUsage

    public void endPassesConditionUsage(boolean bSuccess)
    {}  // endPassesConditionUsage


    public String getPassName(int iCompilerPass) {
        // Used when no name was assigned to this pass.
        String sDefault = "[Pass " + iCompilerPass + "]";
        return mPassNames.getProperty(String.valueOf(iCompilerPass), sDefault);
    }

    /** Returns the starting number for passes run by this library.
     *
     * Note that callers of this method should be aware that QTE rewrite
     * passes may have arbitrary numbers associated with them, and may not be consecutive.
     * In order to calculate the last pass that should be run, one should use a collaborating
     * method (ie. {@see getFinalPassNumber}) or manually specify the "number of passes" when
     * constructing an instance of the library.
     * 
     * @return Integer starting number of passes.
     */
    protected int getStartingPassNumber() {
        return mStartingPassNumber;
    }
    
    /** Returns the "final" pass number indicated by the "offset" position of this library's
     * number of passes parameter.
     * 
     * @return Integer representing final pass number.
     */
    public int getFinalPassNumber() {
        return mStartingPassNumber + mNumberOfPasses;
    }

    public void assignPassName(int relativePassNumber, String passName) {
        // The key is the absolute pass number, so the name is found by the same number that
        // getPassName receives.
        mPassNames.setProperty(String.valueOf(mStartingPassNumber + relativePassNumber), passName);
    }

    public String getLibraryName() {
        String name = this.getClass().getName();
        // strip off package
        name = name.substring(name.lastIndexOf('.')+1);
        return name;
    }

    /**
     * Allows subclasses to specify the traversal mode to apply by default to the {@link QTEAbstractTransformation}s
     * instantiated in {@link #buildTransformationLibrary()} if they have not explicitly set it.
     *
     * @return by default {@link QTEAbstractTransformation.Mode#INDEXED}
     */
    protected QTEAbstractTransformation.Mode getTransformationMode() {
        return QTEAbstractTransformation.Mode.INDEXED;
    }


    /**
     * Allows subclasses to specify the iteration mode to apply by default to the {@link QTEAbstractTransformation}s
     * instantiated in {@link #buildTransformationLibrary()} if they have not explicitly set it.
     *
     * @return by default {@link QTEAbstractTransformation.ApplicableIterations#UNLIMITED}
     */
    public QTEAbstractTransformation.ApplicableIterations  getApplicableIterations(){
        return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }


    public QTETransformationLibrary(int startingPassNumber, int numberOfPasses) {
        mStartingPassNumber = startingPassNumber;
        // The stored count is one more than the argument; with start 5 and 3 passes,
        // getFinalPassNumber returns 9.
        mNumberOfPasses = numberOfPasses + 1;

        // The order matters: shared collections must exist before buildTransformationLibrary reads
        // them, and defaults are resolved before the manager reads each rule's mode.
        addSharedPassNumberCollections();
        // This calls an overridden method from the constructor, so subclass fields are not yet
        // initialized when it runs.
        buildTransformationLibrary();
        resolveTransformationRules();
        assignLibraryToTransformationRules();
        // Alignment comes last so each transformation and shared collection is shifted exactly
        // once, after every rule has been built.
        alignPassNumbersWithLibrary();
    }  // constructor


    /**
     * This function alignPassNumbersWithLibrary aligns the transformation rules' pass numbers
     * with the starting pass number of the library, and does the same for the shared pass number
     * collections, if any exist.
     */
    private void alignPassNumbersWithLibrary()
    {
        // Align all the transformation rules with the base pass numbers of the library.
        for (QTEAbstractTransformation<N,P> aTransformation : transformations)
            aTransformation.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());

        // Check if we have a shared pass number collection defined for the library,
        // if so align them as well.
        if (mSharedPassNumberCollection == null)
            return;

        Iterator<QTESharedPassNumbers> iter = mSharedPassNumberCollection.iterator();

        QTESharedPassNumbers passNumberCollection;
        while (iter.hasNext())
        {
            passNumberCollection = iter.next();
            passNumberCollection.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());
        }
    }  // alignPassNumbersWithLibrary


    /**
     * This abstract method will be implemented by the transformation library
     * subclasses to do the actual work of creating instances of
     * transformations, and adding them to the internal 'transformations'
     * list. 
     */
    abstract protected void buildTransformationLibrary();


    /**
     * This function is invoked to add the shared-pass numbers in the library during the construction
     * of the object and before the execution of buildTransformationLibrary. Subclasses which 
     * require to share a set of pass numbers, should override this method and implement it accordingly.
     * See also @getSharedPassNumberCollection() method for how this is retrieved by the 
     * individual transformation library implementations.
     */
    protected void addSharedPassNumberCollections()
    {
    }  // addSharedPassNumberCollections


    /**
     * Walk through each of the transformations in the library and resolve any
     * unspecified rules to the defaults for this library.
     */
    public void resolveTransformationRules() {
        for (QTEAbstractTransformation<N,P> aTransformation : transformations) {
        	aTransformation.resolveApplicableIterations(getApplicableIterations());
            aTransformation.resolveMode(getTransformationMode());
        }
    }  // resolveTransformationRules


    protected List<QTEAbstractTransformation<N,P>> getTransformations() {
        return transformations;
    }


    /**
     * Loops through transformations in the library, and sets the back
     * reference to the library in each.
     */
    private void assignLibraryToTransformationRules() {
        for (QTEAbstractTransformation<N,P> transformation : transformations) {
            transformation.setTransformationLibrary(this);
        }
    }


    /**
     * Adds a new shared pass number collection to the list of collections, at the position given
     * by the identifier. This allows some transformations to attach themselves to a set of passes
     * that does not fit a simple description.
     *
     * @param identifier identifier for the collection
     * @param passNumbers an array of pass numbers relative to the starting pass number of the library.
     *                    When the library aligns its pass numbers, the array's values are updated to
     *                    their actual pass numbers.
     */
    public void addSharedPassNumberCollection(int identifier, int[] passNumbers)
    {
        if (mSharedPassNumberCollection == null)
          mSharedPassNumberCollection = new ArrayList<QTESharedPassNumbers>();

        QTESharedPassNumbers passNumberCollection = new QTESharedPassNumbers(passNumbers);
        // List.add at an index requires identifiers to be added in order from 0 without gaps; an
        // index past the size throws IndexOutOfBoundsException.
        mSharedPassNumberCollection.add(identifier, passNumberCollection);
    }  // addSharedPassNumberCollection


    /**
     * This function returns a collection for the specified identifier. See method addSharedPassNumberCollection
     * for details on how exactly this function is used.
     * @param identifier An integer identifier for an collection to be retrieved.
     * @return Instance of QTESharedPassNumbers container object.
     */
    public QTESharedPassNumbers getSharedPassNumberCollection(int identifier)
    {
        if (mSharedPassNumberCollection == null)
          return null;

        // An identifier outside the list throws IndexOutOfBoundsException rather than returning
        // null.
        return mSharedPassNumberCollection.get(identifier);
    }  // getSharedPassNumberCollection


    /**
     * Determines if this transformation passes "any conditions" that might apply and
     * can therefore be considered for firing.
     *
     * @param queryNode current query node
     * @param planningEnvironment the QTEPlanningEnvironment under which we operate
     * @param transformation current transformation under consideration
     *
     * @return true if there are no special conditions
     */
    public boolean passesCondition(N queryNode, P planningEnvironment, QTEAbstractTransformation<N,P> transformation) {
    	// The default lets every transformation fire; subclasses override this to restrict it.
    	return true;
    }

}
