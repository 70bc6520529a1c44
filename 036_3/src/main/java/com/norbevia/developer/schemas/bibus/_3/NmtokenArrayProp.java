package com.norbevia.developer.schemas.bibus._3;

public class NmtokenArrayProp implements java.io.Serializable {
}
