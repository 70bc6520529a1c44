package udf;

import java.io.Serializable;

/**
 * Aggregate function that multiplies the values it is given
 */
public class Multiply {
	
	/**
	 * Creates a new state for the aggregation
	 * @return A new state object
	 */
	public static State initialize() {
        return new State();
    }

	/**
	 * Implementing a class level method to control the state of the object.
	 * 
	 * @param aggrState - Name for the current state of the object (class)
	 * @param value - Value we are returning from the table
	 */
    public static void iterate(State aggrState, Number value) {
        // A null value is ignored by State and is not counted.
        aggrState.iterate(value);
    }

    /**
     * "GetResult" method to return the product of the values
     * 
     * @param aggrState - Current state of the object (class)
     * @return - A double for the value in the object (class)
     */
    public static Double getResult(State aggrState) {
        return aggrState.terminate();
    }

    /**
     * "Terminate" method to return the object (class)
     * 
     * @param aggrState - Current state of the object (class)
     * @return - A double for the value in the object (class)
     */
    public static Double terminate(State aggrState) {
        // Returns null when only nulls or no values were seen, not the starting product of 1.
        return aggrState.terminate();
    }

	/**
	 * Keeps the current state of the aggregation
     */
    private static final class State implements Serializable {
        
    	/**
    	 * Serial version identifier to ensure loaded classes are compatible
    	 */
    	private static final long serialVersionUID = 1624134928286868643L;
        
    	/**
    	 * Double value in the state of the class
    	 */
    	private double accumulator = 1;
        
    	/**
    	 * Number of non-null values multiplied so far
    	 */
    	private int count;

        /**
         * Constructor for the state object
         */
        public State() {}

        /**
         * Multiplies a non-null value into the accumulator and counts it
         */
        public void iterate(Number value) {
            if (value == null) return;
            count++;
            accumulator *= value.doubleValue();
        }

        /**
         * Returns the total product, or null if no values were given
         */
        public Double terminate() {
            // The accumulator starts at 1, so count tells an empty input apart from a real product
            // of 1; for inputs 2, null and 3 the count is 2 and the result 6.0.
            if (count == 0) return null;
            return accumulator;
        }
    }
}
