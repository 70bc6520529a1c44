package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

/**
 * {@code TM1RESTMetadataType} contains the list of metadata record types returned
 * by the metadata provider
 */
public enum TM1RESTMetadataType {
	/**
	 * The record kinds the metadata provider can return.
	 */
	ATTRIBUTE, CUBE, DIMENSION, HIERARCHY, LEVEL, MEMBER, NAMEDSET
};
