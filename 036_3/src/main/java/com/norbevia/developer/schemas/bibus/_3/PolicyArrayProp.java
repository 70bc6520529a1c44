package com.norbevia.developer.schemas.bibus._3;

public class PolicyArrayProp implements java.io.Serializable {
}
