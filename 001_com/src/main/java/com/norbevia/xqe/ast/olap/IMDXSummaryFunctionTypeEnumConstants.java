/*
 * Holds the name string used for an undefined summary type.
 */
package com.norbevia.xqe.ast.olap;

interface IMDXSummaryFunctionTypeEnumConstants
{
    public static final String UNDEFINED_SUMMARY_TYPE_NAME = "undefined_aggregate_type";
}
