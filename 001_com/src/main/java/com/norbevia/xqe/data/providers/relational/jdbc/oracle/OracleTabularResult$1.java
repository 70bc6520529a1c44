package com.norbevia.xqe.data.providers.relational.jdbc.oracle;
