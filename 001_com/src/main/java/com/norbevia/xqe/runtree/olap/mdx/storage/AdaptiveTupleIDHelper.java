package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.AllLevel;

import java.io.IOException;
import java.util.Arrays;

import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTreeException;
import org.apache.xindice.core.filer.BTreeNotFoundException;
import org.apache.xindice.util.Configuration;

/**
 * A TupleIDHelper that caches the index ID's of tuples instead of their
 * UniqueName values.
 */
public class AdaptiveTupleIDHelper extends BTreeTupleIDHelper {

	/**
	 * All-level and non-measure, non-calculated root members map to this ID and leave their slot
	 * as zero bytes in the tuple key.
	 */
	private static final int ALL_MEMBER_UNIQUE_ID = 0; 
	private DimensionToIdCounter dimensionCounter = new DimensionToIdCounter();

	/**
	 * default value is false, which mean use unique name always, but if bUseMemberID set as true, we will get member have id to replace unique name
	 */
	private boolean bUseMemberId = false;

	/**
	 * Construct an AdaptiveTupleIDHelper that will store IDs in the file called
	 * <code>name</code>. If <code>create</code> is <code>true</code> a new
	 * index will be built, otherwise an existing index will be opened.
	 * 
	 * @param name
	 *            The name of the index to be created/opened
	 * @param config
	 *            The configuration to be used for db creation/opening
	 * @param create
	 *            Whether the IDs should be created
	 * @param deleteFilesOnClose
	 *            Whether the index on disk should be deleted upon close
	 * @param includeUserID
	 *            Whether to include the user's ID into the tuple index
	 */
	public AdaptiveTupleIDHelper(String name, Configuration config,
			boolean create, boolean deleteFilesOnClose,
			boolean includeUserID) {
		super(name, config, create, deleteFilesOnClose, includeUserID);
	}

	/**
	 * Construct an AdaptiveTupleIDHelper that will store IDs in the file called
	 * <code>name</code>. If <code>create</code> is <code>true</code> a new
	 * index will be built, otherwise an existing index will be opened.
	 * 
	 * @param name
	 *            The name of the index to be created/opened
	 * @param config
	 *            The configuration to be used for db creation/opening
	 * @param create
	 *            Whether the IDs should be created
	 * @param deleteFilesOnClose
	 *            Whether the index on disk should be deleted upon close
	 * @param includeUserID
	 *            Whether to include the user's ID into the tuple index
	 * @param bUseMemberID
	 *            flag if use uniquelevel or member id in index
	 */
	public AdaptiveTupleIDHelper(String name, Configuration config,
			boolean create, boolean deleteFilesOnClose, boolean includeUserID, boolean bUseMemberID) {
		super(name, config, create, deleteFilesOnClose, includeUserID);
		bUseMemberId = bUseMemberID;
	}

	/**
	 * @param mem
	 *            member to retrieve index
	 * @param create
	 *            If <code>true</code> the index entry should be created if it
	 *            does not exist
	 * @return int Index ID
	 * @throws TupleNotFoundException if tuple was not found
	 */
	@Override
	public int getIndexIDForMember(final IMember mem, final boolean create) throws TupleNotFoundException{
		ILevel level = mem.getLevel();
		// Measures and calculated members on a root level still get real IDs; every member of an
		// AllLevel does not.
		if ( (level.isRootLevel() && (!mem.isMeasure() && !mem.isCalculatedMember()))
				|| level instanceof AllLevel) {
			return ALL_MEMBER_UNIQUE_ID;
		} 
		if (isUseMemberId()) {
			return super.getIndexIDForMember(mem, create);
		} else{
			// With member IDs off, IDs are assigned per dimension from the member's unique name.
			return getIndexIDForMemberName(mem.getDimension().getUniqueName(), mem.getUniqueName(),create);
		}
	}

