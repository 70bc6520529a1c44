package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Instances of this class are used to query the descendants of members at a specified depth.
 *
 * Only a member can be used as the search context.
 */

public class TM1DepthMemberQuery extends TM1MemberMDXQuery {

	// data fields

	private final int mDepth;

	/**
	 * Constructor.
	 * @param session is a reference to a TM1MetadataSession object.
	 * @param depth is the depth below the member at which descendants are returned.
	 */
	public TM1DepthMemberQuery(TM1MetadataSession session, int depth)
	{
		super(session);
		mDepth = depth;
	}

	/**
	 * Set the context for the search.
	 * @param searchContext is a reference to a TM1Metadata object.
	 */
	@Override
	public void setSearchContext(TM1Metadata searchContext) {
		// Only members are accepted; generateMDX relies on this and treats any other type as an
		// internal error.
		switch(searchContext.getType()) {
		case MEMBER:
			mSearchContext = searchContext;
			break;
		default:
			throw new IllegalArgumentException("Unsupported context type:"+searchContext.getType().toString());
		}
	}

	/**
	 * Create a MDX query to get the descendants at a given depth of a member.
	 * @return the MDX query string.
	 */
	@Override
	protected String generateMDX() {
		switch(mSearchContext.getType()) {
		case MEMBER: {
				TM1Member member = (TM1Member)mSearchContext;
				TM1Hierarchy hierarchy = member.getLevel().getHierarchy();
				TM1Dimension dimension = hierarchy.getDimension();
				TM1Cube cube = dimension.getCube();
				StringBuilder mdxBuffer = new StringBuilder();
				mdxBuffer.append("SELECT { DESCENDANTS("); // $NON-NLS-1$
				mdxBuffer.append(member.getProviderUniqueName());
				mdxBuffer.append(", "); //$NON-NLS-1$
				// The depth is relative to the member, so 0 yields the member itself and 2 yields
				// its grandchildren.
				mdxBuffer.append(mDepth);
				// The SELF flag limits the result to that one depth, not every level above it.
				mdxBuffer.append(", SELF) }"); //$NON-NLS-1$
				mdxBuffer.append(" PROPERTIES MEMBER_NAME, MEMBER_ORDINAL, CHILDREN_CARDINALITY, PARENT_UNIQUE_NAME, LEVEL_NUMBER");//$NON-NLS-1$
				String qualifiedAliasName = getQualifiedAliasName(dimension);
				// The dimension's qualified alias name, when present, is requested as an extra
				// member property.
				if(qualifiedAliasName != null) {
					mdxBuffer.append(", ").append(qualifiedAliasName);//$NON-NLS-1$
				}
				// The empty second axis means only member metadata is returned, with no cell
				// values.
				mdxBuffer.append(" ON AXIS(0), {} ON AXIS(1) FROM ["); //$NON-NLS-1$
				// The cube name goes inside brackets unescaped, so a name containing ']' would
				// produce a malformed query.
				mdxBuffer.append(cube.getName());
				mdxBuffer.append(']');	
				return mdxBuffer.toString();
			}
		default:
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
		}
	}



}

// EOF
