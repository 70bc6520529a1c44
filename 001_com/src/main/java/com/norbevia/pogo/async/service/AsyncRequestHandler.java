package com.norbevia.pogo.async.service;

public class AsyncRequestHandler {
}
