/*
 * Checked exception that builds its message once, at construction, from a MetadataError ID,
 * optional format arguments and an optional cause. Each nested subclass fixes one ID, so callers
 * choose the exception type and pass only what that message needs. The finished text is stored in
 * a field and returned by both message getters. Exception's own detail message is never set.
 */
package com.ibm.cubeservices.metadata.api;

public class MetadataException extends Exception {
	MetadataMessage mMetadataMessage = null;

	/**
	 * Holds the text returned by getMessage and getLocalizedMessage. The field is needed because
	 * no constructor passes a message to super.
	 */
	String mMessage;

	/**
	 * The constructors are package-private, so code outside this package raises these errors only
	 * through the public nested subclasses below.
	 */
	MetadataException(int msgid) {
		this(msgid, null, null);
	}

	MetadataException(int msgid, Object[] objs) {
		this(msgid, objs, null);
	}

	MetadataException(int msgid, Throwable reason) {
		this(msgid, null, reason);
	}

	/**
	 * The message is the looked-up text, followed by ": " and the cause's message when a cause is
	 * given. For example, looked-up text "Merge failed" and a cause reading "disk full" give
	 * "Merge failed: disk full".
	 */
	MetadataException(int msgid, Object[] args, Throwable reason) {
		StringBuffer msgBuffer = new StringBuffer(MetadataError.getErrorMessage(
				msgid, args));
		// String concatenation turns a null cause message into the word "null", giving text ending
		// in ": null".
		if (reason != null)
			msgBuffer.append(": " + reason.getMessage());
		mMessage = msgBuffer.toString();
		// The implicit super() leaves the cause unset, so initCause can attach it here; Throwable
		// allows that only once.
		if (reason != null)
			initCause(reason);
	}

	/**
	 * Leaves mMessage null, so getMessage returns null for an instance made this way. Only code
	 * inside this class body can call it.
	 */
	private MetadataException() {
	}

	private void setMessage(String msg) {
		mMessage = msg;
	}

	/**
	 * Both getters return the stored text. Throwable.toString goes through getLocalizedMessage, so
	 * it prints the same text.
	 */
	public String getMessage() {
		return getLocalizedMessage();
	}

	public String getLocalizedMessage() {
		return mMessage;
	}

	// Exception classes for API errors
	
	public static class DBConnectionNotExist extends MetadataException {
		/**
		 * Each subclass hard-wires its ID. Subclasses with no-argument constructors, like this
		 * one, look up their message with null args.
		 */
		public DBConnectionNotExist() {
			super(MetadataError.MD_ERROR_API_DB_CONNECTION_NOT_EXIST);
		}
	}
	
	public static class EmptyFileName extends MetadataException {
		public EmptyFileName() {
			super(MetadataError.MD_ERROR_API_FILE_NAME_EMPTY);
		}
	}
	
    public static class InvalidInputFileType extends MetadataException {
        public InvalidInputFileType(Object[] args) {
            super(MetadataError.MD_ERROR_API_INVALID_INPUT_FILE_TYPE, args);
        }
    }

	public static class EmptyNameString extends MetadataException {
		public EmptyNameString() {
			super(MetadataError.MD_ERROR_API_EMPTY_NAME);
		}
	}

	public static class MergeOperationFailed extends MetadataException {
		/**
		 * Carries the failure that caused the merge as the chained cause, and its message as a
		 * suffix.
		 */
		public MergeOperationFailed(Throwable reason) {
			super(MetadataError.MD_ERROR_API_MERGE_FAILED, reason);
		}
	}

	public static class InvalidAttributeJoin extends MetadataException {
		public InvalidAttributeJoin(Object[] args) {
			super(MetadataError.MD_ERROR_API_INVALID_ATTRIBUTEJOIN, args);
		}
	}
	
	public static class ObjectIsReferenced extends MetadataException {
		public ObjectIsReferenced(Object[] args) {
			super(MetadataError.MD_ERROR_API_OBJECT_REFERENCED, args);
		}
	}
	
    public static class ObjectNameCollision extends MetadataException {
        public ObjectNameCollision(Object[] args) {
            super(MetadataError.MD_ERROR_API_NAME_COLLISION, args);
        }
    }
	
	
    public static class ObjectNotFound extends MetadataException {
        public ObjectNotFound(Object[] args) {
            super(MetadataError.MD_ERROR_API_OBJECT_NOT_FOUND, args);
        }
    }
	
	public static class ParentObjectNotFound extends MetadataException {
		public ParentObjectNotFound(Object[] args) {
			super(MetadataError.MD_ERROR_API_PARENT_OBJECT_NOT_FOUND, args);
		}
	}
	
