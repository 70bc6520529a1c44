package com.norbevia.xqe.function.xml;
