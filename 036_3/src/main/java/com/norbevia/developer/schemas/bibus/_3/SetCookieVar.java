package com.norbevia.developer.schemas.bibus._3;

public class SetCookieVar implements java.io.Serializable {
}
