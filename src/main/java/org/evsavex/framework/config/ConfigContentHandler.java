/*
 * Builds an ImexConfig from a SAX parse of the configuration XML. startElement creates the
 * matching config object and fills it from its attributes through reflection, then adds it to the
 * current ImexConfig. characters collects element text, and endElement copies it into the
 * connection most recently started. The imex element must come first, because every other element
 * adds to the object it creates. Its end tag calls loadParams, so the lookup maps are built only
 * after every list is complete.
 */
package org.evsavex.framework.config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigContentHandler extends DefaultHandler {
    private Connection connection;
    private String currentElement;

    private ImexConfig imex;
    private ImexConfig.Job job;
    private ImexConfig.Lock lock;
    private Param param;
    private ImexConfig.Singleton singleton;
    /**
     * Used as a set of job names already accepted; the stored values are never read.
     */
    private HashMap jobNames = new HashMap();
    /**
     * Counts every job or thread element started, duplicates included, and feeds the generated
     * "#n" names.
     */
    private int jobIndex = 0;
    private StringBuffer stringBuffer = new StringBuffer();
    private Log log = LogFactory.getLog("imex.config");

    /**
     * Each attribute name is mapped to a one-String setter by uppercasing only its first letter,
     * so "maxConnections" calls setMaxConnections. An attribute with no such setter, or a setter
     * that throws, is logged and skipped, and the remaining attributes are still applied.
     */
    private void setupObjectFromAttributes(Object obj, Attributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            try {
                Method m = obj.getClass().getMethod("set" + (attrs.getLocalName(i).substring(0, 1).toUpperCase() +
                        attrs.getLocalName(i).substring(1)), new Class[]{String.class});

                m.invoke(obj, new Object[]{attrs.getValue(i)});
            } catch (Exception e) {
                e.printStackTrace();
                log.error("", e);
            }
        }
    }

    public void characters(char[] ch,
                           int start,
                           int length) {
        // The parser may deliver one element's text in several chunks, so text is appended rather
        // than replaced.
        stringBuffer.append(new String(ch, start, length));
    }

    public void endElement(String uri,
                           String localName,
                           String qName) {
        // Uses whichever connection element started last; these text elements must appear after a
        // connection element.
        if (localName.equals("dialect")) {
            connection.setDialect(stringBuffer.toString());
        } else if (localName.equals("driver")) {
            connection.setDriver(stringBuffer.toString());
        } else if (localName.equals("url")) {
            connection.setUrl(stringBuffer.toString());
        } else if (localName.equals("user")) {
            connection.setUser(stringBuffer.toString());
        } else if (localName.equals("password")) {
            connection.setPassword(stringBuffer.toString());
        } else if (localName.equals("maxConnections")) {
            connection.setMaxConnections(stringBuffer.toString());
        } else if (localName.equals("connectionTime")) {
            connection.setConnectionTime(stringBuffer.toString());
        } else if (localName.equals("context")) {
            connection.setContext(stringBuffer.toString());
        }else if (localName.equals("imex")) {
            imex.loadParams();
        }else if (localName.equals("job") || localName.equals("thread")) {
            // Clearing the job makes any later param elements go to the global list.
            job = null;
        }
    }

    public ImexConfig getConfig() {return imex;}

    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attrs) throws SAXException {
        currentElement = localName;



        if (localName.equals("imex")) {
            imex = new ImexConfig();
        } else if (localName.equals("param")) {
            param = new Param();
            setupObjectFromAttributes(param, attrs);
            // A param nested in a job belongs to that job; otherwise it is global.
            if (job!=null)
                job.getParams().add(param);
            else
                imex.getParam().add(param);
        } else if (localName.equals("lock")) {
            lock = new ImexConfig.Lock();
            setupObjectFromAttributes(lock, attrs);
            imex.getLock().add(lock);
        } else if (localName.equals("singleton")) {
            singleton = new ImexConfig.Singleton();
            setupObjectFromAttributes(singleton, attrs);
            imex.getSingleton().add(singleton);
        } else if (localName.equals("connection")) {
            connection = new Connection();
            setupObjectFromAttributes(connection, attrs);
            imex.getConnection().add(connection);
        } else if (localName.equals("job") || localName.equals("thread") ) {
            job = new ImexConfig.Job();
            jobIndex++;
            setupObjectFromAttributes(job, attrs);
            // An unnamed job is named from jobIndex; the third job or thread element gets "#3"
            // even if earlier ones were skipped.
            if ("".equals(job.getName().trim()))
                job.setName("#" + jobIndex);
            // A duplicate is left out of the config, but job still points at it, so its nested
            // params attach to the discarded job.
            if (jobNames.get(job.getName()) != null) {
                log.error("job name " + job.getName() + " is not unique, the job is being ignored");
                return;
            } else
                jobNames.put(job.getName(), new Object());

            imex.getJob().add(job);
        } else if (localName.equals("user") ||
                localName.equals("password") ||
                localName.equals("url") ||
                localName.equals("driver") ||
                localName.equals("dialect") ||
                localName.equals("maxConnections") ||
                localName.equals("connectionTime") ||
                localName.equals("context")) {
            // Starts a fresh buffer so that endElement sees only this element's text and not any
            // earlier text.
            stringBuffer = new StringBuffer();
        } else {
            // Any other element name aborts the parse.
            throw new SAXException("Invalid iMex cfg node: " + localName);
        }
    }
}
