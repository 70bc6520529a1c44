package com.norbevia.developer.schemas.bibus._3;

public class DateTimeProp implements java.io.Serializable {
}
