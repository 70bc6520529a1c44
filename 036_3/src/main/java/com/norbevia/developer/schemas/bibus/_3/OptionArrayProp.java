package com.norbevia.developer.schemas.bibus._3;

public class OptionArrayProp implements java.io.Serializable {
}
