/*
 * Builds a list of import and export configuration objects from an XML document as a SAX content
 * handler. startElement creates one config object per known element, fills it through reflective
 * String setters named after the attributes, links it to its parent and pushes it onto tracking
 * lists, and endElement pops the same lists. currentObjects holds the nearest parent for
 * properties, currentElements holds the open import, export, record or field for actions, and
 * currentProperties holds nested properties. getConfig returns the top-level objects once parsing
 * ends.
 */
package org.evsavex.framework.xml;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Imex;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlContentHandler extends DefaultHandler{
	/**
	 * Read once in the static block; if reading the parameter throws, it stays false and unknown
	 * attributes are silently ignored.
	 */
	static private boolean strict=false;
	private List imexObjs = new ArrayList();
	private ImportConfig importObj;
	private ExportConfig exportObj;
	private RecordConfig record;
	private FieldConfig field;
	private StatementConfig statement;
	private Script script;
	private StringBuffer scriptBuffer=new StringBuffer();
	private ActionConfig action;
	private ComponentConfig component;
	private List currentElements = new ArrayList();
	private List currentObjects = new ArrayList();
	private List<Property> currentProperties = new ArrayList();
	static
	{
		try{
			if ("true".equals(Imex.getParam("imex.strict.parsing", "false")))
			{
				strict=true;
			}
		}
		catch (Exception e) {
		}
	}
	
	public XmlContentHandler(){
		
	}
	
	private String getPropertyName(String s) {
		// Lowercases only the first character, so "FieldName" becomes "fieldName"; an empty string
		// makes substring throw.
		return s.substring(0, 1).toLowerCase() + s.substring(1);
	}
	
	public static void main(String[] args) throws IOException, SAXException {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(new XmlContentHandler());
		reader.parse("bin/testExport.xml");
		
		
	}
	
	private void setupObjectFromAttributes(Object obj, Attributes attributes){
		for (int i = 0; i < attributes.getLength(); i++) {
			try {
				Method m;
				// The setter name comes from the attribute name with its first letter uppercased,
				// so attribute "classtype" calls setClasstype(String); a missing setter or a
				// non-String parameter lands in the catch.
				m = obj.getClass().getMethod("set" + attributes.getLocalName(i).substring(0, 1).toUpperCase()+attributes.getLocalName(i).substring(1), new Class[]{String.class});
				m.invoke(obj, new Object[]{attributes.getValue(i)});
			} catch (Exception e) {
				if (strict)
					throw new RuntimeException("Attribute not found in object:" + attributes.getLocalName(i));
			}
		}
	}
	
	public void characters(char[] ch,
                           int start,
                           int length){

		// All text is appended, including whitespace between elements; only the reset at each
		// script start keeps the script value limited to that element's text.
		scriptBuffer.append(new String(ch,start,length));	
	}

	public void endElement(String uri,
                           String localName,
                           String qName){
		// Matches startElement, which also skips empty names, so nothing is popped for them.
		if(localName.trim().equals("")) return;
		// property, script and imex are never pushed onto currentObjects, while every other
		// accepted element is pushed once, so only those others may pop here.
		if (!localName.equals("property") && !localName.equals("script") && !localName.equals("imex")){
			currentObjects.remove(currentObjects.size()-1);
		}
		if (localName.equals("import") || localName.equals("export") || localName.equals("record") || localName.equals("field")){
			currentElements.remove(currentElements.size()-1);
		}
		if (localName.equals("script")){
			// The stored value is the text collected since the script started, trimmed.
			script.setValue(scriptBuffer.toString().trim());
		}
		if (localName.equals("statement")){
			// Clearing the statement makes later actions attach to the enclosing import, export,
			// record or field instead.
			this.statement = null;
		}
		if (localName.equals("property")){
			// remove the current property, setting fiddling can begin on the parent
			this.currentProperties.remove(currentProperties.size()-1);
		}
		
	}
	
	public List getConfig(){
		return imexObjs;
	}

	public void startElement(String uri,
                             String localName,
                             String rawName,
                             Attributes attributes) throws SAXException{
		if (localName.equals("imex")){
			return;
		}
		else if (localName.equals("export")){
			// Nulling importObj lets record and statement tell which kind of config is open.
			exportObj = new ExportConfig();
			importObj = null;
			imexObjs.add(exportObj);
			setupObjectFromAttributes(exportObj, attributes);
			currentObjects.add(exportObj);
			currentElements.add(exportObj);
		}
		else if (localName.equals("import")){
			importObj = new ImportConfig();
			exportObj = null;
			imexObjs.add(importObj);
			setupObjectFromAttributes(importObj, attributes);
			currentObjects.add(importObj);
			currentElements.add(importObj);
		}
		else if (localName.equals("record")){
			// The record joins whichever of import or export opened last; a record before either
			// fails with a null pointer.
			record = new RecordConfig();
			(exportObj!=null?exportObj.getRecord():importObj.getRecord()).add(record);
			setupObjectFromAttributes(record, attributes);
			currentObjects.add(record);
			currentElements.add(record);
		}
		else if (localName.equals("field")){
			field = new FieldConfig();
			record.getField().add(field);
			setupObjectFromAttributes(field, attributes);
			currentObjects.add(field);
			currentElements.add(field);
		}
		else if (localName.equals("statement")){
			statement = new StatementConfig();
			// The default depends on the open config, and a classtype attribute can override it
			// because attributes are applied afterwards.
			statement.setClasstype(importObj!=null?"UpdateStatement":"SelectStatement");
			record.getStatement().add(statement);
			setupObjectFromAttributes(statement, attributes);
			currentObjects.add(statement);
		}
		else if (localName.equals("script")){
			scriptBuffer = new StringBuffer();
			script = new Script();
			setupObjectFromAttributes(script, attributes);
			// A script outside a statement fails, since statement is null there.
			statement.setScript(script);
		}
		else if (localName.equals("component")){
			component = new ComponentConfig();
			// A component outside any property fails with an index error.
			currentProperties.get(currentProperties.size()-1).setComponent(component);
			setupObjectFromAttributes(component, attributes);
			currentObjects.add(component);
		}
		else if (localName.equals("property")){
			Property p = new Property();
			currentProperties.add(p);
			setupObjectFromAttributes(p, attributes);
			try {
				Object parentObj = currentObjects.get(currentObjects.size()-1);
				// The parent is the innermost pushed object, which must offer a no-argument
				// getProperty returning a List.
				Method reader = parentObj.getClass().getMethod("getProperty", new Class[]{});
				List props = (List)reader.invoke(parentObj,new Object[]{});
				props.add(p);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SAXException(e.getMessage());
			}
		}
		else if (localName.equals("action")){
			action = new ActionConfig();
			setupObjectFromAttributes(action, attributes);
			List actions;
			// Checks run in order: the innermost property wins, then an open statement, else the
			// innermost import, export, record or field.
			if (currentProperties.size()>0){
				// we're in a property
				Property prop = this.currentProperties.get(this.currentProperties.size()-1);
				action.setPropertyName(prop.getName());
				actions = prop.getAction();
				actions.add(action);
			}
			else if (statement==null){
				// we're in import/export
				try {
					Object parentObj = currentElements.get(currentElements.size()-1);
					Method reader = parentObj.getClass().getMethod("getAction", new Class[]{});
					actions = (List)reader.invoke(parentObj,new Object[]{});
					actions.add(action);
				} catch (Exception e) {
					e.printStackTrace();
					throw new SAXException(e.getMessage());
				}
			}
			else {
				// we're in a statement
				action.setStatement("true");
				actions = statement.getAction();
				actions.add(action);
			}
			// Pushed so a property nested in this action attaches to it.
			currentObjects.add(action);
		}
		else {
			// elements with an empty name are skipped
			if (localName.trim().equals("")) return;
			// Any unknown element name aborts parsing.
			throw new SAXException("Invalid iMex config node: " + localName);
		}
		
	}

}
