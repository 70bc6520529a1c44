/*
 * Joins a list of SQL fragments into one string, using rules that supply an optional delimiter
 * between items, a leading fragment before the first and a trailing fragment after the last.
 * handle only records fragments and value renders them, so every value call reads each fragment's
 * value afresh, in insertion order. The no-argument constructor uses rules that return null for
 * all three, which gives plain concatenation.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlFragmentConcatenation;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;

import java.util.ArrayList;
import java.util.Collection;

public class SqlFragmentConcatenationBase implements
		SqlFragmentConcatenation {
	
	public SqlFragmentConcatenationBase() {
		this(new SqlFragmentConcatenationRules() {
			@Override
			public SqlFragment delimiter() { return null; }
			@Override
			public SqlFragment leading() { return null; }
			@Override
			public SqlFragment trailing() { return null; }
		});
	}
	public SqlFragmentConcatenationBase (SqlFragmentConcatenationRules concatenationRules) {
		m_concatenationRules = concatenationRules;
		m_sqlFragmentCollection = new ArrayList <SqlFragment>();
	}
	
	private final SqlFragmentConcatenationRules m_concatenationRules;
	
	/**
	 * Holds only fragments whose value was non-empty when handled; fragmentCollection returns this
	 * same live list.
	 */
	private Collection <SqlFragment> m_sqlFragmentCollection;

	public String value() {
		String fragmentsValue="";
		StringBuilder stringBuilder = new StringBuilder(fragmentsValue);
		SqlFragment m_delimiter = null;
		SqlFragment m_leading = null;
		SqlFragment m_trailing = null;
		if (null != m_concatenationRules) {
			m_delimiter = m_concatenationRules.delimiter();
			m_leading = m_concatenationRules.leading();
			m_trailing = m_concatenationRules.trailing();
		}
		// With fragments a and b, delimiter ",", leading "(" and trailing ")", the result is
		// "(a,b)": the leading text goes in while the builder is still empty, and the delimiter
		// goes before each later item.
		for (SqlFragment fragment : m_sqlFragmentCollection) {
			String value = fragment.value();
			if (0 == stringBuilder.length()) {
				if (null != m_leading) {
					String leadingValue = m_leading.value();
					stringBuilder.append(leadingValue);
				}
			} else {
				if (null != m_delimiter) {
					String delimiterValue = m_delimiter.value();
					stringBuilder.append(delimiterValue);
				}
			}
			stringBuilder.append(value);
		}
		// The trailing text is skipped when nothing was appended, so an empty list renders as an
		// empty string.
		if ((null != m_trailing) && (0 < stringBuilder.length())) {
			String trailingValue = m_trailing.value();
			stringBuilder.append(trailingValue);
		}
		fragmentsValue = stringBuilder.toString();
		return fragmentsValue;
	}

	public void handle(SqlFragment obj) {
		if (null != obj) {
			String value = obj.value();
			if ((null != value) && (0 < value.length())) {
				m_sqlFragmentCollection.add(obj);
			}
		}
	}
	
	
	@Override
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRules() {
		return m_concatenationRules;
	}
	
	public Collection<SqlFragment> fragmentCollection() {
		return m_sqlFragmentCollection;
	}
}
