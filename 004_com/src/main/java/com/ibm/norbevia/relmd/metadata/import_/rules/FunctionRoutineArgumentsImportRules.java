/*
 * Adds no members to RoutineArgumentsImportRules and only gives that contract a separate type
 * name.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

public interface FunctionRoutineArgumentsImportRules extends RoutineArgumentsImportRules
{
}
