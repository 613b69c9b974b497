package org.evsavex.framework.iterators;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import lombok.SneakyThrows;

import org.evsavex.framework.DataSource;
import org.evsavex.framework.ImexException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class unmarshals XML data with classes compiled from an XML Schema and iterates over the objects
 * the data adaptor returns for them. Please use the JAXB compiler to generate source code classes for the
 * given objects.
 * 
 * bindPackage gives the Java packages' name of the compiled objects. Please make sure
 * that all classes on that package were properly compiled from an XML schema file.
 * 
 * dataSource (optional) : If null then the source given to initIterator must be an InputStream.
 * 
 * Parse errors are logged with their position, if known, and raised as ImexException.
 */
public class XML extends ListData {

  /**
   * Passed to JAXBContext.newInstance as the context path, so it must be set before any data is
   * parsed.
   */
  protected String bindPackage = null;
  /** optional source of the XML data. Leave null to read from the given InputStream */
  protected DataSource dataSource = null;

  /**
   * method getBindPackage
   * @return String
   */
  public String getBindPackage() {
    return bindPackage;
  }

  /**
   * Optional XML data source, can be null
   * @return DataSource
   */
  public DataSource getDataSource() {
    return dataSource;
  }


  /**
   * initIterator
   */
  @SneakyThrows
  public void initIterator(Object source) {
    Object parsed = null;
    try {
      // With no data source and a source that is not an InputStream, nothing is parsed and the
      // data adaptor receives the raw source.
      if (dataSource==null) {
        if (!(source instanceof InputStream)) {
          parsed = null; 
        } else { 
          JAXBContext jaxbContext = JAXBContext.newInstance(bindPackage);
          Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
          parsed = unmarshal(unmarshaller, (InputStream)source);
        }
      } else {
        JAXBContext jaxbContext = JAXBContext.newInstance(bindPackage);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // The source is handed to the data source, and the stream it returns is what gets parsed.
        parsed = unmarshal(unmarshaller, dataSource.getInputStream(source));
      }
    } catch (JAXBException e1) { 
     // log the position of the parse error if there is one
     try {
        // If the linked exception is missing or is not a SAXParseException, the cast or field
        // access throws and is swallowed, so only the position logging is skipped.
        SAXParseException exception = (SAXParseException)e1.getLinkedException();
            String message =  "\n  Line number: "    + exception.getLineNumber() +
                              "\nColumn number: "    + exception.getColumnNumber()   +
                              "\n Public ID: "  + exception.getPublicId() +
                              "\n System ID: " + exception.getSystemId() ;
        if (log != null) log.info(exception + message);
      } catch ( Exception e2 ) { 
      }
      // Only the message is carried over, not the JAXB exception itself.
      throw new ImexException(e1.getMessage());                    
    } catch (Exception e2) {
     e2.printStackTrace();
     throw new ImexException(e2.getMessage());
    }
    Object result = null;
    // The adaptor gets the unmarshalled object when there is one, otherwise the original source.
    if (parsed != null) result = getDataAdaptor().get(parsed);
    else
      result = getDataAdaptor().get(source);
    Iterator iterator = null;
    // A null result leaves the iterator field as it was; a non-Iterable result becomes a
    // one-element list.
    if (result != null) {
      if (result instanceof Iterable) {
        iterator = ((Iterable)result).iterator();
      } else {
        List l = new ArrayList();
        l.add(result);
        iterator = l.iterator();
      }
      this.iterator = iterator;
    }
  }

  /**
   * Unmarshals the stream with a parser that does not resolve external entities.
   */
  private static Object unmarshal(Unmarshaller unmarshaller, InputStream stream) throws Exception {
    // Namespace awareness is needed for namespaced elements to match the bound classes. With
    // external entities turned off, the parser does not load entity content from outside the
    // document. A parser that rejects these features fails the whole init with ImexException.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    XMLReader xmlReader = factory.newSAXParser().getXMLReader();
    // Wrapping the reader in a SAXSource makes JAXB parse with this configured reader.
    return unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(stream)));
  }

  /**
   * Optional set bindPackage
   * @param bindPackage
   */
  public void setBindPackage(String bindPackage) {
    this.bindPackage = bindPackage;
  }

  /**
   * Optional set data source
   * @param dataSource 
   */
  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

}
