package com.norbevia.xqe.metadata;

/**
 * Interface representing a relationship between two IMetadata objects (normally a source Table/QuerySubject and a target Table/QuerySubject)
 * 
 */

public interface IRelationship extends IMetadata {

	/*
	 * Represents a minimum cardinality of zero or null. No left or right node is guaranteed to exist at this end of
	 * the relationship.
	 */
	static public final String ZERO = "zero";

	/*
	 * Represents a minimum cardinality of one or no zero. One left node must exist for each right node at this end of
	 * the relationship.
	 */
	static public final String ONE = "one";

	/*
	 * Represents a maximum cardinality of many. Multiple left nodes exist for each right node at this end of the
	 * relationship.
	 */
	static public final String MANY = "many";

	/*
	 * Returns the left reference object.
	 * 
	 * @return the left reference object
	 */
	IMetadata getLeftRefObject();

	/*
	 * Returns the right reference object.
	 * 
	 * @return the right reference object
	 */
	IMetadata getRightRefObject();

	/*
	 * Returns ID of a left reference object
	 * 
	 * @return ID of a left reference object
	 */
	String getLeftRefObjectId();

	/*
	 * Returns ID of a right reference object
	 * 
	 * @return ID of a right reference object
	 */
	String getRightRefObjectId();

	/**
	 * Returns the expression of the object. Can be an empty if there is no expression
	 * 
	 * @return Returns the expression of the object. Can return null if there is no expression
	 * 
	 */
	String getExpression();

	/**
	 * Returns the left cardinality of the object
	 * 
	 * @return Returns the left cardinality of the object.
	 * 
	 */
	Enum<Cardinality> getLeftCardinality();

	/**
	 * Return the right cardinality of the object
	 * 
	 * @return Returns the right cardinality of the object
	 * 
	 */
	Enum<Cardinality> getRightCardinality();

	/**
	 * Returns true if the specified cardinality value contains the String "many"
	 * 
	 * @param cardinality
	 *            - cardinality value
	 * 
	 * @return True if the specified cardinality value contains the String "many"
	 */
	boolean isMany(Enum<Cardinality> cardinality);

	/**
	 * Returns true if the specified cardinality value contains the String "one"
	 * 
	 * @param cardinality
	 *            the cardinality value
	 * 
	 * @return true if the specified cardinality value contains the String "one"
	 */
	boolean isOne(Enum<Cardinality> cardinality);

	/**
	 * Returns true if this is a dummy relationship.
	 * 
	 * @return true if this is a dummy relationship
	 */
	public boolean isDummy();

	/**
	 * Filter types a join can carry. FILTER_TYPE_NONE also stands for any text that maps to no
	 * other type.
	 */
	enum JoinFilterType {
		FILTER_TYPE_NONE, FILTER_TYPE_IN, FILTER_TYPE_BETWEEN, FILTER_TYPE_TABLE, FILTER_TYPE_FLEXIBLE;

		/**
		 * Matching ignores case, so "between" and "Between" both give FILTER_TYPE_BETWEEN. Any
		 * other text, including an empty string, gives FILTER_TYPE_NONE. A null inValue throws
		 * NullPointerException from toUpperCase.
		 */
		public static JoinFilterType toJoinFilterType(String inValue) {
			String inUppercase = inValue.toUpperCase();

			if ("IN".equals(inUppercase)) {
				return FILTER_TYPE_IN;
			} else if ("BETWEEN".equals(inUppercase)) {
				return FILTER_TYPE_BETWEEN;
			} else if ("TABLE".equals(inUppercase)) {
				return FILTER_TYPE_TABLE;
			} else if ("FLEXIBLE".equals(inUppercase)) {
				return FILTER_TYPE_FLEXIBLE;
			}

			return FILTER_TYPE_NONE;
		}
	}

	public JoinFilterType getJoinFilterType();
	
	public String getFJOAdvancedProperty();

	/**
	 * Cardinality enum
	 * 
	 */
	static public enum Cardinality {

		/** Cardinality 0:1 */
		ZERO_ONE,

		/** Cardinality 0:N */
		ZERO_MANY,

		/** Cardinality 1:1 */
		ONE_ONE,

		/** Cardinality 1:N */
		ONE_MANY;

		/**
		 * Converts a cardinality string value from the metadata to an enum
		 * 
		 * @param cardinality
		 *            a cardinality string value from the metadata
		 * 
		 * @return the converted cardinality enum
		 */
		public static Cardinality toCardinality(String cardinality) {

			// A missing cardinality is read as "1:n", so null gives ONE_MANY.
			String lowercaseCard;
			if (cardinality != null) {
				lowercaseCard = cardinality.toLowerCase();
			} else {
				lowercaseCard = "1:n";
			}

			// Matching ignores case, so "0:N" gives ZERO_MANY.
			if ("0:1".equals(lowercaseCard)) {
				return ZERO_ONE;

			} else if ("0:n".equals(lowercaseCard)) {
				return ZERO_MANY;

			} else if ("1:1".equals(lowercaseCard)) {
				return ONE_ONE;
			}

			// Any text that matches none of the cases above, such as "1:N" or "2:5", gives
			// ONE_MANY.
			return ONE_MANY;

		}

		/**
		 * Retrieves the minimum cardinality that the specified cardinality value contains
		 * 
		 * @param cardinality
		 *            the cardinality
		 * 
		 * @return the minimum cardinality that the specified cardinality value contains
		 */
		public static String getMinCard(Enum<Cardinality> cardinality) {
			// Only the two ZERO_* values have a minimum of zero; ONE_ONE and ONE_MANY give ONE. A
			// null cardinality throws NullPointerException.
			if (cardinality.equals(ZERO_ONE) || cardinality.equals(ZERO_MANY)) {
				return IRelationship.ZERO;
			}
			return IRelationship.ONE;
		}

		/**
		 * Retrieves the maximum cardinality that the specified cardinality value contains
		 * 
		 * @param cardinality
		 *            the cardinality
		 * 
		 * @return the maximum cardinality that the specified cardinality value contains
		 */
		public static String getMaxCard(Enum<Cardinality> cardinality) {
			// Only the two *_ONE values have a maximum of one; ZERO_MANY and ONE_MANY give MANY. A
			// null cardinality throws NullPointerException.
			if (cardinality.equals(ZERO_ONE) || cardinality.equals(ONE_ONE)) {
				return IRelationship.ONE;
			}
			return IRelationship.MANY;
		}
	}

}
