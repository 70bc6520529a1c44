package com.norbevia.developer.schemas.bibus._3;

public class XmlEncodedXML implements java.io.Serializable {
}
