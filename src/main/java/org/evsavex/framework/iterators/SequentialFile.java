package org.evsavex.framework.iterators;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.ImexException;

/**
 * This class is a Sequential File reader. The iterator returns Strings from a Sources file one line at a time.
 */
public class SequentialFile extends BaseComponent implements DataIterator {

  /** Default Encoding is UTF-8 */
  private String encoding ="UTF-8";
  /** Full qualified file name. In JAR files please add the full package prefix */
  private String file =null;

  /**
   * Stays null until initIterator opens a stream; next() checks inited rather than this field.
   */
  BufferedReader reader = null;
  boolean inited = false;


  
  /**
   * @see  org.evsavex.framework.DataIterator#getContext()
   */
  public Component getContext() {
    
    // There is no context: this always returns null and setContext ignores its argument.
    return null;
  }
  
  /**
   * One of the Java internal Encodings
   * @return encoding
   */
  public String getEncoding() {
    return encoding;
  }

  /**
   * file name
   * @return file
   */
  public String getFile() {
    return file;
  }

  /**
   * initIterator
   * @param source the InputStream to read when no file is set
   * @see  org.evsavex.framework.DataIterator#initIterator(Object)
   */
  @SneakyThrows
  public void initIterator(Object source) {
    try {
     	// With no file set, the source must be an InputStream; any other type fails the cast and
     	// is rethrown as ImexException.
     	if (file==null) {
  	       	InputStream ip = (InputStream)source;
  	       	reader = new BufferedReader(new InputStreamReader(ip,encoding));
      } else {
        // try the class path first, then the file system
        try {
          // getResourceAsStream returns null for a missing resource, so InputStreamReader throws
          // NullPointerException and the catch falls back to the file system. A name without a
          // leading "/" resolves against this class's package.
          reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(file),encoding));	
        } catch (Exception e1) { 
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),encoding));
        } 
      } 

      
  	// Set only after a reader was opened; if both attempts fail it stays false.
  	inited = true;
    } catch (Exception e) {
  	log.error(e);
      ImexException nex = new ImexException(e.getMessage());
      nex.initCause(e);
      throw nex;
    }
  }
 
  /**
   * next
   * @return The Lines
   * @see  org.evsavex.framework.DataIterator#next()
   */
  @SneakyThrows
  public Object next() {
    if (!inited) { 		   
       throw new ImexException("iterator is not initialized");	 
    }
    try { 
      // readLine returns null at end of input, so null marks the end of the lines.
      return reader.readLine();       	
    } catch (Exception e) {
      if (e instanceof ImexException) {
        throw ((ImexException)e);
      }
      log.error("",e);
      ImexException nex = new ImexException(e.getMessage());
      nex.initCause(e);	
      throw nex;
    }	
  }

  /**
   * @see  org.evsavex.framework.DataIterator#setContext(Component)
   */
  public void setContext(Component context) {
    
  }

  /**
   * setEncoding
   * @param encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * setFile
   * @param file
   */
  public void setFile(String file) {
    this.file = file;
  }

}
