package com.norbevia.developer.schemas.bibus._3;

public class CAMPassport implements java.io.Serializable {
}
