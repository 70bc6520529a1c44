/*
 * Serializes a list of function descriptions into a message body and rebuilds it on the receiving
 * side. pack writes a count followed by one record per function, and unpack reads that same layout
 * back into the functions field, which getFunctions returns.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.common.FunctionInfo;

import java.io.IOException;
import java.util.Arrays;

public class FunctionsMessage extends Message {

  FunctionInfo[] functions = null;
  
  public FunctionsMessage() {
    super(MSG_FUNCTIONS);
  }

  public FunctionsMessage(FunctionInfo[] functions) {
    super(MSG_FUNCTIONS);
    this.functions = functions;
  }

  /**
   * A null array is sent as count 0, so the receiver gets an empty array, not null.
   */
  void pack() throws Exception {
    if (functions == null) {
      writeInt(0);
    } else {
      int numFunctions = functions.length;
      writeInt(numFunctions);
      for (int i = 0; i < numFunctions; i++) {
        packFunction(functions[i]);
      }
    }
  }

  void unpack() throws Exception {
    int numFunctions = readInt();
    if (numFunctions < 0) {
      throw new IOException("Invalid function count: " + numFunctions);
    }
    // Capacity starts at no more than 1024 and doubles only as records actually arrive; for a
    // count of 3000 it goes 1024, then 2048, then caps at 3000.
    functions = new FunctionInfo[Math.min(numFunctions, 1024)];
    for (int i = 0; i < numFunctions; i++) {
      if (i == functions.length) {
        functions = Arrays.copyOf(functions, (int) Math.min((long) numFunctions, 2L * functions.length));
      }
      unpackFunction(i);
    }
  }

  /**
   * Each record is five nullable strings followed by the origin int, and unpackFunction reads them
   * back in this exact order.
   */
  private void packFunction(FunctionInfo func) throws Exception {
    String name = func.getName();
    String description = func.getDescription();
    String paramList = func.getParamList();
    String returnType = func.getReturnType();
    String object = func.getObject();
    int origin = func.getOrigin();

    writeString(name);
    writeString(description);
    writeString(paramList);
    writeString(returnType);
    writeString(object);
    writeInt(origin);
  }

  private void unpackFunction(int i) throws Exception {
    String name = readString();
    String description = readString();
    String paramList = readString();
    String returnType = readString();
    String object = readString();
    int origin = readInt();
    functions[i] = new FunctionInfo(name, description, paramList, returnType, object, origin);
  }

  public FunctionInfo[] getFunctions() {
    return functions;
  }

}
