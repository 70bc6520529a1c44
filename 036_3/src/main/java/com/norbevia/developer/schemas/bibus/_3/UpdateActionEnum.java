package com.norbevia.developer.schemas.bibus._3;

public class UpdateActionEnum implements java.io.Serializable {
}
