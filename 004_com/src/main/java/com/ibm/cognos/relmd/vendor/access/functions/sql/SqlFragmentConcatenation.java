/*
 * Is both a Handler of SqlFragment values and a SqlFragment itself, holding a collection of
 * fragments and the delimiter, leading and trailing rules that govern joining them.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.util.Collection;

public interface SqlFragmentConcatenation extends Handler<SqlFragment>, SqlFragment
{
	public Collection<SqlFragment> fragmentCollection();
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRules();
}
