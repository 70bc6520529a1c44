package com.norbevia.pogo.logging;

public class PogoLogkitManager {
}
