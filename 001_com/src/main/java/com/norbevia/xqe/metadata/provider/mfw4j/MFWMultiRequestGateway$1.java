package com.norbevia.xqe.metadata.provider.mfw4j;
