/*
 * Exposes a physical subroutine's argument and result lists. Each list is fetched once by a
 * membership query on this object's handle, kept in a field, and returned read-only to later
 * calls, with its elements cast from IMetadata to the matching physical interface.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalProcArgument;
import com.norbevia.xqe.metadata.IPhysicalProcResult;
import com.norbevia.xqe.metadata.IPhysicalSubroutine;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Collections;
import java.util.List;

/** 
 * 
 * Helper class for building a model.
 *
 */
class MFWPhysicalSubroutine extends MFWPhysicalMetadata 
	implements IPhysicalSubroutine {

    /**
     * Constructor
     */
    MFWPhysicalSubroutine(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandleName) {
		super(mfwConnection, mfwHandleName);
	}

    /**
     * Null until the first getProcArguments call. The list is built and wrapped before it is
     * stored, so a failing query leaves it null and the next call retries.
     */
    List<IPhysicalProcArgument> procArgs = null;
    public List<IPhysicalProcArgument> getProcArguments() {
        if ( procArgs == null ) {
            // CollectionCast.downcast turns the queried IMetadata list into the argument type. The
            // unmodifiable wrapper keeps callers from changing the cached list.
            List<IPhysicalProcArgument> procargs = Collections.unmodifiableList(CollectionCast.downcast(
        			getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_procArgument, new short[]{}), IMetadata.class, IPhysicalProcArgument.class));
            procArgs = procargs;
        }
        return procArgs;
        
    }
    
    /**
     * Cached in the same way as procArgs, from the procResult membership query.
     */
    List<IPhysicalProcResult> procResults = null;
    public List<IPhysicalProcResult> getProcResults() {
        if ( procResults == null ) {
            List<IPhysicalProcResult> procresults = Collections.unmodifiableList(CollectionCast.downcast(
        			getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_procResult, new short[]{}), IMetadata.class, IPhysicalProcResult.class));
        	procResults = procresults;
        }
        return procResults;
    }

}