	/**
	 * Looks up the ID for a member name, creating it from the dimension's
	 * running maximum ID if requested.
	 * @param dimName dimension unique name
	 * @param memName member unique name
	 * @param create create index if not exist
	 * @return int ID
	 * @throws TupleNotFoundException if the member is not indexed and create is false
	 */
	@Override
	public int getIndexIDForMemberName(String dimName, String memName, boolean create) throws TupleNotFoundException {
		int id = -1;
		try {
			Value memKey = new Value(memName);
			try {
				id = (int) indexFindValue(memKey);
			} catch (BTreeNotFoundException e) {
				if (create)
				{
					// Each dimension keeps its running maximum ID under this reserved key in the
					// same index as the member names.
					String maxDimIDKey = dimName + ":__MaxID__";

					Value maxKey = new Value(maxDimIDKey);
					try {
						id = (int) indexFindValue(maxKey);
						// New IDs start at 1, so 0 stays reserved for all/root members; for
						// example, a stored maximum of 5 gives the new member 6.
						id++;
					} catch (BTreeNotFoundException btnfe) {
						id = 1;
					}
					// The maximum is written before the member entry; both writes are separate, so
					// the lookup and increment are not atomic across callers.
					indexAddValue(maxKey,id);
					indexAddValue(memKey,id);
				}else{
					throw new TupleNotFoundException("X01507", new String[]{memName}, e);
				}
			}
			
		} catch (IOException ioe) {
			throw new XQERuntimeException(ioe);
		} catch (BTreeException e) {
			throw new XQERuntimeException(e);
		}

		return id;
	}
	/**
	 * Given the empty byte array, fill it with the the tuple information using
	 * the dimension reordering function excluding all(root) members. Underlying
	 * class will map Value object into a byte[] object with the result of this
	 * method.
	 *
	 * @param t
	 *            Tuple to convert
	 * @param userName
	 *            The name of the user to include in the search. Can be null if
	 *            includeUserID is false.
	 * @param create
	 *            Whether the IDs should be created
	 * @return byte array to store
	 * @throws TupleNotFoundException if tuple was not found
	 */
	@Override
	protected byte[] tupleToByteArray(Tuple t, String userName, boolean create) throws TupleNotFoundException {
		// Each member's slot is fixed by its dimension's index, not by its position in the tuple,
		// so tuples with the same members in any order give the same key.
		int iSize = t.size();
		int maxActualOrder = 0;
		int[] tupleOrder = new int[iSize];
		int[] memberIds = new int[iSize]; // will grab all of them

		// reorder all members
		for (int i = 0; i < iSize; i++) {
			// Get the member
			IMember m = t.getMember(i);
			IDimension d = m.getDimension();
			int order = dimensionCounter.getDimensionIndex(d);
			tupleOrder[i] = order;

			int memberId = getIndexIDForMember(m, create); // we don't need to grab all/root
			memberIds[i] = memberId;

			if (memberId != ALL_MEMBER_UNIQUE_ID) {
				if (order > maxActualOrder) {
					maxActualOrder = order;
				}
			}
		}

		// size of our byte array
		int tSize = maxActualOrder + 1;
		if (this.includeUserID) {
			tSize++; // add an extra for our user id
		}

		// Stays -1 when no user name is given, and is then still written into the user slot.
		int userID = -1;
		if (this.includeUserID && userName != null) {
			userID = getIndexIDForUserName(userName, create);
		}

		// Parse each integer into a bytesPerID-byte representation and dump in a set
		// of bytes. For IDs that are 0 (used for All/Root levels), they will
		// already be filled with 0.
		byte[] b = new byte[tSize * bytesPerID];
		Arrays.fill(b, (byte) 0); // this will be populated with unique ID's from the dims,

		int userIdOffset = 0; // used to determine the offset if userId is included
		// The -128 and 0xff is to force storage as an unsigned byte
		// used in the BTree.

		// always added user at the top of b[]
		if (includeUserID){
			// start at the beginning
			int j = userIdOffset;
			for (int k = (bytesPerID-1); k >= 0; k--) {
				// Subtracting 128 before masking stores each byte shifted by 128 so the BTree's
				// byte ordering is unsigned; bytes are written most significant first.
				b[j] = (byte) ((userID >> (8 * k)) - 128 & 0xff);
				j++;
			}
			// userIdOffset counts slots, not bytes; it shifts every member slot one slot to the
			// right.
			userIdOffset++;
		}

		// now add our member ids, 
		for (int i = 0; i < iSize; i++) {

			int memberOrderValue = memberIds[i];
			int reOrderIndex = tupleOrder[i];
			
			// start at the beginning
			int j = 0;
			if (memberOrderValue != ALL_MEMBER_UNIQUE_ID ) { // we don't need to grab all/root
				j = (reOrderIndex + userIdOffset) * bytesPerID; 
				for (int k = (bytesPerID - 1); k >= 0; k--) {
					b[j] = (byte) ((memberOrderValue >> (8 * k)) - 128 & 0xff);
					j++;
				}
			} // do nothing (stays zero) for root dims, for which id is 0		
		}

		return b;
	}

	private boolean isUseMemberId() {
		return bUseMemberId;
	}

}
