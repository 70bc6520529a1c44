package com.norbevia.developer.schemas.bibus._3;

public class HierarchicalParmValueItem implements java.io.Serializable {
}
