package com.ibm.cognos.aurora.core.expert.rules;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.inference.QTESharedPassNumbers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class AbstractRuleLibrary {

	/**
	 * The transformations list contains all the transformations apply to this
	 * library.
	 */
	protected List<AbstractRule> transformations = new ArrayList<AbstractRule>();

	/**
	 * PassNames is a Properties object which is storing the name of each pass
	 * which is contained in this library. This object (pass name / number
	 * couples) will serve to describe the various steps taken in the processing
	 * of the incoming query.
	 */
	protected Properties mPassNames = new Properties();

	/**
	 * This integer is added to pass numbers given in the creation of the
	 * library (or in the instantiation of transformations added to the
	 * library.). This numbering offset allows a single library to be moved over
	 * many passes.
	 */
	private final int mStartingPassNumber;

	/**
	 * One more than the value passed in, because pass numbers run from 0 through numberOfPasses
	 * inclusive.
	 */
	private int mNumberOfPasses = 0;

	/**
	 * This list contains all shared collections of Pass Numbers.
	 */
	private List<QTESharedPassNumbers> mSharedPassNumberCollection;

	/**
	 * @param passNumber
	 * @return the name of the pass at the given (absolute) passNumber
	 */
	public String getPassName(int passNumber) {
		// Used when no name was assigned, e.g. pass 7 gives "[Pass 7]".
		String defaultPassName = "[Pass " + passNumber + "]"; //$NON-NLS-1$ //$NON-NLS-2$

		return mPassNames.getProperty(String.valueOf(passNumber),
				defaultPassName);
	}

	/**
	 * Get the starting pass number. This is the pass in the environment at
	 * which this library is expected to start.
	 */
	protected int getStartingPassNumber() {
		return mStartingPassNumber;
	}

	public int getFinalPassNumber() {
		// Exclusive end: with start 10 and numberOfPasses 1, the passes are 10 and 11 and this
		// returns 12.
		return mStartingPassNumber + mNumberOfPasses;
	}

	/**
	 * sets a name for a pass
	 * 
	 * @param relativePassNumber
	 * @param passName
	 */
	public void assignPassName(int relativePassNumber, String passName) {
		// Names are stored under absolute pass numbers, so getPassName expects the absolute
		// number, e.g. start 10 plus relative 1 is stored under "11".
		mPassNames.setProperty(
				String.valueOf(mStartingPassNumber + relativePassNumber),
				passName);
	}

	/**
	 * This method returns the name of the library.
	 * 
	 * @return String indicating the name of the method. Defaults to the name of
	 *         the class.
	 */
	public String getLibraryName() {
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		// trim off package
		return name;
	}

	/**
	 * This method returns the "mode" of the transformations in this library.
	 * 
	 * @return AbstractRule.Mode
	 */
	protected AbstractRule.Mode getTransformationMode() {
		return AbstractRule.Mode.INDEXED;
	}

	/**
	 * This method returns the applicable iterations of the transformations in
	 * this library.
	 * 
	 * @return AbstractRule.ApplicableIterations
	 */
	public AbstractRule.ApplicableIterations getApplicableIterations() {
		return AbstractRule.ApplicableIterations.UNLIMITED;
	}

	/**
	 * This constructor allows the user to optionally specify the startingPass
	 * and number of passes for this library.
	 * 
	 * @param startingPassNumber
	 * @param numberOfPasses
	 */
	public AbstractRuleLibrary(int startingPassNumber, int numberOfPasses) {
		mStartingPassNumber = startingPassNumber;
		// Stored as a count, e.g. a highest pass of 1 gives 2 passes (0 and 1).
		mNumberOfPasses = numberOfPasses + 1;
		// Order matters: shared collections must exist before buildTransformationLibrary, so rules
		// can take them in their constructors. The library is assigned, and the offset applied,
		// only after every rule has been created.
		addSharedPassNumberCollections();
		// Runs from the base constructor before subclass fields are initialised, so an override
		// must not rely on subclass instance state.
		buildTransformationLibrary();
		resolveTransformationRules();
		assignLibraryToTransformationRules();
		// Runs exactly once per library. Owned arrays are offset by each rule, and shared arrays
		// once here, so no array is offset twice.
		alignPassNumbersWithLibrary();
	}

	/**
	 * Align Pass Numbers with Library Base Pass Number.
	 */
	private void alignPassNumbersWithLibrary() {
		Iterator<AbstractRule> aTransformationsIterator = transformations
				.iterator();
		while (aTransformationsIterator.hasNext()) {
			AbstractRule aTransformation = aTransformationsIterator.next();
			aTransformation
					.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());
		}
		
		// Once the creation of the transformations has been accomplished, the
		// different collections of Pass Numbers are translated.
		if (mSharedPassNumberCollection == null) {
			return;
		}

		Iterator<QTESharedPassNumbers> passNumberCollectionIterator = mSharedPassNumberCollection
				.iterator();
		while (passNumberCollectionIterator.hasNext()) {
			QTESharedPassNumbers passNumberCollection = passNumberCollectionIterator
					.next();
			passNumberCollection
					.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());
		}
	}

	/**
	 * This method builds the transformation library for this specific library
	 * and appends the transformations to the transformation list. This method
	 * is automatically called by a constructor.
	 */
	protected abstract void buildTransformationLibrary();

	/**
	 * This method create all shared collections of pass numbers for a library.
	 * This method is called before the transformation list is filled, in order
	 * to provide the different transformations with the respective shared
	 * collection of pass numbers.
	 */
	protected void addSharedPassNumberCollections() {
		// Override to add shared pass numbers collections
	}

	/**
	 * Resolve transformations for the parameters which can not been set in
	 * class constructor.
	 */
	public void resolveTransformationRules() {
		Iterator<AbstractRule> transformationIterator = transformations
				.iterator();
		while (transformationIterator.hasNext()) {
			AbstractRule transformation = transformationIterator.next();
			transformation.resolveApplicableIterations(getApplicableIterations());
			transformation.resolveMode(getTransformationMode());
		}
	}

	/**
	 * This method returns all of the created transformations.
	 * 
	 * @return List - all the created transformation of this library
	 */
	public List<AbstractRule> getTransformations() {
		return transformations;
	}

	/**
	 * This method assigns this library to all transformations contained in the
	 * library. This method is called after the transformation library is built.
	 */
	private void assignLibraryToTransformationRules() {
		Iterator<AbstractRule> transformationIterator = transformations
				.iterator();
		while (transformationIterator.hasNext()) {
			AbstractRule transformation = transformationIterator.next();
			transformation.setTransformationLibrary(this);
		}
	}

	/**
	 * This method add to the overall list of shared collection of pass numbers
	 * for the library, a new collection.
	 * 
	 * @param identifier - Identifier for this shared collection.
	 * @param passNumbers - passNumbers to share within library.
	 */
	public void addSharedPassNumberCollection(int identifier, int[] passNumbers) {
		if (mSharedPassNumberCollection == null) {
			mSharedPassNumberCollection = new ArrayList<QTESharedPassNumbers>();
		}
		QTESharedPassNumbers passNumberCollection = new QTESharedPassNumbers(
				passNumbers);
		// List.add with an index: identifiers must be added in order from 0 with no gaps, or
		// IndexOutOfBoundsException is thrown; inserting at an existing index shifts later
		// collections along.
		mSharedPassNumberCollection.add(identifier, passNumberCollection);
	}

	/**
	 * This method returns a specific shared collection of pass numbers.
	 * 
	 * @param identifier - Identifier for this shared collection.
	 * @return the shared collection, or null if none has been added
	 */
	public QTESharedPassNumbers getSharedPassNumberCollection(int identifier) {
		if (mSharedPassNumberCollection == null) {
			return null;
		}
		// Throws IndexOutOfBoundsException for an identifier that was never added, unless no
		// collection exists at all, in which case null is returned.
		return mSharedPassNumberCollection.get(identifier);
	}

	/**
	 * This method allows the usage of an additional evaluation of which
	 * transformations to perform at the library level. THIS IS HANDLED IN
	 * addition to the condition being passed that is/can be applied on a
	 * transformation by transformation basis.
	 */
	public boolean passesCondition(IXQEQueryNode node,
			PlanningEnvironment environment, AbstractRule transformation) {
		// Called only if transformations have a common condition test.
		return true;
	}
}
