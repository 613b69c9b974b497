/*
 * Builds runnable Export and Import process trees from XML process definitions. createExport and
 * createImport find the file, get its parsed config list from getConfig, and pick a process by id
 * or take the first one. processExport or processImport then builds records, fields, statements,
 * actions and nested components, each created through getObject and filled in by
 * setupObjectFromAttributes. The instance fields name, defPackageName, root, rec and instances
 * describe the build in progress, so loading a parent process has to restore them afterwards. The
 * static maps hold singleton objects and cached configs shared by every factory.
 */
package org.evsavex.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.config.ImexConfig;
import org.evsavex.framework.field.FetchedData;
import org.evsavex.framework.field.Field;
import org.evsavex.framework.statement.BaseStatement;
import org.evsavex.framework.statement.SelectStatement;
import org.evsavex.framework.statement.UpdateStatement;
import org.evsavex.framework.xml.ActionConfig;
import org.evsavex.framework.xml.BaseConfig;
import org.evsavex.framework.xml.ComponentConfig;
import org.evsavex.framework.xml.ExportConfig;
import org.evsavex.framework.xml.FieldConfig;
import org.evsavex.framework.xml.ImportConfig;
import org.evsavex.framework.xml.Property;
import org.evsavex.framework.xml.RecordConfig;
import org.evsavex.framework.xml.StatementConfig;
import org.evsavex.framework.xml.XmlContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Apart from getParameter and setParameter, the Component methods are empty here; the work happens
 * in the create methods.
 */
public class Factory implements Component {
	/**
	 * Keys are the class types listed as singletons in ImexConfig, and the values are only
	 * placeholders. The presence of a key sends getObject down the shared-instance path.
	 */
	protected static HashMap singletons = new HashMap();
	
	/**
	 * One lazily created instance per singleton type, shared across all factories and filled under
	 * a lock on this map.
	 */
	protected static HashMap singletonOjects = new HashMap();

	/**
	 * Parsed config lists keyed by config file name, read and written only inside blocks
	 * synchronized on this map.
	 */
	protected static HashMap configCach = new HashMap();

	protected static Introspection introspection=null;
	static protected String imexXmlCaching="true";
	static {
		// An exception while reading the config leaves the remaining static fields at their
		// declared values.
		try{
			java.util.List lst=Imex.getImexConfig().getSingleton();
			for (int i=0;i<lst.size();i++) {
				singletons.put(((ImexConfig.Singleton)lst.get(i)).getClasstype(),new Object());
			}

			// Any value other than "standard" selects SimpleIntrospection.
			introspection=("standard".equals(Imex.getParam("introspection", "standard"))?
								new StandardIntrospection():
								new SimpleIntrospection());
			imexXmlCaching=Imex.getParam("imex.xml.caching", "true");
		}catch(Exception e){

		}
	}
	/**
	 * A name such as "orders.total" is split at the first dot: "orders" is looked up as a record
	 * in the parent of obj's context record, and "total" as a field in that record. A name with no
	 * dot, or with a dot at index 0, is looked up whole in the context record. A null name returns
	 * null.
	 */
	public static Field getField(BaseComponent obj, String name) {

		if (name==null)
			return null;
		Record rec= obj.getContextRecord();

		//check external field
		if (name.indexOf('.') >0) {
			
			ImexComponent parent =(ImexComponent)rec.getParentComponent();
			rec = (Record)parent.getElementById(name.substring(0,
					name.indexOf('.')));
			name= name.substring(name.indexOf('.') + 1);
		}

		return (Field)rec.getElementById(name);
	} 

	/**
	 * Returns def both when the key is absent and when reading the config throws.
	 */
	public static String getParam(String name, String def) {
		try{
			String s=Imex.getImexConfig().getParam(name);
			if (s == null)
				return def;
			return s;
		}catch(Exception e) {
			return def;
		}
	}
	private Export exp=null;
	private Import imp=null;


	/**
	 * Built components keyed by their id, and fields and statements keyed by "recordId.id". A new
	 * table is created for each create call and handed to the finished process.
	 */
	protected Hashtable instances=null;

	protected Log log = LogFactory.getLog("imex.factory");

