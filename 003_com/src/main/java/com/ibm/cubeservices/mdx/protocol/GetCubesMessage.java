package com.ibm.cubeservices.mdx.protocol;

/**
 * Request with no body beyond the common header.
 */
public class GetCubesMessage extends Message {

  public GetCubesMessage() throws Exception {
    super(MSG_GET_CUBES);
  }

  void unpack() throws Exception {
    //Empty -> Getting Cubes has no parameters
  }

  void pack() throws Exception {
    // Empty
  }
}
