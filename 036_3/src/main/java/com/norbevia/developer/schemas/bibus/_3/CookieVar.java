package com.norbevia.developer.schemas.bibus._3;

public class CookieVar implements java.io.Serializable {
}
