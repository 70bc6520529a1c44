/*
 * A bound value unique-name node that keeps its metadata in its own property map under the
 * "metadata" key and can extract the last bracketed identifier from its logical name.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

public class V5BoundValueUniqueName extends V5BoundMemberUniqueName {
	
	/** The name of this node type. */
	public static final String NODE_TYPE_NAME = "V5BoundValueUniqueName";


	// property that holds the metadata for the node
	public static final String PROP_OBJECT_METADATA = "metadata";
	
	
	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	public String getLogicalPart(){
		try {
			String logicalPart = getLogical();
			// When the logical name contains "]]", the escaped-bracket parser is used so that a
			// doubled bracket is not taken as the end of an identifier; otherwise the plain parser
			// takes the last identifier.
			return logicalPart.contains("]]")?UniqueNameParser.parseLastIdentifierWithEscapedRightSquareBracket(logicalPart):UniqueNameParser.parseLastIdentifier(logicalPart);
		} catch (UniqueNameParserException e) {
			// Parse failures surface as an unchecked XQERuntimeException, so callers need no
			// checked handling.
			throw new XQERuntimeException(e);
		}
	}
	
	@Override
	public IMetadata getMetadata() {
		return (IMetadata)getPropertyValue(PROP_OBJECT_METADATA);
	}
	
	@Override
	public void setMetadata (IMetadata metadata) {
		setPropertyValue(PROP_OBJECT_METADATA, metadata);
	}

}