	/**
	 * The config file name after ".xml" has been appended, used for lookups and log messages.
	 */
	protected String name = "";	
	/**
	 * The config directory relative to Imex.rootDir in dotted form, passed to Imex.getIClass to
	 * resolve class types.
	 */
	protected String defPackageName = "";

	/**
	 * The record being built. Actions, components and component extensions created meanwhile take
	 * it as their context record.
	 */
	protected Record rec = null;	
	protected ImexComponent root = null;
	/**
	 * Values from setParameter. They are the last override applied in setupObjectFromAttributes
	 * and are passed on to the built process.
	 */
	protected Hashtable parameters = new Hashtable();

	/**
	 * The order is: create, copy the basic settings, apply properties, build records, build
	 * process-level actions, then init. Because actions come after records, they get the last
	 * built record as their context record.
	 */
	private Export processExport(ExportConfig conf) {
		log.debug("now parsing export:" + conf.getId());
		//create Export
		Export exp = (Export)getObject("Export", conf.getClasstype(), "");
		root=exp;
		exp.setId(conf.getId());

		exp.setVerbose(conf.getVerbose());
		exp.setErrorPath(conf.getErrorPath());
		java.util.List lst;
		// A missing batch size falls back to max.resultset.size, default "65536". A non-numeric
		// value throws NumberFormatException, which createExport wraps.
		exp.setBatchSize(new Long(conf.getBatchSize() == null ? Imex.getParam(
				"max.resultset.size", "65536") : conf.getBatchSize()));
		exp.setDefPackageName(defPackageName);

		exp.setContext(this);

		//set Attributes
		setupObjectFromAttributes(exp, conf.getProperty());
		//process elements
		processFetchStructure(exp, conf);
		//proces actions
		for (int i = 0; i < (lst = conf.getAction()).size(); i++) {
			exp.
					addAction(
							processAction(exp,
									(ActionConfig)lst.get(i), i + 1));
		}

		exp.init();

		return (exp);
	}

	private Import processImport(ImportConfig conf) {
		log.debug("now parsing import:" + conf.getId());

		//create Import
		Import imp = (Import)getObject("Import", conf.getClasstype(), "");
		root=imp;
		java.util.List lst;

		imp.setId(conf.getId());

		imp.setVerbose(conf.getVerbose());

		// Unlike exports, the fallback here is update.batch.size with default "1".
		imp.setBatchSize(new Integer(conf.getBatchSize() == null ? Imex.getParam(
				"update.batch.size", "1") : conf.getBatchSize()).intValue());

		imp.setErrorPath(conf.getErrorPath());
		imp.setDefPackageName(defPackageName);

		imp.setContext(this);

		//set Attributes
		setupObjectFromAttributes(imp, conf.getProperty());
		//process elements
		processStructure(imp, conf);

		//proces actions
		for (int i = 0; i < (lst = conf.getAction()).size(); i++) {
			imp.
					addAction(
							processAction(imp,
									(ActionConfig)lst.get(i), i + 1));
		}

		imp.init();

		return (imp);

	}

	/**
	 * Same effect as setPropertyValue; only the argument order differs.
	 */
	public static void setBeanValue(Object obj, String property, Object value) {
		introspection.setValue(obj,value,property);
	}

	public static void setPropertyValue(Object obj, Object value, String property) {
		introspection.setValue(obj,value,property);
	} 


	public Export createExport(String name) {
		return createExport(name, null);
	} 

