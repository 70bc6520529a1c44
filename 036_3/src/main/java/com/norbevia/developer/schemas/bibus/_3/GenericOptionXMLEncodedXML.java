package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionXMLEncodedXML implements java.io.Serializable {
}
