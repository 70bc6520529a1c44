package com.norbevia.xqemfw4j;

import com.norbevia.xqe.metadata.IPhysicalProcArgument;

/** 
 * Abstraction of a physical column of a physical table derived from an
 * <tt>MFWPhysicalTable_getColumns</tt> membership element property invoke
 * on the <tt>/project/namespace/table</tt> element. It returns objects of class
 * <tt>MFWPhysicalProcArgument</tt>.
 */
class MFWPhysicalProcArgument extends MFWPhysicalColumn 
    implements IPhysicalProcArgument {

    /**
     * Adds no behaviour: data type and nullability come from MFWPhysicalColumn.
     */
    MFWPhysicalProcArgument(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }
}
