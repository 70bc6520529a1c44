package com.norbevia.pogo.async.service.connection.bibustkserver;

public class BIBusTKServerConnection {
}
