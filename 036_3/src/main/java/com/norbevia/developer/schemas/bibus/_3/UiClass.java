package com.norbevia.developer.schemas.bibus._3;

public class UiClass implements java.io.Serializable {
}
