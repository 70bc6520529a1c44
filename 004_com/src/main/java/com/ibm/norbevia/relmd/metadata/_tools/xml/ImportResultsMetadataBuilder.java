/*
 * Joins import result handling and metadata loading in one type and adds no members of its own.
 */
package com.ibm.norbevia.relmd.metadata._tools.xml;

import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

public interface ImportResultsMetadataBuilder extends ImportMetadataResultHandler, MetadataLoader {}
