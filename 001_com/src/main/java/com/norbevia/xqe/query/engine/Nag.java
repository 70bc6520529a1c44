/*
 * Pairs a warning category with optional message text; the type-only constructor leaves the
 * message null, which getMessage returns unless a subclass overrides it.
 */
package com.norbevia.xqe.query.engine;

/**
 * Warning messages about feature incompatibilities.
 */
public class Nag {

	public static enum NagType {
		SIMPLE,
		SUBQUERY,
		MIGRATE,
		EXCEPTION_NORBEVIA_SQL,
		REUSE,
		MASTER_DETAIL_OPTIMIZATION
	}

	private NagType mType;
	private String mMessage;

	public Nag(NagType type, String message) {
		mType = type;
		mMessage = message;
	}
	
	public Nag(NagType type) {
		mType = type;
	}
	
	public NagType getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}
}
