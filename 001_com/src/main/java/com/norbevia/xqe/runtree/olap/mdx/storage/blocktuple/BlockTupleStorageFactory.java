/*
 * Picks the block tuple storage class from the cube's runtime type: ROLAPCube gives
 * UpdateableCubeletStorage, LOLAPCube gives ContextualCubeletStorage, and any other cube,
 * including null (instanceof is then false), gives CubeletStorage.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.ContextualCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCubeletStorage;

public final class BlockTupleStorageFactory {

	/**
	 * @param cube
	 * @return the block tuple storage matching the type of the cube
	 */
	public static IBlockTupleStorage getBlockTupleStorage(Cube cube) {
		IBlockTupleStorage storage = null;
		if (cube instanceof ROLAPCube)
			// ROLAP cubes support updateable members
			storage = new UpdateableCubeletStorage(cube);
		else if (cube instanceof LOLAPCube) {
			storage = new ContextualCubeletStorage(cube);
		} else {
			storage = new CubeletStorage(cube);
		}
		return storage;
	}
}
