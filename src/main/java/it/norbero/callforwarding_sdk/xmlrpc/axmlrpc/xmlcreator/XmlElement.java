/*
 * Holds a named element with optional text content and child elements, and renders it as an XML
 * fragment by calling toString recursively, so each child writes itself between its parent's tags.
 */
package it.norbero.callforwarding_sdk.xmlrpc.axmlrpc.xmlcreator;

import java.util.ArrayList;
import java.util.List;

public class XmlElement {
	private String content;
	private List<XmlElement> children = new ArrayList<XmlElement>();
	private String name;
	
	public XmlElement(String name){
		this.name = name;
	}
	
	public void addChildren(XmlElement nestedElement){
		children.add(nestedElement);
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	@Override
	public String toString(){
		StringBuilder xmlElement = new StringBuilder();
		
		// Non-empty content wins: the children are then not written at all. An empty string counts
		// as no content.
		if(content != null && content.length()>0){
			//Create the node with the content
			xmlElement.append("\n<"+name+">"+content+"</"+name+">\n");
		}else{
			if(children.size()>0){
				xmlElement.append("\n<"+name+">");
				for(XmlElement el: children){
					xmlElement.append(el.toString());
				}
				xmlElement.append("</"+name+">\n");
			}else{
				//Create the empty node
				xmlElement.append("\n<"+name+"/>\n");
			}
		}
		
		return xmlElement.toString();
		
	}
	
}
