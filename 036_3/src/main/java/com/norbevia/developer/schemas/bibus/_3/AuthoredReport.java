package com.norbevia.developer.schemas.bibus._3;

public class AuthoredReport implements java.io.Serializable {
}
