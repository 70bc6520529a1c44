package com.norbevia.developer.schemas.bibus._3;

public class ModelView implements java.io.Serializable {
}
