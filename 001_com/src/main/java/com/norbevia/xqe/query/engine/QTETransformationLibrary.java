/*
 * Groups transformation rules into a library that owns a block of pass numbers starting at a given
 * base. The constructor runs fixed steps: subclasses first register shared pass-number collections
 * and then fill the transformations list. After that, each rule gets the library's mode and
 * iteration defaults, a back reference to the library, and its pass numbers shifted by the base.
 * Pass names are stored by absolute pass number, so relative numbers given to assignPassName are
 * converted using the base.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class QTETransformationLibrary {

    protected List<QTETransformation> transformations = new ArrayList<QTETransformation>();

    /**
     * Keys are absolute pass numbers as strings.
     */
    protected Properties mPassNames = new Properties();

    private int mStartingPassNumber;

    private int mNumberOfPasses = 0;
    
    private List<QTESharedPassNumbers> mSharedPassNumberCollection ;
    


    /**
     * Unnamed passes get a placeholder; for example, pass 7 returns [Pass 7].
     */
    public String getPassName(int passNumber){
        String defaultPassName = "[Pass " + passNumber + "]";
        return mPassNames.getProperty(String.valueOf(passNumber), defaultPassName);
     }    


    protected int getStartingPassNumber(){
        return mStartingPassNumber;
    }

    /**
     * With start 100 and constructor argument 4, mNumberOfPasses is 5 and this returns 105.
     */
    public int getFinalPassNumber(){
        return mStartingPassNumber + mNumberOfPasses;
    }

    /**
     * Relative 2 with start 100 is stored under key 102; mStartingPassNumber is set before
     * buildTransformationLibrary, so calls made while building work.
     */
    public void assignPassName(int relativePassNumber, String passName) {
        mPassNames.setProperty(String.valueOf(mStartingPassNumber + relativePassNumber), passName);
    }

    protected String getLibraryName(){
        String name = this.getClass().getName();
        name = name.substring(name.lastIndexOf('.') +1);
        return name;
    }

    protected QTETransformation.Mode getTransformationMode() {
        return QTETransformation.Mode.INDEXED;
    }

    public QTETransformation.ApplicableIterations getApplicableIterations(){
        return QTETransformation.ApplicableIterations.UNLIMITED;
    }

     /**
     * @param numberOfPasses highest relative pass number used by the library; the library spans numberOfPasses + 1 passes (0..numberOfPasses)
     */
    public QTETransformationLibrary(int startingPassNumber, int numberOfPasses) {    	
        // The steps depend on order: shared collections must exist before the rules built on them,
        // and alignment must come last so every rule is shifted once. These hooks run inside the
        // superclass constructor, before subclass field initializers have run.
        mStartingPassNumber = startingPassNumber;
        mNumberOfPasses = numberOfPasses + 1;
        addSharedPassNumberCollections();        
        buildTransformationLibrary();
        resolveTransformationRules();
        assignLibraryToTransformationRules();
        alignPassNumbersWithLibrary();
    }

    private void alignPassNumbersWithLibrary(){
    	for(QTETransformation aTransformation : transformations){
            aTransformation.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());
        }
    	// Shared collections are shifted once here, which is why rules using them skip their own
    	// shift.
    	if ( mSharedPassNumberCollection == null) return ;
    	for(QTESharedPassNumbers passNumberCollection : mSharedPassNumberCollection ){
    		passNumberCollection.alignPassNumbersWithLibraryBasePassNumber(getStartingPassNumber());
    	}    	
    }

    protected abstract void buildTransformationLibrary(); 
       
    protected void  addSharedPassNumberCollections(){
    	// Do nothing, override    	
    }
    
    public void resolveTransformationRules(){
        for(QTETransformation aTransformation : transformations){
            aTransformation.resolveApplicableIterations(getApplicableIterations());
            aTransformation.resolveMode(getTransformationMode());
        }
    }

    protected List<QTETransformation> getTransformations(){
        return transformations;
    }

	private void assignLibraryToTransformationRules() {
		for (QTETransformation transformation:transformations) {
			transformation.setTransformationLibrary(this);
		}
	}

    /**
     * identifier is a list index, so collections must be added as 0, 1, 2 and so on. An identifier
     * above the current size throws IndexOutOfBoundsException, and one already in use shifts later
     * entries up.
     */
    public void addSharedPassNumberCollection(int identifier, int[] passNumbers){
		if (mSharedPassNumberCollection == null ) 
			mSharedPassNumberCollection = new ArrayList<QTESharedPassNumbers>();
    	QTESharedPassNumbers passNumberCollection = new QTESharedPassNumbers(passNumbers);
		mSharedPassNumberCollection.add(identifier, passNumberCollection);				
    }

    /**
     * Returns null when no collections were added; an identifier outside the list throws from
     * List.get.
     */
    public QTESharedPassNumbers getSharedPassNumberCollection(int identifier){
    	if (mSharedPassNumberCollection == null ) return null ;
		return mSharedPassNumberCollection.get(identifier);					
    }


    /**
     * The default library-level check accepts every node.
     */
    public boolean passesCondition(IXQEQueryNode node, PlanningEnvironment environment, QTETransformation transformation) {
        return true;
    }
        
}
