package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;

/**
 * List of supported TM1 metadata objects
 */
public enum TM1MetadataType
{
	ATTRIBUTE,
	CUBE,
	DIMENSION,
	HIERARCHY,
	LEVEL,
	MEMBER;
}
