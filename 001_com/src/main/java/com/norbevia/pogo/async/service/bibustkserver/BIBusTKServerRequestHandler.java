package com.norbevia.pogo.async.service.bibustkserver;

public class BIBusTKServerRequestHandler {
}
