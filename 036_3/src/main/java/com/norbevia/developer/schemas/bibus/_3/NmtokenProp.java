package com.norbevia.developer.schemas.bibus._3;

public class NmtokenProp implements java.io.Serializable {
}
