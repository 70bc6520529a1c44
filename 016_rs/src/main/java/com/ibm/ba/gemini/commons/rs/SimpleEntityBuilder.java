/*
 * Wraps a plain object, which build returns unchanged.
 */
package com.ibm.ba.gemini.commons.rs;

class SimpleEntityBuilder implements EntityBuilder {

	private final Object entity;
	
	SimpleEntityBuilder(Object entity) {
		this.entity = entity;
	}
	
	@Override
	public Object build() {
		return entity;
	}

	/**
	 * Reports the current time, so every response appears freshly modified.
	 */
	@Override
	public long getLastModified() {
		return System.currentTimeMillis();
	}

}
