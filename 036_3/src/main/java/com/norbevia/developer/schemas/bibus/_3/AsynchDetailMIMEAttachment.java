package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailMIMEAttachment implements java.io.Serializable {
}
