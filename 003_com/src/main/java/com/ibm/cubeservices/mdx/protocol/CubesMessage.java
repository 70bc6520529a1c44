/*
 * Carries a list of cube names as one string array; pack writes it, unpack reads it back, and the
 * no-argument constructor leaves it null until unpack.
 */
package com.ibm.cubeservices.mdx.protocol;

public class CubesMessage extends Message {
    String[] cubes;

    public CubesMessage() {
    }

    public CubesMessage(String[] cubes) {
        super((byte) 0x16);
        this.cubes = cubes;
    }

    public String[] getCubes() {
        return cubes;
    }

    void unpack() throws Exception {
        cubes = readStringArray();
    }

    void pack() throws Exception {
        writeStringArray(cubes);
    }
}
