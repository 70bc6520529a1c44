/*
 * Joins SQL fragments with the toolkit's AND operator fragment and adds no leading or trailing
 * text. Every call is delegated to a SqlFragmentConcatenationBase built with fixed AND rules.
 * Fragments that are null or render empty are dropped there, so a single condition comes back
 * alone and no conditions give an empty string.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlFragmentConcatenation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;

import java.util.Collection;

public class SqlFragmentAndCondition implements SqlFragmentConcatenation {
	
	/**
	 * Shared by all instances; it holds no state and returns the same constant fragments on every
	 * call.
	 */
	private static final SqlFragmentConcatenationRules AND_RULES = new SqlFragmentConcatenationRules() {
		@Override
		public SqlFragment delimiter() {
			return VendorAccessSqlToolkit.SQLFRAGMENT_AND_OPERATOR;
		}
		@Override
		public SqlFragment leading() {
			return null;
		}
		@Override
		public SqlFragment trailing() {
			return null;
		}
	};

    private final SqlFragmentConcatenationBase m_concatenation =
    	new SqlFragmentConcatenationBase(AND_RULES);

	public SqlFragmentConcatenationRules sqlFragmentConcatenationRules() {
		SqlFragmentConcatenationRules sqlFragmentConcatenationRules = m_concatenation.sqlFragmentConcatenationRules();
		return sqlFragmentConcatenationRules;
	}

	@Override
	public void handle (SqlFragment obj) {
		m_concatenation.handle(obj);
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
}
