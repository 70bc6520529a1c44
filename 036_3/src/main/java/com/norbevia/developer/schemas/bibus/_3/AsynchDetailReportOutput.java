package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportOutput implements java.io.Serializable {
}
