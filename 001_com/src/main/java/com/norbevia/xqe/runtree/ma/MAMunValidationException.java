/*
 * Unchecked exception that carries a Status code, each with a fixed lowercase text, plus a
 * separate cause message. The RuntimeException message is left unset, so callers read getStatus
 * and getCauseMessage instead.
 */
package com.norbevia.xqe.runtree.ma;

public class MAMunValidationException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public enum Status {
		Unknown("unknown"),
		InvalidDimension("invalid_dimension"),
		InvalidHierarchy("invalid_hierarchy"),
		MemberNotFound("not_found");
		  
		  private final String mStatus;
		  
		  private Status(String status) {
		    this.mStatus = status;
		  }
		  
		public String getText(){
			return this.mStatus;
		}
		
	};
	
	private final Status mStatus;
	private final String mCause;
	
	public MAMunValidationException(Status status, String cause){
		mStatus = status;
		mCause = cause;
	}

	public Status getStatus() {
		return mStatus;
	}
	
	public String getCauseMessage(){
		return mCause;
	}
	
}