	public static class NullObject extends MetadataException {
		public NullObject(Object[] args) {
			super(MetadataError.MD_ERROR_API_NULL_OBJECT, args);
		}
	}

	public static class UnknownDataType extends MetadataException {
		public UnknownDataType(Object[] args) {
			super(MetadataError.MD_ERROR_API_UNKNOWN_DATA_TYPE, args);
		}
	}

	public static class UnsupportedOptionValue extends MetadataException {
		public UnsupportedOptionValue() {
			super(MetadataError.MD_ERROR_API_UNSUPPORTED_OPTION);
		}
	}

	public static class IncompatibleCubeSlice extends MetadataException {
		public IncompatibleCubeSlice() {
			super(MetadataError.MD_ERROR_API_INCOMPATIBLE_CUBESLICE);
		}
	}

	// Exception classes for Repository errors
	public static class DisabledRepository extends MetadataException {
		public DisabledRepository() {
			super(MetadataError.MD_ERROR_RP_DISABLED_REPOSITORY);
		}

	}
	
	// Exception classes for XML parse errors
	public static class ClosingTagNotFound extends MetadataException {
		public ClosingTagNotFound(Object[] args) {
			super(MetadataError.MD_ERROR_XML_CLOSING_TAG_NOT_FOUND, args);
		}
	}

	public static class SyntaxError extends MetadataException {
		public SyntaxError(Object[] args) {
			super(MetadataError.MD_ERROR_XML_SYNTAX_ERROR, args);
		}
	}
	
	public static class UnexpectedError extends MetadataException {
		/**
		 * Wraps any Throwable under the generic 2112 ID, keeping it as the cause for stack traces.
		 */
		public UnexpectedError(Throwable reason) {
			super(MetadataError.MD_ERROR_API_UNEXPECTED_ERROR, reason);
		}
	}

	public static class UnsupportedXMLVersion extends MetadataException {
		public UnsupportedXMLVersion(Object[] args) {
			super(MetadataError.MD_ERROR_XML_UNSUPPORTED_VERSION, args);
		}
	}
	
	public static class EmptyInputXMLString extends MetadataException {
		public EmptyInputXMLString() {
			super(MetadataError.MD_ERROR_XML_EMPTY_INPUT_XML_STRING);
		}
	}

	public static class XMLConstructNotFound extends MetadataException {
		public XMLConstructNotFound(Object[] args) {
			super(MetadataError.MD_ERROR_XML_CONSTRUCT_NOT_FOUND, args);
		}
	}

	public static class ColumnNotExist extends MetadataException {
		public ColumnNotExist(Object[] args) {
			super(MetadataError.MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST, args);
		}
	}
	
	public static class InvalidExpression extends MetadataException {
		public InvalidExpression(Object[] args) {
			super(MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION, args);
		}
	}

	public static class CubeNotUnique extends MetadataException {
		/**
		 * @param args	args for message
		 */
		public CubeNotUnique(Object[] args) {
			// Uses API ID 2114, not the 5000 validation band that the other uniqueness messages
			// use.
			super(MetadataError.MD_ERROR_API_CUBE_NOT_UNIQUE, args);
		}
	}

	// ValidationError
	public static class ValidationError extends MetadataException {
		public ValidationError(Object[] args){
			super(MetadataError.MD_ERROR_VALIDATION_GENERAL, args);
		}
	}
	
	public static class CalcMemberParseError extends MetadataException {
		/**
		 * The only subclass taking both args and a cause, so the formatted text gets the cause's
		 * message appended and the parse failure is chained.
		 */
		public CalcMemberParseError(Object[] args, Throwable reason){
			super(MetadataError.MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR, args, reason);
		}
	}
	
	public static class DependentObjectNotFound extends MetadataException {
		public DependentObjectNotFound(Object[] args){
			super(MetadataError.MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND, args);
		}
	}
    
    /**
     * Negative solveorder value
     */
    public static class NegativeSolveOrderValue extends MetadataException {
        public NegativeSolveOrderValue(Object[] args) {
            super(MetadataError.MD_ERROR_API_NEGATIVE_SOLVEORDER_VALUE, args);
        }
    }
    /**
     * invalid solveorder value
     */
    public static class InvalidSolveOrderValue extends MetadataException {
        public InvalidSolveOrderValue(Object[] args) {
            super(MetadataError.MD_ERROR_API_INVALID_SOLVEORDER_VALUE, args);
        }
    }
    
    /**
     * data type not supported
     */
    public static class UnsupportedDataType extends MetadataException {
        /**
         * Uses validation ID 5009, which is distinct from UnknownDataType's API ID 2108.
         */
        public UnsupportedDataType(Object[] args) {
            super(MetadataError.MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE, args);
        }
    }
 
}
