/*
 * A member key that also carries a string indexer key, whose string value is returned as the
 * member's unique name. Equality, hashing and ordering still come only from the inherited long.
 * The stream form is that long followed by the indexer key's own stream form, and readFromStream
 * rebuilds that part into a new indexer key.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.cache.StringKeyIndexerKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MemberStorageMemberKey extends MemberStorageKey {

    private static final long serialVersionUID = 3877976397791423700L;

    private StringKeyIndexerKey stringKeyIndexerKey;

    /**
     * Leaves the indexer key null until readFromStream fills it, so getMUN needs a key that has
     * been read first.
     */
    public MemberStorageMemberKey() {
        super();
    }

    protected MemberStorageMemberKey(final StringKeyIndexerKey key, final int id) {
        super(MemberStorageKey.NON_CONTEXTUAL_MEM_KEY, 0, id);
        this.stringKeyIndexerKey = key;
    }

    public String getMUN() {
        return stringKeyIndexerKey.getStringValue();
    }

    @Override
    public void writeToStream(final ObjectOutputStream out) throws IOException {
        super.writeToStream(out);
        stringKeyIndexerKey.writeToStream(out);
    }

    @Override
    public void readFromStream(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.readFromStream(in);
        final StringKeyIndexerKey indexerKey = new StringKeyIndexerKey();
        indexerKey.readFromStream(in);
        this.stringKeyIndexerKey = indexerKey;
    }

}
