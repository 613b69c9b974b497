/*
 * Holds process-wide framework state in static fields: the parsed XML configuration, the
 * class-loader mode derived from it, the root directory, runtime parameters set in code,
 * per-thread string attributes and a weak map from components to their extensions. The static
 * initializer loads the configuration first, so the getParam calls that follow can read it.
 * Configuration reads go through getImexConfig, which reparses a file on disk only when its
 * modification time is newer than the last parse. Field lookups resolve dotted names such as
 * "sub.field" by asking the record's parent component for the sibling record named before the dot.
 */
package org.evsavex.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.evsavex.framework.config.ConfigContentHandler;
import org.evsavex.framework.config.ImexConfig;
import org.evsavex.framework.field.Field;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Imex {
	public static final String FW_PACKAGE_NAME = "org.evsavex.framework.";
    /**
     * Modification time of the config file at its last parse; zero means nothing has been parsed
     * yet, so any existing file counts as newer.
     */
    protected static long configTimestamp = 0;
    protected static ImexConfig iMexConfig = null;
    protected static String deploymentMode = "system";
    protected static int classLoaderMode = 1; // 2 when the "system" class loader is configured
    /**
     * Filled by setParam and read by getRuntimeParam; kept apart from the XML settings that
     * getParam reads.
     */
    public static HashMap<String, String> runtimeConfig = new HashMap<String, String>();
    public static String rootDir ="";
	/**
	 * Maps components to WeakReferences of their extensions; WeakHashMap holds its keys weakly, so
	 * an entry can disappear once its component is unreachable elsewhere.
	 */
	public static WeakHashMap weakMap = new WeakHashMap();
	
	static{
   	    // If the config cannot be loaded, getImexConfig returns null, getParam then falls back to
   	    // "system", and classLoaderMode becomes 2.
   	    try {
			  getImexConfig();
			  deploymentMode = getParam("class.loader", "system");
			  if(deploymentMode.equals("system"))
				 classLoaderMode = 2;
        }catch(Exception e){
             e.printStackTrace();
        }
        try{
			  // With no imex.root setting, the working directory is found by resolving the
			  // relative path "root" and cutting those four characters off, e.g. /opt/app/root
			  // becomes /opt/app/.
			  String sysVal = Imex.getParam("imex.root", "");
			  if (sysVal.equals("")){
				  	sysVal = new File("root").getAbsolutePath().toString();
			  	  	rootDir = sysVal.substring(0,sysVal.length()-("root".length()));

			  }else{
			  	  // A configured root may be relative; it is resolved against the working
			  	  // directory.
			  	  rootDir = Imex.getParam("imex.root", "");
			  	  rootDir = new File(rootDir).getAbsolutePath();

			  }

		      // Ensures a trailing separator so callers can append file names directly to rootDir.
		      if ((rootDir.endsWith("/")==false) && (rootDir.endsWith("\\")==false)){
		       	   rootDir=rootDir+File.separator;
			  }
			  
			  System.out.println("iMex root:" + rootDir);
		}catch(Exception e){
			   e.printStackTrace();
		}
	}
    /**
     * Only a WeakReference to the extension is stored, so it stays reachable through
     * getComponentExtension only while something else also holds it.
     */
    public static void addComponentExtension(Object component,ComponentExtension ext){
        weakMap.put(component,new WeakReference(ext));

    }
    /**
     * Reads from the calling thread's own map, so values set by setAttribute on one thread are not
     * seen on another; an unset key gives null.
     */
    public static String getAttribute(String s){
		  return threadAttrs.get().get(s);
	}

	/**
	 * Maps key k through the component's extension to a field name, then finds it in the
	 * extension's record; "addr.city" finds record "addr" among that record's siblings and field
	 * "city" inside it. Returns null when k is null, no extension is registered or the key has no
	 * binding. A dot at position zero is not treated as a separator.
	 */
	public static Field getBoundField( Object component, String k ) {
		if ( k != null && getComponentExtension(component) != null ) {
			Record record = getComponentExtension(component).getRecord();
			String s = getComponentExtension(component).getBoundField(k);

			if ( s == null )
				return null;
			else if ( s.indexOf('.') > 0 ){
				Record subRecord =
					(Record) ( (ImexComponent) record.getParentComponent() ).getElementById( s.substring( 0, s.indexOf( '.' ) ) );
				return (Field)subRecord.getElementById( s.substring( s.indexOf( '.' ) +1 ) );
			}else
			   return (Field)record.getElementById(s);
		}
		return null;
	}

	/**
	 * Null when the field cannot be found or holds no value.
	 */
	public static Object getBoundPropertyValue( Object component, String k ){
		Field boundField = getBoundField( component, k );
		return ( boundField == null || boundField.getValue() == null ? null : boundField
				.getValue() );
	}

    /**
     * Null both when no extension was registered and when the weakly held extension has been
     * collected.
     */
    public static ComponentExtension getComponentExtension(Object component){
       WeakReference ref = (WeakReference)weakMap.get(component);
	   return ref!=null?(ComponentExtension)ref.get():null;
    }

	/**
	 * Same dotted-name rule as getBoundField, but the record is the component's context record and
	 * the name is given directly; a null name gives null.
	 */
	public static Field getField( BaseComponent comp, String fieldName ) {
		if ( fieldName == null ) return null;

		Record record = comp.getContextRecord();
		if ( fieldName.indexOf( '.' ) > 0 ) {
			Record subRecord =
				(Record) ( (ImexComponent) record.getParentComponent() ).getElementById( fieldName.substring( 0, fieldName.indexOf( '.' ) ) );
			fieldName = fieldName.substring( fieldName.indexOf( '.' ) +1 );
			record = subRecord;
		}

		return (Field) record.getElementById( fieldName );
	}

    /**
     * With empty type, subType and classProp, the framework package is tried first, then the name
     * as given.
     */
    public static Class getIClass(String className) throws ClassNotFoundException{
		  return getIClass("",className,"","");
	}

	/**
	 * Tries the framework package plus subType, then className as given, then classProp + "." +
	 * className. E.g. subType "field" and className "X" first try "org.evsavex.framework.field.X". A
	 * null className resolves type instead.
	 */
	public static Class getIClass(String type, String className, String subType, String classProp) throws ClassNotFoundException{
    	Class cl = null;
		// An empty subType adds no package segment, so className is tried directly under the
		// framework package.
		String packageName = subType.equals("")?"":subType+".";
  	 	if(className!=null){
			 	try{
         return Class.forName(FW_PACKAGE_NAME + packageName + className);
				}catch(ClassNotFoundException cle){
          //We need to obtain ClassNotFound, so we know that we should try different packages
		  		}
	  	}
		if ( className != null ) {
			try {
				return Class.forName(className);

			}catch(Throwable cle){
  			// swallow - class not found or others.
  		}
  	}
  	if (className != null){
			try {
				return Class.forName(className);
			}catch(ClassNotFoundException cle){
  			// ignore - class not found.
  		}
		}
  	if (className != null){
			try {
				return Class.forName(classProp + "." + className);
			}catch(Throwable cle){
  			// swallow - class not found or others.
  		}
		}
  	// Only when className is null is type looked up, and only under the framework package.
  	if ( className == null ) {
			try {
				cl = Class.forName(FW_PACKAGE_NAME + packageName + type);
			}catch(ClassNotFoundException cle){
  			// ignore - class not found.
		}
  	}

  	if(cl != null)
  	  return cl;
  	// Reached when every attempt failed; the message is null when className was null.
  	throw new ClassNotFoundException(className);
	}

	public static ImexConfig getImexConfig(){
		 return getImexConfig(false);
	}
	/**
	 * Parses only on first use or when forced; the location comes from the imex.cfg.xml system
	 * property, defaulting to a file of that name. An existing file is read in preference to a
	 * classpath resource of the same name. Any exception is printed and gives null, leaving the
	 * previously loaded config in the field.
	 */
	public static ImexConfig getImexConfig(boolean force){
		try{
		    if ( force || iMexConfig == null ){
		      String configURI = System.getProperty("imex.cfg.xml");
				  if (configURI == null || (configURI != null && "".equals(configURI)) ){ //has no -Dimex.cfg.xml
		    		    configURI = "imex.cfg.xml";
  				}
  				File configFile = new File(configURI);
 					if(configFile.exists()){ //config overrides path
      				  // Even a forced reload skips parsing when the file has not changed since the
      				  // last parse.
      				  if(configFile.lastModified()>configTimestamp){
			       	  	 XMLReader xr = XMLReaderFactory.createXMLReader();
			       	  	 // External entities are turned off so the parser does not fetch outside
			       	  	 // resources.
			       	  	 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			       	  	 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			       	  	 ConfigContentHandler handler = new ConfigContentHandler();
                 xr.setContentHandler(handler);
                 FileInputStream inp = new FileInputStream(configFile);
			       	  	 xr.parse(new InputSource(inp));
			       	  	 // The timestamp is stored only after a successful parse, so a failed
			       	  	 // parse is attempted again on a later forced call or while no config is
			       	  	 // loaded.
			       	  	 configTimestamp = configFile.lastModified();
			       	  	 iMexConfig = handler.getConfig();

      				  }
      			} else {
      				XMLReader xr = XMLReaderFactory.createXMLReader();
      				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    ConfigContentHandler handler = null;
                    handler = new ConfigContentHandler();
      				xr.setContentHandler(handler);
      				// Classpath fallback, looked up from the classpath root; no timestamp is kept,
      				// so each forced call reparses it.
      				InputStream inp = Imex.class.getResourceAsStream("/"+configURI);
      				xr.parse(new InputSource(inp));
      				iMexConfig = handler.getConfig();
  				}
    		// Recomputed whenever a load is attempted, so a changed class.loader value takes
    		// effect.
    		deploymentMode = getParam("class.loader", "system");
    		if(deploymentMode.equals("system"))
    			classLoaderMode = 2;
    		else
    			classLoaderMode = 1;
 			}
	}catch(Exception e){
		   e.printStackTrace();
		   return null;
	}
    return  iMexConfig;
	}

	  public static String getParam(String name){
		   return getParam(name,null);
	}
    /**
     * Get configuration parameter from iMex framework settings file.
    */
    public static String getParam(String name, String defaultValue){
	  String v ;
	  try{
			v = getImexConfig().getParam(name);
	   }catch(Exception e){
			return defaultValue;
	   }
	  return (v==null?defaultValue:v);
	}

/**
 * Splits on dots into up to four parts, filled in order as file, process, record and field; extra
 * parts are ignored and missing ones left unset. E.g. "f.p.r" sets file f, process p and record r.
 * Consecutive dots give no empty parts, because StringTokenizer skips them.
 */
public static QName getQName(String qname){

	    QName retQName = new QName();
	    StringTokenizer st = new StringTokenizer(qname,".");
	    if (st.hasMoreTokens()){
	    	   retQName.setFile(st.nextToken());
	    	   if (st.hasMoreTokens()){
		    	   retQName.setProcess(st.nextToken());
			       if (st.hasMoreTokens()){
					   retQName.setRecord(st.nextToken());
				       if (st.hasMoreTokens()){
							retQName.setField(st.nextToken());
					   	}
				   }
			   }
		   }
	    return retQName;
}

public static String getRuntimeParam(String name){
	   return runtimeConfig.get(name);
}
public static void setAttribute(String k,String v){
	threadAttrs.get().put(k,v);
}
/**
 * initialValue gives each thread its own new HashMap on first access.
 */
private static ThreadLocal<Map<String, String>> threadAttrs = new ThreadLocal<Map<String,String>>(){

    protected Map<String, String> newAttributeMap() {
    			return new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> initialValue() {
	  return newAttributeMap();
    }
};
    /**
     * Set run-time parameter
    */
    public static void setParam(String key, String value){
			runtimeConfig.put(key,value);
    }

    public static void start(){
    }




}
