package com.norbevia.developer.schemas.bibus._3;

public class FormFieldVar implements java.io.Serializable {
}
