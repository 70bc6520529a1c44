/*
 * A command-line tool that dumps a persistent metadata cluster file, with an optional -v flag for
 * detail, plus helpers that write nodes as XML. nodeAsXML walks a node tree recursively. It writes
 * properties as tagged values, objects as an element wrapping their children, and links as an
 * element holding their source id, linked child name and query path. dumpNodeBegin and dumpNodeEnd
 * write the surrounding tags.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeProperty;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public final class MFWDumpPMC{

	public static void main(String[] args){

		// Accepts exactly 'file' or '-v file'; with two arguments the first must be -v.
		MFWException.ASSERT( args.length >= 1 && args.length <= 2,"Invalid use of argument, the acceptable pattern is '[-v] pmc-filePath'");

		String pmcFilePath = null;
		boolean detailed = false;

		if ( args.length == 1 )
			pmcFilePath = args[0];
		else{
			MFWException.ASSERT("-v".equals(args[0]), "Invalid option. The only acceptable option is '-v'");
			detailed = true;
			pmcFilePath = args[1];
		}

		try{
			MFWPersistentMetadataCluster.dump(pmcFilePath, detailed);

			System.out.println("Finished successfully!");

		}catch(Throwable th){
			// Any failure, including errors, is reported as a message on standard out rather than
			// rethrown.
			System.out.println("Failure! Excountered an exception:\n" + th.getMessage());
		}
	}

	private MFWDumpPMC(){}

	static void nodeAsXML(Writer osw, MFWNode aNode, boolean isDetailed) throws IOException{

		// Node types other than these three write nothing.
		switch(aNode.getInfo().getNodeType()){
		case MFWInfo.NODE_TYPE_PROPERTY: // property
			{
				MFWNodeProperty aProp = (MFWNodeProperty) aNode;
				String propValue = aProp.getValue();
				// A property with a null value produces no output at all.
				if ( propValue != null )
					osw.write(MFWStringHelper.escapeAndTagStr(aNode.getName(), propValue));
			}
			break;

		case MFWInfo.NODE_TYPE_OBJECT: // object
			{
				dumpNodeBegin(osw, aNode, isDetailed);

				MFWNodeObject anObj = (MFWNodeObject) aNode;

				List<MFWNode> vChildren = anObj.getChildNodes();

				for ( MFWNode aChild : vChildren)
					nodeAsXML(osw, aChild, isDetailed);			

				dumpNodeEnd(osw, aNode);
			}
			break;

		case MFWInfo.NODE_TYPE_LINK: // link
			{
				MFWNodeLink aLink = (MFWNodeLink) aNode;

				dumpNodeBegin(osw, aNode, isDetailed);
				osw.write(MFWStringHelper.escapeAndTagStr("linkSourceID", Integer.toString(aLink.getLinkSourceID())));
				osw.write(MFWStringHelper.escapeAndTagStr("linking", MFWModelRes.getInstance().getResource(aLink.getLinkChildRID())));
				osw.write(MFWStringHelper.escapeAndTagStr("queryPath", aLink.getQuerySpec().getXPathQuery()));

				dumpNodeEnd(osw, aNode);
			}
		}
	}

	private static void dumpNodeBegin(Writer osw, MFWNode aNode, boolean isDetailed) throws IOException{
		osw.write('<');
		osw.write(aNode.getName());
		// In detailed mode, persistent objects and links gain a pos attribute holding their
		// position, e.g. <obj pos="120">; other nodes get none.
		if ( isDetailed ){
			if ( aNode instanceof MFWNodeObjectPrst ){
				osw.write(" pos=\"");
				osw.write(Integer.toString(((MFWNodeObjectPrst)aNode).getPosition()));
				osw.write('\"');
			} else if ( aNode instanceof MFWNodeLinkPrst){
				osw.write(" pos=\"");
				osw.write(Integer.toString(((MFWNodeLinkPrst)aNode).getPosition()));
				osw.write('\"');
			}
		}	
		osw.write('>');
	}

	private static void dumpNodeEnd(Writer osw, MFWNode aNode) throws IOException{
		osw.write("</");
		osw.write(aNode.getName());
		osw.write('>');
	}
}
