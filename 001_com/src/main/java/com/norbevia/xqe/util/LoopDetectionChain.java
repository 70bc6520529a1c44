package com.norbevia.xqe.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * LoopDetectionChain keeps a list of (Map) keys. It is then possible to 
 * check if a key is already contained in the chain, which indicates a loop in
 * the chain. This class is not thread safe, thus for concurrent usabe a synchronized- 
 *  method wrapper should be added. 
 */
public class LoopDetectionChain
{
    private List<Object> visitedObjects;
    private List<String> visitedObjectLabels;
    /**
     * Holds the label of the rejected object from the last failed push, and stays set after later
     * pops.
     */
    private String circularReferenceObject;


    public LoopDetectionChain() {
        visitedObjects = new ArrayList<Object>();
        visitedObjectLabels = new ArrayList<String>();
        circularReferenceObject = "";
    }

    /** Push an identifier on the chain.
     * This method is deprecated and should not be used anymore
     * 
     * @param identifier the identifier, also used as its label
     * @return false if the identifier is already in the chain
     */
    @Deprecated
    public boolean push( String identifier) {
        return push( (Object) identifier, identifier);
    }

    /** Push an identifier on the chain.
     * 
     *  @param obj the identifier
     *  @param objLabel Human readable name of the identifier used for error messages
     * @return false if the identifier is already in the chain
     */
    public boolean push( Object obj, String objLabel) {
        // contains uses equals, so distinct but equal keys count as a loop, and the check is
        // linear in the chain length.
        if ( visitedObjects.contains(obj) ) {
            circularReferenceObject = objLabel;
            return false;
        } else {
            visitedObjects.add( obj);
            visitedObjectLabels.add( objLabel);
            return true;
        }
    }

    /** Remove the last identifier from the chain
     */
    public void pop() {
        if ( visitedObjects.size() > 0 ) {
            // Labels and objects are added and removed together, so the same index keeps both
            // lists aligned.
            int p = visitedObjects.size()-1;
            visitedObjects.remove(p);
            visitedObjectLabels.remove(p);
        }
    }

    /** get a easy to read serialization of the chain which can be used as 
     * error/warning message
     * 
     * @return the labels of the chain joined by "->", ending with the circular reference
     */
    public String serialize() {
        Iterator<String> iter = visitedObjectLabels.iterator();
        StringBuilder circularReference = new StringBuilder();
        while ( iter.hasNext() ) {
            circularReference.append(iter.next());
            circularReference.append("->");
        }
        // Called after a failed push, this yields e.g. "A->B->A"; before any failure it ends in a
        // trailing "->".
        circularReference.append( circularReferenceObject);
        return circularReference.toString();
    }

    /** get the length of the chain
     * 
     * @return the length of the chain
     */
    public int numberVisitedObjects() {
        return visitedObjects.size();
    }
}
