/*
 * Adds no members to RoutineArgumentsImportRules and, like the function-argument variant, only
 * gives it a separate type.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

public interface ProcedureRoutineArgumentsImportRules extends RoutineArgumentsImportRules
{
}
