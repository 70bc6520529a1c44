/*
 * Collects entities from an MDDS metadata response and lazily turns them into records with one
 * factory. The list is cached until another entity is added, and writeXML serialises those
 * records.
 */
package com.norbevia.xqe.data.providers.olap.mdds.metadata;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.xml.serializer.DefaultProcessor;
import com.norbevia.xqe.util.xml.serializer.Processor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

/**
 * A list of metadata entity objects.
 */
@SuppressWarnings("javadoc")
public class MetadataResponse {
    /**
     * Records are built in this insertion order.
     */
    private List<MetadataResponseEntity> entities = new ArrayList<MetadataResponseEntity>();
    /**
     * Null means the cache must be rebuilt by the next getRecords call.
     */
    private List<MetadataRecord> records;
    private final MetadataRecordFactory factory;

    public MetadataResponse(MetadataRecordFactory aFactory) {
        this.factory = aFactory;
    }

    public void add(MetadataResponseEntity entity) {
        entities.add(entity);
        this.records = null; // clear the transformed records cache
    }

    /**
     * Builds every record in one pass. Later calls return the same cached list until add clears
     * it.
     */
    public List<MetadataRecord> getRecords() {
        if (records == null) {
            records = new ArrayList<MetadataRecord>();
            for (MetadataResponseEntity entity : entities) {
                MetadataRecord record = factory.createRecord(entity);
                if (record == null) {
                    // every entity must produce a record
                    throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
                }
                records.add(record);
            }
        }
        return records;
    }

    public void writeXML(XMLStreamWriter writer) throws Exception {
        // A null writer is ignored. Otherwise getRecords runs first, so factory exceptions come
        // out of this method.
        if (writer != null) {
            Processor proc = new DefaultProcessor();
            proc.serialize(getRecords(), writer);
        }
    }

}
