package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Assists the set functions in returning formats to create according to the
 * proper format algorithm in freeformat. This base class stores the format
 * of all the iterated input values to the function. If all the formats are
 * the same, only the first format is kept (this is a shortcut to avoid a heavy 
 * copy);
 * 
 * If the formats differ, they are all kept to later on be included in the freeformat
 * calculate functions. 
 */
public abstract class SetFunctionsFormatManager {
	
	/**
	 * All the distinct format id. This is filled only when the 
	 * input values' formats differ to calculate the result format
	 */
	private Set<FormatId> distinctFmtIds = new LinkedHashSet<FormatId>(); 

	/**
	 * Indicates that so far, all the iterated values have the same format. If all
	 * the iterated formats are kept in that same format, this exact format format will
	 * be used. 
	 */
	private boolean fast = true;

	/**
	 * The last iterated format 
	 */	
	private short lastId;
	
	/**
	 * initialized
	 */
	private boolean initialized = false;

	
	/** 
	 * A cached format id, used to avoid to recalculate format. 
	 * This is valid as long as we don't have to recalculate the format.
	 */
	private FormatId cachedFormatId = null;

	
	/**
	 * Iterate a format
	 * 
	 * @param value
	 */
	public void iterateFormat(Value value) {
		
		// While all formats match, only the first id is kept. The first mismatch turns fast mode
		// off and records both the earlier id and the new one.
		if (fast) {
			short formatId = value.getInternalFormatId();
			if (!initialized) {
				lastId = formatId;
				initialized = true;
				return;									
			} else if (lastId == formatId) {
				return;
			}	
			fast = false;
			// The earlier shared id has to be added before the new one, or it would be missing
			// from the distinct set.
			distinctFmtIds.add(FormatId.getInstance(lastId));
		} 
		distinctFmtIds.add(value.getFormatId());
	}
	


	/**
	 * Clear all format information so the next iteration can be gathered
	 */
	public void clear() {
		// cachedFormatId is reset here, so each group calculates its own format.
		cachedFormatId = null;
		initialized = false;
		fast = true;
		distinctFmtIds.clear();
	}
	
		
	/**
	 * Gets the result format after iterating the formats
	 * 
	 * @return
	 */
	public FormatId getResultFormat() {
		if (fast) {
			// In fast mode the result is calculated once and then reused.
			if (cachedFormatId == null) {
				cachedFormatId = calculateFormatId();
			}
			return cachedFormatId;
		} 
		
		return calculateFormatId();
	}

	/**
	 * Gets a list of all the collected format
	 * 
	 * @return
	 */
    protected List<FormatId> getInputFormatIdList() {
    	if (fast) {
    		// we're in fast mode, we only gather one format in the input format. We will convert to list
    		// only the first
    		List<FormatId> list = new ArrayList<FormatId>();
    		// When nothing has been iterated, the list is empty.
    		if (initialized) {
    			list.add(FormatId.getInstance(lastId));
    		}
    		return list;
    	} else {
    		return new ArrayList<FormatId>(distinctFmtIds);
    	}
    }

    /**
     * Calculates the format according to specific format calculation. Specialized classes will
     * implement this according to the format formula 
     * 
     * @return - the resulting format as calculated in freeformat
     */
    protected abstract FormatId calculateFormatId();

}
