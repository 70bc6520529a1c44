/*
 * Adds only a type parameter to ImportRule, so that ImportFunction<T,Y>.importRules() returns
 * rules typed by the element T.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;

public interface ImportRules<T> extends ImportRule {

}
