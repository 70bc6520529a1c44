/*
 * Combines SQL conditions into a disjunction and leaves a single condition unwrapped. The first
 * non-empty fragment goes into a concatenation without rules. The second replaces that
 * concatenation with one using OR_RULES and adds the old concatenation and the new fragment, each
 * in parentheses; every later fragment is wrapped the same way. With a, b and c, value renders the
 * leading fragment, (a) OR (b) OR (c), then the trailing fragment.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlFragmentConcatenation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;

import java.util.Collection;

public class SqlFragmentOrCondition implements SqlFragmentConcatenation {

	private static final SqlFragmentConcatenationRules OR_RULES = new SqlFragmentConcatenationRules() {
		@Override
		public SqlFragment delimiter() {
			return VendorAccessSqlToolkit.SQLFRAGMENT_OR_OPERATOR;
		}
		@Override
		public SqlFragment leading() {
			return VendorAccessSqlToolkit.SQLFRAGMENT_LEFTPARENTHESIS;
		}
		@Override
		public SqlFragment trailing() {
			return VendorAccessSqlToolkit.SQLFRAGMENT_RIGHTPARENTHESIS;
		}
	};
    
    /**
     * Replaced once, on the second fragment, so fragmentCollection and
     * sqlFragmentConcatenationRules reflect whichever concatenation is current after the latest
     * call.
     */
    private SqlFragmentConcatenationBase  m_concatenation =
    	new SqlFragmentConcatenationBase();

    @Override
	public void handle (SqlFragment fragment ) {
        // The fragment must be non-null; fragments whose value is null or empty are skipped and do
        // not count toward the size switch.
        String value = fragment.value();
        if ((null != value) && (0 < value.length())) {
        	Collection<SqlFragment> fragmentCollection = m_concatenation.fragmentCollection();
        	int size = fragmentCollection.size();
        	switch (size) {
        	case 0: {
        		m_concatenation.handle(fragment);
        		break;
        	}
        	case 1: {
        		// The old concatenation holds exactly the first fragment; wrapping it defers
        		// reading that fragment's value until value is rendered.
        		SqlFragmentParenthesisEnclosure enclosedCurrent =
        			new SqlFragmentParenthesisEnclosure(m_concatenation);
        		m_concatenation = new SqlFragmentConcatenationBase(OR_RULES);
        		m_concatenation.handle(enclosedCurrent);
        		SqlFragmentParenthesisEnclosure enclosedFragment =
        			new SqlFragmentParenthesisEnclosure(fragment);
        		m_concatenation.handle(enclosedFragment);
        		break;
        	}
        	default: {
        		SqlFragmentParenthesisEnclosure enclosed =
        			new SqlFragmentParenthesisEnclosure(fragment);
        		m_concatenation.handle(enclosed);
        		break;
        	}
        	}
        }
	}

	@Override
	public String value() {
		String value = m_concatenation.value();
		return value;
	}

	@Override
	public Collection<SqlFragment> fragmentCollection() {
		Collection<SqlFragment> fragmentCollection = m_concatenation.fragmentCollection();
		return fragmentCollection;
	}
	
	@Override
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRules() {
		SqlFragmentConcatenationRules sqlFragmentConcatenationRules = m_concatenation.sqlFragmentConcatenationRules();
		return sqlFragmentConcatenationRules;
	}

	
	}
