/*
 * SAX handler that collects File entries. Each start tag clears the text buffer, character data
 * accumulates in it, and closing Name, Size or LastModified tags copy the buffer into pending
 * fields. A closing File tag turns those fields into a FilelistData.
 */
package ixviLio.Server;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FilelistHandler extends DefaultHandler{

    private final ArrayList<FilelistData> list = new ArrayList<FilelistData>();
    private String name = null, size = null, lastModified = null;
    private final StringBuffer sb = new StringBuffer();
    
    
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
    	// Only text after the latest opening tag is kept; for <File><Name>a.mp4</Name> the buffer
    	// holds "a.mp4" when Name closes.
    	sb.delete(0, sb.length());
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
    	sb.append(ch, start, length);
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		// A parser without namespace processing (the JDK default) leaves localName empty.
		if (localName.length() == 0) localName = qName;
    	if(localName.contentEquals("File")){
    		list.add(new FilelistData(name, size, lastModified));
    		
    		// Resetting keeps the next File from inheriting this entry's values; a missing child
    		// stays null.
    		name = null;
    		size = null;
    		lastModified = null;
    	}else if(localName.contentEquals("Name")){
    		name = sb.toString();
    	}
    	else if(localName.contentEquals("Size")){
    		size = sb.toString();
    	}
    	else if(localName.contentEquals("LastModified")){
    		lastModified = sb.toString();
    	}
    }
    
    public ArrayList<FilelistData> getList(){
    	// Null, not an empty list, means no File element was closed.
    	return (list.isEmpty() ? null : list);
    }
}
