/*
 * Collects the fields of a server XML reply during SAX parsing so they can be read through getters
 * afterwards. The text buffer is cleared at every start tag and filled by characters. Each end tag
 * then stores the buffer into the field matching the element name. Strings keep the last matching
 * element's text and stay null if the element never appears. The three flags can only turn true.
 */
package ixviLio.Server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerHandler extends DefaultHandler {
	
	private final StringBuffer sb = new StringBuffer();
	
	private String version = null;
	private boolean contentUpdate = false;
	private boolean programUpdate = false;
	private String datetime = null;
	private boolean state = false;
	private String domain = null;
	private String path = null;
	
	@Override
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts) throws SAXException {

		// Because of this reset, an element's value is only the text after the most recent start
		// tag; for a leaf element that is its own text.
		sb.delete(0, sb.length());
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

		// SAX may deliver one text node in several calls, so the pieces are appended.
		sb.append(ch, start, length);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// A parser without namespace processing (the JDK default) leaves localName empty.
		if (localName.length() == 0) localName = qName;
		
		if( localName.contentEquals("version") ) {
			version = sb.toString();
		}
		else if( localName.contentEquals("Content_Update") ) {
			
			// Only the exact text "Y" sets the flag; "y" or " Y" leave it false, since no trimming
			// is done.
			if( sb.toString().contentEquals("Y") )
				contentUpdate = true;
		}
		else if( localName.contentEquals("Program_Update") ) {
			
			if( sb.toString().contentEquals("Y") )
				programUpdate = true;
		}
		else if( localName.contentEquals("state") ) {
			
			// Only the exact text "true" sets the flag.
			if( sb.toString().contentEquals("true") ) 
				state = true;
		}
		else if( localName.contentEquals("domain") ) {
			domain = sb.toString();
		}
		else if( localName.contentEquals("path") ) {
			path = sb.toString();
		}
		
		else if( localName.contentEquals("datetime") ) {
			datetime = sb.toString();
		}
	}

	public String getVersion() {
		
		return version;
	}
	
	public boolean getContentUpdate() {
		
		return contentUpdate;
	}
	
	public boolean getProgramUpdate() {
		
		return programUpdate;
	}

	public boolean getState() {
		
		return state;
	}

	public String getSvrDomain() {
		
		return domain;
	}
	
	public String getSvrPath() {
		
		return path;
	}
	
	public String getDatetime() {
		
		return datetime;
	}
}
