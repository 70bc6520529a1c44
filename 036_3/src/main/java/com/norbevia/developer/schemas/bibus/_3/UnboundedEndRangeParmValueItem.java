package com.norbevia.developer.schemas.bibus._3;

public class UnboundedEndRangeParmValueItem implements java.io.Serializable {
}
