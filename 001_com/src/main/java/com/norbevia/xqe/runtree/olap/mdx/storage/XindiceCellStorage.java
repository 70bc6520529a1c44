/*
 * Keeps MDX result cells on disk in a Xindice B-tree filer, keyed by ordinal, in a "cellStorage"
 * folder under the XQE temp directory. Both the ordinal key and the cell are stored as
 * Java-serialized bytes, so each read returns a new deserialized object and any change must be
 * written back with put. Iteration takes a snapshot of all keys, sorted in a TreeSet by Key's
 * natural ordering, when the iterator is built; records written after that are not seen. clear
 * closes the filer and builds a new one under the same name, while release closes it and then
 * drops it.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;
import com.norbevia.xqe.trace.XQELog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.data.RecordSet;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTreeFiler;
import org.apache.xindice.core.filer.Filer;
import org.apache.xindice.util.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XindiceCellStorage implements ICellStorage, IContextable {

	/**
	 * Name of the filer inside the cellStorage directory; clear reuses it to build the replacement
	 * filer.
	 */
	String cacheName = null;

	/**
	 * The open filer behind every read and write; clear replaces it with a new instance.
	 */
	Filer filer = null;

	/**
	 * The filer is created and opened here, so get and put work as soon as the constructor
	 * returns.
	 */
	public XindiceCellStorage(String name) {
		cacheName = name;
		filer = createFiler(name);
	}

	public XindiceCellStorage() {
		// The name carries the creation time in milliseconds and a random UUID, so every storage
		// gets its own file name.
		this("cells_" + System.currentTimeMillis() + "_" + UUID.randomUUID());
	}

	/**
	 * Builds the directory path, places the filer there under the given name, and parses the fixed
	 * XML below into a Xindice Configuration. Every checked parser, database or I/O failure is
	 * rethrown as XQERuntimeException.
	 */
	private Filer createFiler(String name) {
		
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String cacheDirName = config.getXqeTempDirectory() + File.separator + "cellStorage";
		
		BTreeFiler newFiler = new BTreeFiler();
		try {

			File cacheDir = new File(cacheDirName);
			// Missing parent directories are created before setLocation points the filer at this
			// directory.
			if (!cacheDir.exists()) cacheDir.mkdirs();

			newFiler.setLocation(cacheDir, name);

			Document document = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser;
			parser = factory.newDocumentBuilder();

			InputSource src = new InputSource(
							new StringReader(
								"<xindice>" +
								"    <root-collection dbroot='./db/' name='db'>" +
								"        <queryengine>" +
								"            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" +
								"            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" +
								"        </queryengine>" +
								"    </root-collection>" +
								"    <xml-rpc>" +
								"        <driver name='xerces'/>" +
								"    </xml-rpc>" +
								"</xindice>"));

			document = parser.parse(src);
			Configuration filerConfig = new Configuration(document, false);

			newFiler.setConfig(filerConfig);
			// create makes the filer's file and open readies it for reads and writes; both must
			// succeed before the filer is returned.
			newFiler.create();
			newFiler.open();

		} catch (ParserConfigurationException e) {
			throw new XQERuntimeException(e);
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		} catch (SAXException e) {
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return newFiler;
	}

	/**
	 * Merges the other storages into this one, one ordinal at a time. For example, if this storage
	 * holds ordinal 5 and another holds 5 and 7, then 5 is combined and written back, and 7 is
	 * copied only if the original result set shows that tuple value. An ordinal that is absent
	 * here and not visible is skipped.
	 */
	public void add(List<ICellStorage> others, ICellCombiner cellCombiner, ResultSet originalResultSet) {
		for (ICellStorage other : others) {
			Iterator<Number> it = other.getOrdinalIterator();
			while (it.hasNext()) {
				Number ordinal = it.next();
				ICell myCell = get(ordinal);

				if (myCell == null) {
					/*
					 * We do not currently have a cell for that spot,
					 * therefore we need to create a new instance in this set of cells
					 * and copy the values in.
					 */

					if (originalResultSet.isTupleValueVisible(ordinal)) {
						ICell otherCell = other.get(ordinal);

						Cell myNewCell = new Cell((Cell)otherCell);
						Object copyOfValue = otherCell.getValue().copy();
						myNewCell.setValue(copyOfValue);

						put(ordinal, myNewCell);
					}
				} else {
					// get returns a deserialized copy, so the combined cell is put back.
					cellCombiner.combine(myCell, other.get(ordinal));
					put(ordinal, myCell);
				}

			}

		}
	}

	/**
	 * The filer is closed before createFiler is called again with the same cacheName.
	 */
	public void clear() {
		try {
			filer.close();
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
		filer = createFiler(cacheName);
	}

	/**
	 * The key is the Java serialization of the ordinal, which includes its class, so Integer 5 and
	 * Long 5 give different keys and do not find each other's cells.
	 */
	private Key createKey(Number ordinal) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeObject(ordinal);
			return new Key(baos.toByteArray());
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The whole cell is serialized. If the cell or anything it references is not Serializable, the
	 * write fails with XQERuntimeException.
	 */
	private Value createValue(ICell cell) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeObject(cell);
			return new Key(baos.toByteArray());
		} catch (NotSerializableException e) {
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Reads one object back from serialized bytes. It is used for record values, which hold cells,
	 * and for keys, which hold ordinals.
	 */
	private Object getObject(Value value) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(value.getData());
			ObjectInputStream is = new ObjectInputStream(bais);
			Object object = is.readObject();
			is.close();
			XQELog.logConsole("retrieved object = " + object);
			
			return object;
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Returns null when no record exists for the ordinal's key; otherwise it returns a newly
	 * deserialized cell on each call.
	 */
	public ICell get(Number ordinal) {
		try {
			Record record = filer.readRecord(createKey(ordinal));
			if (record == null) return null;

			return (ICell) getObject(record.getValue());
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Collects every key from the filer's record set into a TreeSet when it is built. remove
	 * deletes the record for the key returned last from the filer, not from this snapshot.
	 */
	private final class SortedKeyIterator implements Iterator<Key> {

		private TreeSet<Key> keys = new TreeSet<Key>();

		private Key current;
		private Iterator<Key> iterator;

		private SortedKeyIterator() {
			try {
				RecordSet recordSet = filer.getRecordSet();
				while (recordSet.hasMoreRecords()) {
					Key key = recordSet.getNextKey();
					keys.add(key);
				}
			} catch (DBException e) {
				throw new XQERuntimeException(e);
			}
			iterator = keys.iterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Key next() {
			current = iterator.next();
			return current;
		}

		public void remove() {
			try {
				filer.deleteRecord(current);
			} catch (DBException e) {
				throw new XQERuntimeException(e);
			}
		}

	}

	/**
	 * Reads and deserializes the record for each key only when next is called.
	 */
	private final class CellIterator implements Iterator<ICell> {

		private SortedKeyIterator iterator;

		private CellIterator() {
			iterator = new SortedKeyIterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public ICell next() {
			try {
				Key key = iterator.next();
				Record record = filer.readRecord(key);
				return (ICell) getObject(record.getValue());
			} catch (DBException e) {
				throw new XQERuntimeException(e);
			}
		}

		public void remove() {
			iterator.remove();
		}
	}
	
	public Iterator<ICell> getCellIterator() {
		return new CellIterator();
	}

	/**
	 * Rebuilds each ordinal by deserializing the key bytes, since a key holds the serialized
	 * ordinal.
	 */
	private final class OrdinalIterator implements Iterator<Number> {
		private SortedKeyIterator iterator;

		private OrdinalIterator() {
			iterator = new SortedKeyIterator();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Number next() {
			Key key = iterator.next();
			return (Number) getObject(key);
		}

		@Override
		public void remove() {
			iterator.remove();
		}
	}
	
	public Iterator<Number> getOrdinalIterator() {
		return new OrdinalIterator();
	}
	
	public IBlockTupleStorage getStreamStorage() {
		// XindiceCellStorage cannot be used as a streaming cell storage
		return null;
	}

	/**
	 * An ordinal with no stored cell counts as not a calculation.
	 */
	public boolean isCalculationCell(Number ordinal) {
		Cell cell = (Cell)get(ordinal);
		return cell != null && cell.isCalculation();
	}

	/**
	 * Writes the serialized cell under the serialized ordinal and returns the cell that was passed
	 * in.
	 */
	public ICell put(Number ordinal, ICell cell) {
		XQELog.logConsole(ordinal + "," + cell);
		try {
			Key key = createKey(ordinal);
			Value value = createValue(cell);
			filer.writeRecord(key, value);
			return cell;
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Deletes the record for the ordinal; the return value is null in every case.
	 */
	public ICell remove(Number ordinal) {
		try {
			Key key = createKey(ordinal);
			filer.deleteRecord(key);
			return null;
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The filer's record count is narrowed to int.
	 */
	public int size() {
		try {
			return (int) filer.getRecordCount();
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The filer is closed and then dropped, so this storage cannot be read or written afterwards.
	 */
	public void release() {
		try {
			filer.close();
			filer.drop();
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
	}

	public boolean isSessionScope() {
		return false;
	}
}
