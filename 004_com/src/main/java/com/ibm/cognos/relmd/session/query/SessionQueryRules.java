/*
 * Gathers the rules that shape session metadata queries: catalog support level, case sensitivity,
 * code page, and two optional rule sets.
 */
package com.ibm.cognos.relmd.session.query;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;

public interface SessionQueryRules
{
    public Database.ECatalogSupport catalogSupport();
    public CaseSensitivityRules caseSensitivityRules();
    public CodePageRules codePageRules();
    /**
     * Call hasCatalogGranularityRules and hasDefaultSchemaQueryRules before reading their rule
     * objects; both return a Boolean object, not a primitive.
     */
    public Boolean hasCatalogGranularityRules();
    public CatalogGranularityRules catalogGranularityRules();
    public Boolean hasDefaultSchemaQueryRules();
    public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules();
}
