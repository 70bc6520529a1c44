package com.norbevia.developer.schemas.bibus._3;

public class ParmValueItem implements java.io.Serializable {
}
