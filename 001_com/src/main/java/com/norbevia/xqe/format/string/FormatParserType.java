/*
 * Identifies format parser kinds; parsers tag their format cache keys with one.
 */
package com.norbevia.xqe.format.string;

public enum FormatParserType { V5, QFWRESULT, MSAS, XMLA_MSAS, SBWODP, SNWODP, ESSBASE, TM1, TMR, NEO, NEO_ICU }
