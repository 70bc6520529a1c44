package com.norbevia.pogo.http.inprocess;

public class LocalServletResponse {
}
