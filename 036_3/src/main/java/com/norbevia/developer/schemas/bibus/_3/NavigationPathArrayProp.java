package com.norbevia.developer.schemas.bibus._3;

public class NavigationPathArrayProp implements java.io.Serializable {
}
