package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * It maps a collection of identifiers into three parts
 *   metadata,
 *   logical, and
 *   physical
 *
 * Each is composed of a List of Strings
 */
public class ItemReference {
    /**
     * The three lists hold the parts between the separators; the separators themselves are never
     * stored.
     */
    List<String> metadata = new ArrayList<String>();
    List<String> logical = new ArrayList<String>();
    List<String> physical = new ArrayList<String>();
    
    private enum IN_PIECE {
        in_metadata,
        in_logical,
        in_physical
    }
    /**
     * Every reference starts in the metadata piece, so parts before any "->" land in metadata.
     */
    IN_PIECE currentPiece = IN_PIECE.in_metadata;
    boolean isSuspect = false;
    

    /**
     * Query if this object is suspect.
     * 
     * @return true if suspect, false if not.
     */

    public boolean isSuspect(){
        return isSuspect;
    }

    /**
     * Sets the is suspect.
     * 
     * @param suspect
     */

    public void setIsSuspect(boolean suspect){
        isSuspect = suspect;
    }
    
    /**
     * Appends the string.
     * 
     * @param part
     */

    public void addPart(String part){
        // An arrow after the logical or physical piece has begun, or a colon outside the logical
        // piece, marks the reference suspect but still switches piece, so later parts keep being
        // collected. Example: "a", ":", "b" gives metadata [a], physical [b] and suspect.
        if (part.equals("->")) {
            if (currentPiece != IN_PIECE.in_metadata) {
                isSuspect = true;
            }
            currentPiece = IN_PIECE.in_logical;
        } else if (part.equals(":")) {
            if (currentPiece != IN_PIECE.in_logical) {
                isSuspect = true;
            }
            currentPiece = IN_PIECE.in_physical;
        } else {
            // All enum values are handled, so the default branch is reached only if a new piece
            // value is added without a case here.
            switch (currentPiece) {
            case in_metadata:
                metadata.add(part);
                break;
            case in_logical:
                logical.add(part);
                break;
            case in_physical:
                physical.add(part);
                break;
            default:{
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid name part");
                }
            }
        }
    }
    
    /**
     * Output a string for the provided List of String
     * 
     * @param pieces
     * 
     * @return string of List of String
     */
    public String toString(List<String> pieces){
        // Parts are joined with "." and an empty list yields an empty string; for ["a","b"] the
        // result is "a.b".
        String result = new String();
        for (int i=0; i < pieces.size(); i++) {
            if( i > 0 ) {
               result += ".";
            }
            result += pieces.get(i);
         }
        return result;
    }
    
    
    /**
     * Returns a string representation of this object.
     * 
     * @return The string representation.
     */
    @Override
	public String toString() {
        String result = toString(metadata);
        // The arrow is written whenever a physical piece exists, even with an empty logical piece,
        // so metadata [m] and physical [p] print as "m->:p(valid)".
        if (logical.size() > 0 || physical.size() > 0) {
            result += "->";
            result += toString(logical);
            if (physical.size() > 0) {
                result += ":";
                result += toString(physical);
            }
        }
        if (isSuspect) {
            result += "(bad)";
        } else {
            result += "(valid)";
        }
        return result;
    }
    
}
