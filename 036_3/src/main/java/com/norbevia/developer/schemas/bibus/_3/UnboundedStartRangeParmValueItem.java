package com.norbevia.developer.schemas.bibus._3;

public class UnboundedStartRangeParmValueItem implements java.io.Serializable {
}
