package com.norbevia.developer.schemas.bibus._3;

public class GovernorArrayProp implements java.io.Serializable {
}
