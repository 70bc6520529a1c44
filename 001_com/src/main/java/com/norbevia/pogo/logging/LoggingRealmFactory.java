package com.norbevia.pogo.logging;

public class LoggingRealmFactory {
}
