package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionParameter;

/**
 * MDX parameter for DefaultConnection, note that the MDX syntax is not checked/validated, 
 * so we should only store original MDX in this class.
 */
public class MDXParameter extends AbstractConnectionParameter<Integer> {

	String mdx;
	
	public MDXParameter(String theMdx) {
		// The hash is only the base value; different MDX strings can share a hash, so matches also
		// compares the full text.
		super("MDX", theMdx.hashCode(), true, true);
		mdx = theMdx;
	}

	@Override
	public boolean matches(IConnectionParameter<?> other) {
		// The class is checked before the cast below, so a parameter of another type returns false
		// instead of throwing.
		boolean matches = getClass() == other.getClass();
		matches = matches && super.matches(other);
		matches = matches && mdx.equals(((MDXParameter)other).mdx);
		return matches;
	}
}
