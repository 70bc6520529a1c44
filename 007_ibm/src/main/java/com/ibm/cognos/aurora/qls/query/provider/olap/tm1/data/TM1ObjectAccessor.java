package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.norbevia.tm1.Blob;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * Reads TM1 server objects by id over the given connection.
 */
public class TM1ObjectAccessor {

	private final TM1Connection mConnection;
	
	public TM1ObjectAccessor(TM1Connection connection) {
		mConnection = connection;
	}
	
	/**
	 * Retrieves the binary contents of the blob referenced by blobId.
	 * @param blobId The TM1 object id of the blob to be retrieved.
	 * @return The contents of the blob.
	 */
	public byte[] getBlob(String blobId) {
		
		byte[] bytes = null;
		
		try {
			// A missing blob comes back as null and is reported with its id rather than as a TM1
			// error.
			Blob blob = mConnection.getServer().findBlob(blobId);
			if (blob == null) {
				throw new QLSRuntimeException(TM1MessageKeys.OAC_BlobNotFound, blobId);
			}
			try {
				// The nested finally blocks undo things in reverse order: close after open, then
				// dispose, even when read throws.
				blob.open();
				try {
					// Reads the whole blob in one call, starting at offset 0.
					bytes = blob.read(0L, blob.getSize());
				}
				finally {
					blob.close();
				}
			}
			finally {
				blob.dispose();
			}
		}
		catch (TM1Exception e) {
			// Only TM1Exception is converted. The not-found QLSRuntimeException passes through
			// unchanged.
			throw TM1ProviderException.convert(e);
		}
		
		return bytes;
	}
}
