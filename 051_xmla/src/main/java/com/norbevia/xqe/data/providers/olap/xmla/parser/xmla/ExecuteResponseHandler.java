/*
 * Parses an XML for Analysis ExecuteResponse into a multidimensional dataset by dispatching its
 * sections to pluggable sub-handlers. consume moves to the return element, and consumeDatasetRoot
 * creates a new dataset for each root child. That dataset is handed to the OlapInfo, Axes and
 * CellData handlers just before each consumes its element, and any section whose handler is absent
 * is skipped. Sub-handlers are registered with this handler when set and unregistered when
 * replaced or released.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.parser.DelegatingComponentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.SimpleQNameAdvisor;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ExecuteResponseHandler extends DatasetAwareComponentHandler
{
	private static final QName EXECUTE_RESPONSE_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis", "ExecuteResponse");
	private static final QName EMPTY_ROOT_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis:empty", "root");
	private static final QName EMPTY_ROOT_QNAME_CSTYPO = new QName("urn:scshemas-microsoft-com:xml-analysis:empty", "root");
	private static final QName MDDATASET_ROOT_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis:mddataset", "root");

	private boolean consumedResponse = false;
	/**
	 * Both filters are copied into the OlapInfo handler only when that handler is set, so they
	 * must be set first. Later changes do not reach an already attached handler.
	 */
	private IPropertyFilter hierarchyPropertyFilter = null;
	private IPropertyFilter cellPropertyFilter = null;

	private OlapInfoHandler olapInfoHandler = null;
	private AxesHandler axesHandler = null;
	private CellDataHandler cellDataHandler = null;
	private MessagesHandler messagesHandler = null;

	public MessagesHandler getMessagesHandler()
	{
		return messagesHandler;
	}

	public void setMessagesHandler(MessagesHandler theMessagesHandler)
	{
		this.messagesHandler = theMessagesHandler;
	}

	public IPropertyFilter getHierarchyPropertyFilter()
	{
		return hierarchyPropertyFilter;
	}

	public void setHierarchyPropertyFilter(IPropertyFilter theFilter)
	{
		this.hierarchyPropertyFilter = theFilter;
	}

	public IPropertyFilter getCellPropertyFilter()
	{
		return cellPropertyFilter;
	}

	public void setCellPropertyFilter(IPropertyFilter theFilter)
	{
		this.cellPropertyFilter = theFilter;
	}

	public void registerAsDelegate(DelegatingComponentHandler handler)
	{
		handler.registerDelegate(this, new SimpleQNameAdvisor(EXECUTE_RESPONSE_QNAME));
	}

	public boolean hasConsumedResponse()
	{
		return this.consumedResponse;
	}

	public void setOlapInfoHandler(final OlapInfoHandler theOlapInfoHandler)
	{
		// The previous handler is unregistered before the new one is registered, so at most one is
		// attached; passing null just detaches it. The Axes and CellData setters below follow the
		// same pattern.
		if(null != olapInfoHandler)
			unregisterSubHandler(olapInfoHandler);

		if(null != theOlapInfoHandler)
		{
			registerSubHandler(theOlapInfoHandler);
			theOlapInfoHandler.setHierarchyPropertyFilter(hierarchyPropertyFilter);
			theOlapInfoHandler.setCellPropertyFilter(cellPropertyFilter);
		}
			
		olapInfoHandler = theOlapInfoHandler;
	}

	public void setAxesHandler(final AxesHandler theAxesHandler)
	{
		if(null != axesHandler)
			unregisterSubHandler(axesHandler);

		if(null != theAxesHandler)
			registerSubHandler(theAxesHandler);

		axesHandler = theAxesHandler;
	}

	public void setCellDataHandler(final CellDataHandler theCellDataHandler)
	{
		if(null != cellDataHandler)
			unregisterSubHandler(cellDataHandler);

		if(null != theCellDataHandler)
			registerSubHandler(theCellDataHandler);

		cellDataHandler = theCellDataHandler;
	}

	@Override
	protected void releaseImpl()
	{
		// Release detaches all three section handlers, whereas reset below keeps them attached for
		// the next response.
		setDataset(null);
		setOlapInfoHandler(null);
		setAxesHandler(null);
		setCellDataHandler(null);
	}

	@Override
	protected void resetImpl()
	{
		setDataset(null);
		consumedResponse = false;
	}

	@Override
	public void consume(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, EXECUTE_RESPONSE_QNAME);
		StaxUtil.moveToElement(reader, "return");
		consumeReturn(reader);
		consumedResponse = true;
	}

	private void consumeReturn(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, "return");
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// Only the mddataset root or either spelling of the empty root is accepted as a child
			// of return.
			if(	!StaxUtil.testOnStartElement(reader, MDDATASET_ROOT_QNAME) &&
					!StaxUtil.testOnStartElement(reader, EMPTY_ROOT_QNAME) &&
					!StaxUtil.testOnStartElement(reader, EMPTY_ROOT_QNAME_CSTYPO))
			{
				this.throwUnexpectedElementException(MDDATASET_ROOT_QNAME, reader.getName());
				continue;
			}

			consumeDatasetRoot(reader);
		}
	}

	private void consumeDatasetRoot(final XMLStreamReader reader) throws XMLStreamException
	{
		// Each root starts a new dataset, replacing any earlier one, and the sub-handlers then
		// write into this instance.
		dataset = new XMLADataset();
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// Sections are dispatched in document order, each handler receiving the current
			// dataset just before consuming its element.
			if(StaxUtil.testOnStartElement(reader, "OlapInfo"))
			{
				if(null != olapInfoHandler)
				{
					olapInfoHandler.setDataset(dataset);
					olapInfoHandler.consume(reader);
				}
				else
				{
					StaxUtil.skipElement(reader);
				}
			}
			else if(StaxUtil.testOnStartElement(reader, "Axes"))
			{
				if(null != axesHandler)
				{
					axesHandler.setDataset(this.dataset);
					axesHandler.consume(reader);
				}
				else
				{
					StaxUtil.skipElement(reader);
				}
			}
			else if(StaxUtil.testOnStartElement(reader, "CellData"))
			{
				if(null != cellDataHandler)
				{
					cellDataHandler.setDataset(this.dataset);
					cellDataHandler.consume(reader);
				}
				else
				{
					StaxUtil.skipElement(reader);
				}
			}
			else if(StaxUtil.testOnStartElement(reader, "Exception"))
			{
				// An Exception at dataset level is skipped and the remaining sections are still
				// parsed.
				StaxUtil.skipElement(reader);
			}
			else if(StaxUtil.testOnStartElement(reader, "Messages"))
			{
				if(null != messagesHandler)
					messagesHandler.consume(reader);
			}
			else
			{
				// skip unexpected element
				StaxUtil.skipElement(reader);
			}
		}
	}
}
