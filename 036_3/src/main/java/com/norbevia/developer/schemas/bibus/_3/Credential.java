package com.norbevia.developer.schemas.bibus._3;

public class Credential implements java.io.Serializable {
}
