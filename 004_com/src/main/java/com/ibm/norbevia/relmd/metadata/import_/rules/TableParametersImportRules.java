/*
 * Besides an ImportRules typed on TableParameter, it declares seven int indexes on top of the
 * query-object-child and database-object contracts: data type, precision, scale, category,
 * mandatory flag, filter column and filter type.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;

public interface TableParametersImportRules extends ImportRule, QueryObjectChildIndexes, DatabaseObjectIndexes
{
    ImportRules<TableParameter> tableParametersImportRules();
    
    int datatypeIndex();
    
    int precisionIndex();
    
    int scaleIndex();

    int categoryIndex();

    int isMandatoryIndex();
    
    int filterColumnIndex();
    
    int filterTypeIndex();
}
