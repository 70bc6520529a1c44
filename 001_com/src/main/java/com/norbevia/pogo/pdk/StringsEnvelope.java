package com.norbevia.pogo.pdk;

import java.io.StringReader;

/**
 * A bus message that was handed over as XML text and is kept as such: nothing looks into its
 * header (response filters skip it).
 */
public class StringsEnvelope extends BIBusEnvelope {

    public StringsEnvelope(String xml) throws SOAPException {
        // The XML is passed as characters, so no byte decoding takes place.
        super(new StringReader(xml));
    }
}
