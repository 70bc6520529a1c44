package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;

import java.io.File;

import org.apache.xindice.util.Configuration;

/**
 * This class is used to maintain and index for value objects based on a Tuple
 * object.
 */
public class AdaptiveValueTupleStorage extends ValueTupleStorage {

	/**
	 * Creates a ValueTupleStorage instance where the object's stored are
	 * inconsistent in type.
	 *
	 * @param dataFile
	 *            The name of the database file
	 * @param indexFileName
	 *            Name of index file
	 * @param create
	 *            Whether to create the database files
	 * @param deleteFilesOnClose
	 *            Whether to delete the database files when close is called
	 * @param inconsistentDataType
	 *            Whether the object's stored are inconsistent in type
	 */
	public AdaptiveValueTupleStorage(String dataFile, String indexFileName,
			boolean create, boolean deleteFilesOnClose,
			boolean inconsistentDataType) {
		this(dataFile, indexFileName, create, deleteFilesOnClose,
				inconsistentDataType, false);
	}

	/**
	 * Creates a ValueTupleStorage instance where the object's stored are
	 * inconsistent in type, optionally including the user's ID in the index.
	 */
	public AdaptiveValueTupleStorage(String dataFile, String indexFileName, boolean create,
		boolean deleteFilesOnClose, boolean inconsistentDataType, boolean includeUserID)
	{
		super(dataFile, indexFileName, create, deleteFilesOnClose, inconsistentDataType);
		
		// The index helper built by the superclass is replaced here; its configuration is reused
		// for the new helper.
		Configuration config = tupleIDHelper.index.getConfig();
		boolean createIdx = false;
		File f = new File(indexFileName);
		// The index is created only when its file is absent, so the create argument does not
		// decide this.
		if (!f.exists()) {
			createIdx = true;
		}
		// This constructor keeps unique-name IDs; member IDs are enabled only through the cube
		// constructor.
		tupleIDHelper = new AdaptiveTupleIDHelper( indexFileName, config, createIdx, deleteFilesOnClose, includeUserID);
	}

	/**
	 * Replaces the index helper with one that can use member IDs instead of
	 * unique names.
	 */
	public AdaptiveValueTupleStorage(Cube cube, String dataFile, String indexFileName, boolean create,
		boolean deleteFilesOnClose, boolean inconsistentDataType, boolean bUseMemberId,
			boolean includeUserID)
	{
		super( cube, dataFile, indexFileName, create, deleteFilesOnClose, inconsistentDataType);
		// As above, the create flag is taken from whether the index file exists, not from the
		// create argument.
		Configuration config = tupleIDHelper.index.getConfig();
		boolean createIdx = false;
		File f = new File(indexFileName);
		if (!f.exists()) {
			createIdx = true;
		}
		tupleIDHelper = new AdaptiveTupleIDHelper( indexFileName, config, createIdx,
				deleteFilesOnClose, includeUserID, bUseMemberId);
	}

}
