package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportStatusEnum implements java.io.Serializable {
}
