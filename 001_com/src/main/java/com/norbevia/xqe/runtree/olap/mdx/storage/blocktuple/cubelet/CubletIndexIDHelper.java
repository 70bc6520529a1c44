package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.primitive.IntArrayList;
import com.norbevia.xqe.util.primitive.IntList;

/**
 * Creates and returns the byte array version of a cubelet's structure
 * 
 */
public class CubletIndexIDHelper {

    private static final int NUMBER_3 = 3;
    private static final int NUMBER_MINUS3 = -3;
    protected static final int NUMBER_128 = 128;
    protected static final int NUMBER_8 = 8;
    protected static final int NUMBER_100 = 100;
    
    protected static final int NUMBER_HEX_FF = 0xFF;
    
    protected int bytesPerID = NUMBER_3;

    private boolean cubeScope = true;

    int rowNumber = 0;
    
    /**
     * protected constructor 
     */
    protected CubletIndexIDHelper() {
    }

    /**
     * Constructor with initial sequence number.
     * 
     * @param sequenceNumber the starting sequence number.
     */
    protected CubletIndexIDHelper(int sequenceNumber) {
        rowNumber = sequenceNumber;
    }

    /**
     * Generates a byte array key from the row number and the number of levels per dimension.
     *
     * @param levelArray the level numbers used, per dimension
     * @return the key bytes
     */
    protected byte[] dimensionToByteArray(int[][] levelArray) {
        // Layout is rowNumber in bytesPerID bytes, then for each dimension one index byte followed
        // by bytesPerID bytes of level count. With 3 bytes and 2 dimensions, that is 3 + 4 * 2 =
        // 11 bytes.
        int size = bytesPerID + (bytesPerID + 1) * levelArray.length;
        byte[] b = new byte[size];
        int j = 0;

        //The first bytesPerID bytes of this key hold the row number
        for (int k = bytesPerID - 1; k >= 0; k--) {
            // Bytes are written most significant first. Subtracting 128 before masking shifts each
            // byte by -128, so for example 0 is stored as 0x80.
            b[j] = (byte) ((rowNumber >> (NUMBER_8 * k)) - NUMBER_128 & NUMBER_HEX_FF);
            j++;
        }

        //The values starting at position j in the array establish a key of levels/dimension
        int levelOrderValue;
        int dimIndex;
        for (int i = 0; i < levelArray.length; i++) {
            // The value stored per dimension is the count of distinct levels, not the level
            // numbers themselves.
            levelOrderValue = levelArray[i].length;
            dimIndex = i;
            // The dimension index takes a single byte, so indexes above 255 wrap around.
            b[j] = (byte) (dimIndex - NUMBER_128 & NUMBER_HEX_FF);
            j++;
            for (int k = bytesPerID - 1; k >= 0; k--) {
                b[j] = (byte) ((levelOrderValue >> (NUMBER_8 * k)) - NUMBER_128 & NUMBER_HEX_FF);
                j++;
            }
        }
        return b;
    }

    /**
     * Computes the byte array from a given input set.
     * @param set the set to describe
     * @return The byte value
     */
    byte[] computeByteArrayGivenSet(ISet set) {
        IDimension[] dims = set.getDimensions();
        
        int dimCount = dims.length;
        int[][] levelDimArray = new int[dimCount][];
        IntList levelList = new IntArrayList(NUMBER_100);

        boolean contains = false;
        for (int i = 0; i < dimCount; i++) {
            // This assumes set is a Set. Any other ISet implementation causes a
            // ClassCastException.
            IMember[] selectionsMemArray = ArrayCast.uncheckedCast(((Set) set).getMembers(dims[i]));
            for (int j = 0; j < selectionsMemArray.length; j++) {
                contains = false;
                // A member's level is its parent level number + 1. Repeats are skipped so that
                // each level is counted once per dimension.
                contains = levelList.contains(selectionsMemArray[j].getParentLevelNumber() + 1);
                if (!contains) {
                    levelList.add(selectionsMemArray[j].getParentLevelNumber() + 1);
                }
            }
            levelDimArray[i] = levelList.toArray();
            // The list is cleared so it can be reused for the next dimension.
            levelList.clear();
        }
        byte[] b = this.dimensionToByteArray(levelDimArray);
        return b;
    }
    

}
