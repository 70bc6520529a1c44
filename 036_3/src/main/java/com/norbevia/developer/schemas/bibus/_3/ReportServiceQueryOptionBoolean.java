package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQueryOptionBoolean implements java.io.Serializable {
}
