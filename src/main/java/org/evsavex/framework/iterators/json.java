package org.evsavex.framework.iterators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.simple.JSONValue;
import org.evsavex.framework.DataSource;
import org.evsavex.framework.ImexException;

/**
 * This class parses JSON data and iterates over the objects the data adaptor returns for it.
 * 
 * dataSource (optional) : If null then the source given to initIterator must be an InputStream.
 */
public class json extends ListData {

  /** optional source of the JSON data. Leave null to read from the given InputStream */
  protected DataSource dataSource = null;
  /**
   * Applies to both the given stream and the data source's stream.
   */
  private String encoding = "UTF-8";
  
  /**
   * Optional datasource, can be null
   * @return DataSource
   */
  public DataSource getDataSource()  {
    return dataSource;
  }
  /**
   * Encoding used to read the JSON data.
   * @return encoding
   */
  public String getEncoding() {
    return encoding;
  }

  /**
   * 
   * @see org.evsavex.framework.DataIterator#initIterator(Object)
   */
  @SneakyThrows
  public void initIterator(Object source) {
	BufferedReader r = null;  
    Object parsed = null;       
    try {
      // rewind streams that support it, in case they were read before
      try {
        // Only streams that support mark are rewound. A failed reset is printed and parsing
        // continues from the current position.
        if (source instanceof InputStream && ((InputStream)source).markSupported()) {
      	((InputStream)source).reset();  
        }
     	} catch (IOException e2) {
     	  e2.printStackTrace();
     	}
      
      if (dataSource == null) {
      	if (source instanceof InputStream) {
      		r = new BufferedReader(new InputStreamReader((InputStream)source,encoding));
      	}
      } else {
        r = new BufferedReader(new InputStreamReader(dataSource.getInputStream(source),encoding));
      }
      if (r!=null)
      {
       parsed = JSONValue.parse(r);
       // A null parse result counts as a failure.
       if (parsed == null)  throw new Exception("JSON Parse Exception");
      }
    } catch (Exception e2) {
      throw new ImexException(e2.getMessage());
    } finally {
      // Closing the reader also closes the underlying stream. parsed is null only when no reader was
      // opened, so the adaptor never gets a closed stream here.
      if (r != null)
       try {
         r.close();
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
    Object result = null;
    if (parsed != null) result = getDataAdaptor().get(parsed);
    else result = getDataAdaptor().get(source);
    
    Iterator iterator = null;
    if (result != null) {
      // A non-Iterable result is wrapped in a one-element list; a null result leaves the iterator
      // unchanged.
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

  
  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void setEncoding(String encoding) {
	this.encoding = encoding;
  }

}