	public Export createExport(String name, String processStr) {
		this.name = name;
		// "orders" becomes "orders.xml", while "orders.xml" stays as it is.
		if (!this.name.endsWith(".xml"))
			this.name += ".xml";
		List lst = null;
		defPackageName="";
		try {
			instances = new Hashtable();
			// The path is tried under Imex.rootDir first, then as given (relative or absolute).
			File file = new File(Imex.rootDir + this.name);
			if (!file.exists()) {
				file = new File(this.name);
			}
			try
			{
				// Example: with rootDir "/conf/" and the file in "/conf/sales", substring(5) gives
				// "/sales", which becomes ".sales" and then "sales". If this throws,
				// defPackageName stays "".
				defPackageName = file.getAbsoluteFile().getParentFile().getAbsolutePath().
									substring(Imex.rootDir.length()-1).replace(File.separatorChar, '.');
				if (defPackageName.startsWith(".")) defPackageName = defPackageName.substring(1);
			}
			catch (Exception e) {}
			if (processStr != null) {
				exp = null;
				lst = getConfig(this.name, file);
				for (int i = 0; i < lst.size(); i++) {
					// Ids match exactly and case-sensitively; the first match wins.
					if (((BaseConfig) lst.get(i)).getId().equals(processStr)) {
						exp = processExport((ExportConfig) lst.get(i));
						break;
					}
				}
				if (exp == null)
					throw new ImexException("process " + this.name + "." + processStr
							+ " was not found.");
			} 
			else
			{
				// Without a process id the first entry is used. If that entry is not an
				// ExportConfig, the cast fails and the error is wrapped below.
				exp = processExport((ExportConfig) (getConfig(this.name, file)).get(0));
			}
			if (exp != null) {
				// Keeps the absolute path up to the first occurrence of the file name, so
				// "/conf/sales/orders.xml" gives "/conf/sales/".
				exp.setConfigPath(new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(file.getName()))));
				exp.setComponentInstances(instances);
				exp.setParameters(parameters);
			} 
			else
			{
				throw new ImexException("process " + this.name + " was not found.");
			}
			return exp;
		} 
		catch (Exception e) {
			// Every failure is logged and rethrown as a RuntimeException with the original as its
			// cause.
			log.error("Processing " + this.name, e);
			RuntimeException rex = new RuntimeException("Error Processing " + this.name);
			rex.initCause(e);
			throw rex;
		}
	} 

	/**
	 * Builds from an in-memory config without reading a file. Only the config path is set
	 * afterwards, and it is rootDir.
	 */
	public Export createExport(ExportConfig conf) {
		defPackageName="";
		try {
			instances = new Hashtable(); 
			exp = processExport(conf);
			exp.setConfigPath(new File(Imex.rootDir));
			return exp;
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("", e);
			throw new RuntimeException(e.getMessage());
		}
	}


	public Import createImport(String name, String processStr) {
		this.name = name;
		if (!this.name.endsWith(".xml"))
			this.name += ".xml";
		List lst = null;
		defPackageName="";		
		try {
			File file = new File(Imex.rootDir + this.name);
			if (!file.exists()) {
				file = new File(this.name);
			}		
			try
			{
				defPackageName = file.getAbsoluteFile().getParentFile().getAbsolutePath().
									substring(Imex.rootDir.length()-1).replace(File.separatorChar, '.');
				if (defPackageName.startsWith(".")) defPackageName = defPackageName.substring(1);
			}
			catch (Exception e) {}  
			instances = new Hashtable();
			if (processStr != null) {
				imp = null;
				lst = getConfig(this.name, file);
				for (int i = 0; i < lst.size(); i++) {
					if (((BaseConfig) lst.get(i)).getId().equals(processStr)) {
						imp = processImport((ImportConfig) lst.get(i));
						break;
					}
				}
				if (imp == null)
					throw new ImexException("process " + this.name + "." + processStr
							+ " was not found.");
			} 
			else
			{
				imp = processImport((ImportConfig) (getConfig(this.name, file)).get(0));
			}
			if (imp != null) {
				imp.setConfigPath(new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(file.getName()))));
				imp.setComponentInstances(instances);
				imp.setParameters(parameters);
			} 
			else
			{
				throw new ImexException("process " + this.name + " was not found.");
			}
			return imp;
		} 
		catch (Exception e) {
			log.error("Processing " + this.name, e);
			RuntimeException rex = new RuntimeException("Error Processing " + this.name);
			rex.initCause(e);
			throw rex;
		}
	} 

	public Import createImport(String name) {
		return createImport(name, null);
	} 

	/**
	 * Builds from an in-memory config. Component instances are set on the result, but parameters
	 * are not.
	 */
	public Import createImport(ImportConfig conf) {
		defPackageName="";
		try {
			instances = new Hashtable();
			imp = processImport(conf);
			imp.setConfigPath(new File(Imex.rootDir));
			imp.setComponentInstances(instances);
			return imp;
		}
		catch (Exception e) {
			log.error("", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Candidates are tried in order: the file itself if it exists, otherwise the classpath
	 * resources rootDir+name, then "/"+name, then name. A missing resource gives a null stream
	 * whose parse fails, which moves on to the next candidate. The last candidate's failure
	 * propagates.
	 */
	protected List createNewConfig(String name, File baseFile) {
		List conf = null;
		try {
			
			XmlContentHandler handler = new XmlContentHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			try {
				// A parser that does not support a feature throws here, and that error is ignored
				// so parsing still proceeds.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (Exception e) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) {
			}
			xr.setContentHandler(handler);
			if (baseFile.exists()) {
				log.debug("creating new config from:" + baseFile.getAbsolutePath());
				xr.parse(baseFile.getAbsolutePath());
			} 
			else
			{
				try {
					log.debug("creating new config from:" + Imex.rootDir + name);
					xr.parse(new InputSource(this.getClass().getResourceAsStream(
							Imex.rootDir + name)));
				} 
				catch (Exception e) {
					try {
						xr.parse(new InputSource(this.getClass().getResourceAsStream("/"
								+ name)));
					} 
					catch (Exception ex) {
						xr.parse(new InputSource(this.getClass().getResourceAsStream(name)));
					}
				}
			}
			conf = handler.getConfig();
		} 
		catch (Throwable t) {
			// rethrow passes the original throwable on unchanged, checked or not.
			throw rethrow(t);
		}
		return conf;
		
	}

	/**
	 * Looks only in the table from the most recent create call.
	 */
	public Object getComponent(String name) {
		return instances.get(name);
	}

	/**
	 * When caching is on, a cached list is reused unless the file exists and its modification time
	 * differs from the stored one. Example: stored 1000, file now 2000, so it is reparsed and
	 * stored again. Configs loaded from the classpath are stored with 0 and, because baseFile does
	 * not exist, are never reparsed.
	 */
	protected List getConfig(String name, File baseFile) {
		List conf = null;
		ConfigCach cnf = null;
		
		log.debug("getting config for:" + name);
		
		if (imexXmlCaching.equals("true")) {
			synchronized (configCach) {
				cnf = (ConfigCach) (configCach.get(name));
			}
		} 
		else
		{
			cnf = null;
		}


		if (cnf == null) {
			conf = createNewConfig(name, baseFile);
			
			if (imexXmlCaching.equals("true")) {
				cnf = new ConfigCach(conf, (baseFile.exists() ? baseFile.lastModified() : 0));			
				synchronized (configCach) {
					configCach.put(name, cnf);
				}
			}
		} 
		else
		{
			// Only reached when caching is on, since otherwise cnf is always null.
			if (baseFile.exists() && cnf.lastModified != baseFile.lastModified()) { //check if is last version
				conf = createNewConfig(name, baseFile);
				if (imexXmlCaching.equals("true")) {
					cnf = new ConfigCach(conf, baseFile.lastModified());
					synchronized (configCach) {
						configCach.put(name, cnf);
					}
				} 
			}   
			else
			{
				log.debug("reading config from cach:" + name);
				// The same List object goes to every caller, so builders copy it before appending
				// to it.
				conf = cnf.config;
			}
		}

		return conf;
		
		
	}

	public String getDefPackageName() {
		return defPackageName;
	}
	



	/**
	 * Non-singleton types are resolved through Imex.getIClass using kind, defaultName and
	 * defPackageName, and each call gives a new instance, or null if no class is found. Singleton
	 * types are loaded by Class.forName with no package resolution. They are created once under
	 * double-checked locking and shared by all factories.
	 */
	public Object getObject(String kind, String type, String defaultName) {
		Class c;
		Object obj;
		
		try {
			if (singletons.get(type) == null) {
				c = Imex.getIClass(kind, type, defaultName,defPackageName);
				if (c != null)
					return c.newInstance(); 
			} 
			else
			{
				if ((obj = singletonOjects.get(type)) == null) {
					c = java.lang.Class.forName(type);
					synchronized (singletonOjects) {
						if (singletonOjects.get(type) == null) {
							singletonOjects.put(type, c.newInstance());
						}
					}
				}
				return singletonOjects.get(type);
			} 
			return null;
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
		
	} 

	public Object getParameter(String name) {
		return parameters.get(name);
	} 
	
	
	public void init() {
	} 

	/**
	 * The default id "actionN" is applied after the properties, so a property can supply the id.
	 * init runs before the context root and record are set.
	 */
	protected Action processAction(ImexComponent parent, ActionConfig conf, int idx) {
		
		Action act = (Action) getObject("Action", conf.getClasstype(), "action");
		
		act.setCanCallAtEachRecord(conf.getCanCallAtEachRecord());

		act.setCanFailImport(conf.getCanFailImport());

		act.setStatement(conf.getStatement());

		act.setProperty(conf.getPropertyName());

		act.setParentComponent(parent); 

		setupObjectFromAttributes(act, conf.getProperty());

		if (act.getId()==null || "".equals(act.getId()))
			act.setId("action" + idx);

		act.init();
		
		act.setContextRoot(root);
		
		act.setContextRecord(rec);
		
		return act;
		
		
	}  

	/**
	 * With no id, a fresh component named "componentN" is created each time. With an id, the first
	 * build is registered in instances and later references reuse it without applying properties
	 * again. For objects that are not BaseComponent, the id and context setup are skipped through
	 * the caught ClassCastException. Linking, setContext and init run on every call, so a reused
	 * component is initialised again.
	 */
	protected Object processComponent(Object parent, ComponentConfig conf, String property,
									int idx) {
		Object obj;
		
		
		if (conf.getId() == null || conf.getId().trim().equals("")) {
			
			obj = getObject("Component", conf.getClasstype(), "");

			try {
				((BaseComponent)obj).setId("component" + idx);
				((BaseComponent)obj).setContextRecord(rec);
				((BaseComponent)obj).setContextRoot(root);
				((BaseComponent)obj).setParentComponent((BaseComponent) parent);
			}
			catch (Exception e) {
			}

			setupObjectFromAttributes(obj, conf.getProperty());
		} 
		else
		{
			obj = instances.get(conf.getId());
			if (obj == null) {
				obj = getObject("Component", conf.getClasstype(), "");
				try {
					((BaseComponent)obj).setId(conf.getId());
					((BaseComponent)obj).setContextRecord(rec);
					((BaseComponent)obj).setContextRoot(root);
					((BaseComponent)obj).setParentComponent(((BaseComponent) parent));
				}
				catch (Exception e) {
				}
				setupObjectFromAttributes(obj, conf.getProperty());
				instances.put(conf.getId(), obj);
			} 
		} 
	
		// Attaches the component to the parent's property, after any plain value
		// setValueOfAttribute has already set there.
		introspection.setComponent(parent, obj, property);


		try {
			((Component)obj).setContext((Component) parent);
		}
		catch (Exception e) {
		
		}
		
		if (obj instanceof Component)
			((Component)obj).init();
		
		return obj;
		
	}  
	

	protected void processFetchStructure(Export exp, ExportConfig conf) {
		int j;
	
		
		// createExport reassigns name, root, instances, defPackageName and exp on this factory. Because
		// of that, parent exports must be loaded before this process's own records are built, and
		// root and instances are set back to this process's own afterwards.
		if (exp.getExtendList() != null) {
			for (j = 0; j < exp.getExtendList().size(); j++) {
				QName qname = Imex.getQName(exp.getExtendList().get(j).toString());
				Hashtable own = instances;
				List extensions = createExport(qname.getFile(), qname.getProcess()).getElements();
				root = exp;
				instances = own;
				for (int i = 0; i < extensions.size(); i++)
					exp.addExtension((ImexComponent) extensions.get(i));
			} 
		}

		// Taken before the loop, so new records are compared only with the records inherited from
		// parents.
		int sz = exp.getElements().size();
		List prec = conf.getRecord();
		// records that do not override an inherited record
		LinkedList added = new LinkedList();

		for (j = 0; j < (prec).size(); j++) {
			rec = processRecord(exp, (RecordConfig) (prec).get(j), j + 1);
		
			if (rec.getVerbose() == null)
				rec.setVerbose(exp.getVerbose());
		
			boolean fnd = false;
			for (int i = 0; i < sz; i++) {
				if (rec.getId().equalsIgnoreCase(exp.getElementByIndex(i).getId())) {
					fnd = true;
					// extend="true" merges the new record's settings and fields into the inherited
					// record; otherwise the new record replaces it in place.
					if (rec.getExtend().equals("true")) {
						processRecordExtensions(rec, (Record)exp.getElementByIndex(i));
						break;
					} 
					else
					{
						exp.setElementByIndex(i, rec);
						break;
					} 
				} 
			} 
		
			if (!fnd) 
				added.add(rec);
		
		} 

		// Example: inherited [A,B], new C with master "A" gives [A,C,B]; a new D with no master
		// then follows C, giving [A,C,D,B]. A first new record with no master goes to index 0.
		if (exp.getExtendList() != null) {
			// insert new records relative to their master record
			for (int i = 0; i < added.size(); i++) {
				Record nrec = (Record) added.get(i);
				String master = nrec.getMasterRecord();
				if ("".equals(master) || master == null) {
					if (i > 0)
						master = ((Record) added.get(i - 1)).getId();
					else
						master = null;
				}
				if (master != null) {
					int k = 0;
					while (exp.elements.size() > 0) {
						if (exp.elements.get(k).getId().equals(master)) {
							exp.addElement(k + 1, nrec);
							break;
						}
						k++;
					}
				}
				else
				{
					exp.addElement(0, nrec);
				}
			}
		}
		else
		{
			// With no parents, the new records are appended in config order.
			for (int i = 0; i < added.size(); i++)
				exp.addElement((ImexComponent) added.get(i));
		}

	}
	
	protected Field processField(Record rec, FieldConfig conf, int idx) {
		log.debug("now parsing field:" + conf.getId());

		Field fld = (Field)getObject("Field", conf.getClasstype(), "field");
		// The default "fieldN" id is used only when the config gives none.
		fld.setId("field" + idx);

		if (conf.getId() != null && !"".equals(conf.getId()))
			fld.setId(conf.getId());
		if (conf.getDbfield() != null)
			fld.setMapto(conf.getDbfield());
		if (conf.getSqlType() != null)
			fld.setSqlType(new Integer(conf.getSqlType()));
		if (conf.getSize() != null)
			fld.setSize(new Integer(conf.getSize()));
		if (conf.getType() != null && !conf.getType().trim().equals(""))
			fld.setType(conf.getType());
		if (conf.getFormat() != null && !conf.getFormat().trim().equals(""))
			fld.setFormat(conf.getFormat());
		if (conf.getMandatory() != null)
			fld.setMandatory(conf.getMandatory());
		

		fld.setParentComponent(rec);

		setupObjectFromAttributes(fld, conf.getProperty());

		List actions = new ArrayList(conf.getAction());

		//get actions from attributes
		List lst = conf.getProperty();
		// Actions declared on properties are appended to a copy of the field's action list (the
		// config may be cached and built again) before the actions are built.
		for (int i = 0; i < lst.size(); i++) {
			actions.addAll(((Property) lst.get(i)).getAction());
		} 

		for (int i = 0; i < actions.size(); i++) {
			fld.
					addAction(
							processAction(fld,
									(ActionConfig)actions.get(i), i + 1));
		}

		fld.init();

		// The key uses the configured id, not the fieldN default, so a field with no configured id
		// is stored under "recordId.null" or "recordId.".
		instances.put("" + rec.getId() + "." + conf.getId(), fld);
		
		return fld;
		
		
	}

	/**
	 * this.rec is set before any children are built, so fields, statements, actions and components
	 * created below see this record. Fields come first, then statements, then the record's own
	 * actions together with the actions gathered from its statements.
	 */
	protected Record processRecord(ImexComponent parent, RecordConfig conf, int idx) {
		log.debug("now parsing record:" + conf.getId());

		Record rec = (Record)getObject("Record", conf.getClasstype(), "");

		this.rec = rec;

		rec.setId("record" + idx);

		if (conf.getId() != null && !"".equals(conf.getId()))
			rec.setId(conf.getId());
		
		if (conf.getOccurs() != null)
			rec.setOccurs(conf.getOccurs());
		
		rec.setMasterRecord(conf.getMasterRecord());
		
		if (conf.getDbtable() != null)
			rec.setMappingTable(conf.getDbtable());

		rec.setParentComponent(parent);

		setupObjectFromAttributes(rec, conf.getProperty());
		

		List lst;
		List actions = new ArrayList(conf.getAction());
		
		for (int i = 0; i < (lst = conf.getField()).size(); i++) { 
			Field fld = processField(rec, (FieldConfig)lst.get(i), i + 1);
			fld.setVerbose(rec.getVerbose());
			rec.addElement(fld);
		}

		// For imports every statement becomes an UpdateStatement, numbered from 1. For exports
		// only the first statement is used, as a SelectStatement with order 0.
		if (this.root instanceof Import) 
			for (int i = 0; i < (lst = conf.getStatement()).size(); i++) {
			
				actions.addAll(((StatementConfig) lst.get(i)).getAction());
			
				rec.addUpdateStatement(
							(UpdateStatement)processStatement(rec,
									(StatementConfig)lst.get(i), i + 1));
			}
		else
		{
			if (conf.getStatement().size() > 0) {
				actions.addAll(
						conf.getStatement().get(0).getAction());
				
				rec.
						setSelectStatement(
								(SelectStatement)processStatement(rec,
										conf.getStatement().
										get(0), 0));
			}
			// Export records always get a FetchedData element after their fields.
			rec.addElement(new FetchedData());
		}

		
		for (int i = 0; i < actions.size(); i++) {
			rec.
					addAction(
							processAction(rec,
									(ActionConfig)actions.get(i), i + 1));
		}

		// The context root is set before init so that init can use it.
		rec.setContextRoot(root);

		rec.init();
		
		return rec;
		

		
	} 

	/**
	 * Copies the master record, master relation and verbose level from src to dest. Fields in src
	 * replace dest fields whose id matches case-insensitively, and the rest are appended. Since sz
	 * is fixed, appended fields are not compared again.
	 */
	protected void processRecordExtensions(Record src, Record dest) {
	
		
		int sz = dest.getElements().size();

		dest.setMasterRecord(src.getMasterRecord());
		dest.setMasterRelation(src.getMasterRelation());
		dest.setVerbose(src.getVerbose());
		
		List flds = src.getElements();
		for (int i = 0; i < flds.size(); i++) {
			boolean fnd = false;
			for (int j = 0; j < sz; j++) {
				if (src.getElementByIndex(i).getId().equalsIgnoreCase(
						dest.getElementByIndex(j).getId())) {
					fnd = true;
					dest.setElementByIndex(j, src.getElementByIndex(i));
					break;
					} 
			} 
			if (!fnd) 
				dest.addElement(src.getElementByIndex(i));
			
		} 
		
	} 

	/**
	 * A script file takes precedence over inline script text, which is trimmed. The statement is
	 * registered as "recordId.statementId" after init, so an id set by a property is the one used.
	 */
	protected BaseStatement processStatement(Record rec, StatementConfig conf, int stmtCnt) {

		BaseStatement stmt = (BaseStatement)getObject("", conf.getClasstype(),
				"statement");


		if (conf.getScript() != null) {
			if (conf.getScript().getFile() != null)
				stmt.setScriptFile(conf.getScript().getFile());
			else
				stmt.setScript(conf.getScript().getValue().trim());
		}

		stmt.setList(conf.getFieldlist());
		stmt.setMappingTable(conf.getDbtable());

		stmt.setLogError(conf.getLogError());

		stmt.setMode(conf.getMode());

		stmt.setParentComponent(rec);

		stmt.setContext(rec);

		stmt.setOrder(stmtCnt);

		setupObjectFromAttributes(stmt, conf.getProperty());

		stmt.setContextRoot(root);
		
		stmt.init();

		instances.put("" + rec.getId() + "." + stmt.getId(), stmt);
		return stmt;
	
	}
	

	protected void processStructure(Import imp, ImportConfig conf) {
	
		int j;

		
		// Unlike exports, an import has a single parent. New records that match no inherited
		// record are appended at the end, with no ordering by master record.
		if (imp.getExtend() != null) {
			QName qname = Imex.getQName(imp.getExtend());
			Hashtable own = instances;
			List extensions = createImport(qname.getFile(), qname.getProcess()).getElements();
			// loading the parent set root and instances to the parent's
			root = imp;
			instances = own;
			for (int i = 0; i < extensions.size(); i++)
				imp.addExtension((ImexComponent) extensions.get(i));
		} 

		int sz = imp.getElements().size();
		List prec = conf.getRecord();

		for (j = 0; j < prec.size(); j++) {
			rec = processRecord(imp, (RecordConfig)prec.get(j), j + 1);
 

			// check if has to set verbose level
			if (rec.getVerbose() == null)
				rec.setVerbose(imp.getVerbose());
 

			// check if has to override
			boolean fnd = false;
			for (int i = 0; i < sz; i++) {
				if (rec.getId().equalsIgnoreCase(imp.getElementByIndex(i).getId())) {
					fnd = true;
					if (rec.getExtend().equals("true")) {
						processRecordExtensions(rec, (Record)imp.getElementByIndex(i));
						break;
					} 
					else
					{
						imp.setElementByIndex(i, rec);
						break;
					} 
				} 
			} 
			if (!fnd)
				imp.addElement(rec);
		} 
		

	}

	public void setContext(Component obj) {
	}

	public void setDefPackageName(String defPackageName) {
		this.defPackageName = defPackageName;
	}

	/**
	 * A null value is ignored and leaves any earlier value in place.
	 */
	public void setParameter(String name, Object value) {
		if (value != null)
			parameters.put(name, value);
	}
	
	/**
	 * The plain value is set first. A component config then builds a component and assigns it to
	 * the same property. A field or param binding is recorded in one ComponentExtension per
	 * object, created on first use with the current record and registered on the root.
	 */
	protected void setValueOfAttribute(Object obj, String property, Object value,
			ComponentConfig ccomp,
			String field,
			String param,
			int idx) {
		

		log.debug(name + ":setting " + property + " to " + value);

		introspection.setValue(obj,value,property);		

		if (ccomp != null) {
			processComponent((Component)obj, ccomp, property, idx);
		}

		if (field != null || param != null) { 
			ComponentExtension setter = Imex.getComponentExtension(obj);
			if (setter == null) {
				setter = new ComponentExtension();
				setter.setRecord(this.rec);
				Imex.addComponentExtension(obj, setter);
			}
			setter.addBoundField(property, field);
			setter.addBoundParameter(property, param);

			root.addComponentExtension(obj, setter);
		}
	
	}

	/**
	 * Overrides are applied in order, and each later non-null one wins: the configured value, the
	 * root's external property, Imex.getParam, the param prefixed by the object's qualified name,
	 * the runtime param, then this factory's parameters. Each lookup uses the property's value as
	 * its key, not its name. Example: value "db.url" with setParameter("db.url", x) gives x. A
	 * non-String parameter fails its cast and keeps the previous value.
	 */
	protected void setupObjectFromAttributes(Object obj, List attr) {

		for (int i = 0; i < attr.size(); i++) {
			Property prop = (Property) attr.get(i);
			String val = prop.getValue();

			//try env
			if (prop.getExternal() != null) {
				String nVal = root.getExternalProperty(prop.getValue());
				if (nVal != null)
					val = nVal;
			}
			//try runtime properties
			try {
				String nVal = Imex.getParam(prop.getValue());
				if (nVal != null)
					val = nVal;
			} 
			catch (Exception e) {
			
			}
			//try runtime properties prefixed by component.name
			try {
				String longName = ((BaseComponent)obj).getQualifiedName();
				String nVal = Imex.getParam(longName + "." + prop.getValue());
				if (nVal != null)
					val = nVal;
			} 
			catch (Exception e) {
			
			}


			try {
				String nVal = Imex.getRuntimeParam(prop.getValue());
				if (nVal != null)
					val = nVal;				
			} 
			catch (Exception e) {
			
			}


			try {
				String str = (String)getParameter(prop.getValue());
				val = (str == null) ? val : str;
			} 
			catch (Exception e) {
			
			}
			// The error is logged and propagated, so any remaining properties are not applied.
			try { 
				setValueOfAttribute(obj, prop.getName(), val, prop.getComponent(),
						prop.getField(), prop.getParam(), i + 1);
			} 
			catch (Exception e) {
				log.error(e);
				throw e;
			}
		
		}
	}


	/**
	 * A parsed config list with the file's modification time at parse time, or 0 for a config
	 * loaded from the classpath.
	 */
	protected static class ConfigCach {
		List config;

		long lastModified;

		ConfigCach(List config, long lastModified) {
			this.config = config;
			this.lastModified = lastModified;
		}
	}
	
	/**
	 * The cast to T is erased at runtime, so t is thrown as-is, checked or not, without a throws
	 * clause. Callers write "throw rethrow(t)" so the compiler treats the branch as ending there.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	     throw (T) t;
	}


}
