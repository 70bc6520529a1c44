package com.norbevia.developer.schemas.bibus._3;

public class BoundRangeParmValueItem implements java.io.Serializable {
}
