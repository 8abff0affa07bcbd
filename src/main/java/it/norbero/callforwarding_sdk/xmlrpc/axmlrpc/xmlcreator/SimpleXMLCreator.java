package it.norbero.callforwarding_sdk.xmlrpc.axmlrpc.xmlcreator;

/**
 * Wraps a single root element and prints it after an XML declaration. The root must be set before
 * toString is called.
 */
public class SimpleXMLCreator {
	
	private XmlElement rootElement;
	
	/**
	 * Set the root element
	 * @param root
	 */
	public void setRootElement(XmlElement root){
		rootElement = root;
	}
	
	/**
	 * Return the xml created by the SimpleXMLCreator
	 */
	@Override
	public String toString(){
		return "<?xml version=\"1.0\"?>\n"+
				rootElement.toString();
	}
	
}
