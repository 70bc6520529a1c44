package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.types.VarBinaryType;
import com.norbevia.xqe.data.values.BinaryValue;
import com.norbevia.xqebifw.bibushandler.binaryprotocol.VarLenByteBufferOutputStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binary dataset serializer writes a value of each type its header announces. */
class XQEBinaryNodeSerializerTest
{
    /** A varbinary (CCL type 24) value is announced as a string and written as a blank one. */
    @Test
    void writesAVarBinaryValue(@TempDir Path dir) throws Exception
    {
        // The serializer reads the query service's configuration when it loads.
        if (XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) == null) {
            // The manager is one per process, so an empty configuration is registered only when no
            // other test has already registered one.
            Files.writeString(dir.resolve("xqe.config.xml"), "<configuration/>");
            Properties props = new Properties();
            props.setProperty("configDirectory", dir.toString());
            XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        }
        BinaryValue value = (BinaryValue) VarBinaryType.DEFAULTVARBINARYTYPE.createValue();
        // These three bytes are not written out; the expected size holds no room for them.
        value.set(new byte[] {1, 2, 3});
        VarLenByteBufferOutputStream out = new VarLenByteBufferOutputStream();
        // putByte returns the offset it wrote at, so a marker byte before and after buildValue
        // brackets exactly the bytes it writes.
        int start = out.putByte((byte) 0) + 1;
        XQEBinaryNodeSerializer.buildValue(out, value, new XQEBinaryNodeSerializer.StringDictionary(), null);
        // tag, type, precision and scale, then the dictionary id and the string " "
        assertEquals(4 + 1 + 4 + 4 + 4 + 4 + 1, out.putByte((byte) 0) - start);
    }
}
