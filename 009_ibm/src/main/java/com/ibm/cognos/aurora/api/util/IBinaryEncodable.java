package com.ibm.cognos.aurora.api.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes itself to a binary stream and reads itself back from one.
 */
public interface IBinaryEncodable
{
    void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException;

    /**
     * Reads fields in the order encodeBinary wrote them; any mismatch shifts every later read.
     */
    void decodeBinary(DataInput in, EncoderContext ctx) throws IOException;
}
