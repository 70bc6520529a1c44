package com.ibm.cognos.relmd.vendor.access.rules.sql;

import com.ibm.cognos.relmd.xmlapi.TextValueElement;

/**
 * A piece of text that other fragments are built from.
 */
public interface SqlFragment extends TextValueElement
{
	// Perform minimal processing and should be usable in multiple execution languages.
	// No requirements on delimiter and quoting if there are multiple contexts.
}
