package com.norbevia.developer.schemas.bibus._3;

public class AddOptions implements java.io.Serializable {
}
