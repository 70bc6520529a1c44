package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQueryOptionEnum implements java.io.Serializable {
}
