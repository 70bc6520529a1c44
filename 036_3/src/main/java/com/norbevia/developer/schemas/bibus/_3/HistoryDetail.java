package com.norbevia.developer.schemas.bibus._3;

public class HistoryDetail implements java.io.Serializable {
}
