package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;

/**
 * Wraps one SQL fragment in parentheses when it renders non-empty; a null fragment, or a null or
 * empty value, renders as an empty string, so it never yields "()".
 */
public class SqlFragmentParenthesisEnclosure implements SqlFragment {
	
	private final SqlFragment m_sqlFragment;

	public SqlFragmentParenthesisEnclosure (SqlFragment sqlFragment) {
		m_sqlFragment = sqlFragment;
	}
	
	@Override
	public String value() {
		String value = "";
		if (null != m_sqlFragment) {
			value = m_sqlFragment.value();
			if ((null != value) && (0 < value.length())) {
				value = "(";
				value += m_sqlFragment.value();
				value += ")";
			} else {
				value = "";
			}
		}
		return value;
	}
}
