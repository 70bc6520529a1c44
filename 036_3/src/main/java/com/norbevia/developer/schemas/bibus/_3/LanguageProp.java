package com.norbevia.developer.schemas.bibus._3;

public class LanguageProp implements java.io.Serializable {
}
