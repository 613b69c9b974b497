/*
 * Forms a tree of components: each node keeps its children in order and by id, and sorts actions
 * into initializer, statement, property and ordinary lists as they are added. Connection, dialect,
 * verbose flag and config path are inherited by walking up parent links to the nearest node with
 * its own value, with class-wide defaults from the framework settings for dialect and verbose. The
 * fire methods run one action list each, continue past failures, and after the list rethrow the
 * first failure from an action marked as able to fail the import. Locks are registered once per
 * entity and acquired and released in registration order, with a map recording which ones this
 * node holds.
 */
package org.evsavex.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.evsavex.framework.connection.DataBaseDialect;

/**

 * This class is a base component of the framework. 

 */

public class ImexComponent extends BaseComponent {

	/**
	 * Stays null when the configured dialect class cannot be loaded or instantiated;
	 * getDataBaseDialect then yields null at the root.
	 */
	protected static DataBaseDialect DEF_DIALECT; // DataBase Dialect

	/**
	 * Returned by getVerbose at a root that has no verbose value of its own.
	 */
	public static String DEF_VERBOSE = "true";  // default verbose property

	static {
		try {
			// The class name is built from database.dialect, e.g. the default "SQLServer" gives
			// "org.evsavex.framework.connection.SQLServerDialect".
			DEF_DIALECT = (DataBaseDialect) Class.forName(Imex.FW_PACKAGE_NAME + "connection." +
					Imex.getParam("database.dialect", "SQLServer") + "Dialect")
					.newInstance();
		} catch (Exception e) {
			// no default database dialect
		}
		try {
			DEF_VERBOSE = Imex.getParam("verbose", "true");
		} catch (Exception e) {
			// keep the default verbose setting
		}
	}
	/**
	 * Set by stop(); this class only writes it.
	 */
	protected boolean stop = false;
	
	protected DataBaseDialect dialect = null;


	protected LinkedList<ImexComponent> elements = null;

	protected ExternalProperties externalProperties = null;
	protected Hashtable elementsMap = null; //keep map<name,element>
										 //to ease search of elements in an
										 //element

	protected Connection connection = null; // Database Connection
	// keep track of locks
	protected LinkedList<Lock> lockList = new LinkedList<Lock>();
	
	/**
	 * Per entity: false once registered, true while this component holds the lock; an entity
	 * missing here was never registered through setLock.
	 */
	protected HashMap<String,Boolean> locks = new HashMap<String,Boolean>();
	
	/**
	 * Sums the values returned by each Lock.lock call made in lock().
	 */
	protected long elapsedTime = 0;

	protected String verbose = null; // verbose property

	protected File configPath = null;  // config file path

	/**
	 * Filled by addAction according to the action's kind; actions receives every action that is
	 * none of the three kinds.
	 */
	protected ArrayList<Action> initializers = null;
	protected ArrayList<Action> stmtActions = null;
	protected ArrayList<Action> propertyActions = null;
	protected LinkedList<Action> actions = null;

	public ImexComponent() {
		actions = new LinkedList<Action>();
		initializers = new ArrayList<Action>();
		stmtActions = new ArrayList<Action>();
		propertyActions = new ArrayList<Action>();
		elements = new LinkedList<ImexComponent>();
		elementsMap = new Hashtable();
	}

	/**
	 * The checks run in order, so an action reporting more than one kind lands only in the first
	 * matching list.
	 */
	public void addAction(Action action) {
		ArrayList actionsList = null;
		
		if (action.checkIfInitializer())
			actionsList = initializers;
		else if (action.checkIfStatement())
			actionsList = stmtActions;
		else if (action.checkIfPropertyInitializer())
			actionsList = propertyActions;
		else
			actions.add(action);
		// Null here means the action was already added to actions.
		if(actionsList!=null)
		  actionsList.add(action);
	}

	/**
	 * Parallel lists: index i of comps holds the object that the extension at index i of compExts
	 * configures; reinitComps relies on this pairing.
	 */
	protected List<ComponentExtension> compExts = new ArrayList<ComponentExtension>();
	protected List comps = new ArrayList();
	protected Object component = null;
	 /**
	  * Read by getComponentById; null until setComponentInstances is called.
	  */
	 protected Hashtable componentInstances = null;
	
	
	public void addComponentExtension( Object comp, ComponentExtension ext ) {
		comps.add( comp );
		compExts.add( ext );
	}
	
	/**
	 * Parameters of this component.
	 */
	protected Hashtable parameters = null;

	/**
	 * An element with a null id throws RuntimeException; a duplicate id replaces the earlier map
	 * entry while both elements stay in the list.
	 */
	public void addElement( int index, ImexComponent element ) {
		element.setParentComponent( this );
		elements.add( index, element );
        if( element.getId() == null ){
        	throw new RuntimeException( "Import element must have a name." );
        }
		elementsMap.put( element.getId(), element );
	}

	/**
	 * Appends at the end; the same id rules apply as for the indexed form.
	 */
	public void addElement( ImexComponent element ) {
		element.setParentComponent( this );
		elements.add( element );
        if( element.getId() == null ){
        	throw new RuntimeException( "Import element must have a name." );
        }
		elementsMap.put( element.getId(), element );
	}

	/**
	 * Gives the copy fresh element, map, action and initializer containers and deep-clones each
	 * child into it through addElement, so the cloned children have the copy as parent. The copy
	 * starts with empty ordinary action and initializer lists; other fields are left as
	 * super.clone set them.
	 */
	public Object clone() throws CloneNotSupportedException {
		
		ImexComponent copyComp = (ImexComponent) super.clone();
		copyComp.elements = new LinkedList<ImexComponent>();
		copyComp.elementsMap = new Hashtable();
		copyComp.actions = new LinkedList<Action>();
		copyComp.initializers = new ArrayList<Action>();
		for ( int c = 0; c < elements.size(); c++ ) {
			ImexComponent elem = elements.get( c );
			copyComp.addElement( (ImexComponent) elem.clone() );
		}

		return copyComp;
	}

	/**
	 * Uses the id map, so an unknown id gives false rather than an exception as in getElementById.
	 */
	public boolean contains ( String id ) {
		if ( elementsMap.get(id) == null ) return false;

		return true;
	}

	public void finalize() {}

	public void finalizeComponent(){}

	/**
	 * error is set by the fire methods when they record a failure from an action whose
	 * canFailImport is "true"; warning is not set in this class.
	 */
	protected boolean error = false;
	protected boolean warning = false;
	/**
	 * Runs every ordinary action against this component, even after failures. Failures from
	 * actions whose canFailImport is not "true" are dropped; the first marked one is kept as its
	 * ImexException, or wrapped in one with the cause attached, and thrown after the loop. Later
	 * marked failures are not recorded.
	 */
	public void fireActions() {
		ImexException ie = null;

		for ( int c = 0; c < actions.size(); c++ ) {
			Action action = actions.get( c );

			try {
				action.execute( this );
			}catch ( Exception e ) {
				if ( ie == null && action.getCanFailImport().equalsIgnoreCase( "true" ) ) {
					error = true;
					if ( e instanceof ImexException ) {
						ie = (ImexException)e;
					}else {
						ie = new ImexException(e.getMessage());
						ie.initCause(e);
					}
				}
			}
		}

		if ( ie != null ) 
				throw sneakyThrow(ie);
	}

	public final void fireInitializers() {
		fireInitializers(false);
	}

	/**
	 * Same failure rules as fireActions; with fireSubInitializers each child runs its own
	 * initializers recursively before this node's recorded failure is thrown, and a failure thrown
	 * by a child ends the loop and propagates instead.
	 */
	public void fireInitializers( boolean fireSubInitializers ) {
		ImexException ie = null;

		for ( int c = 0; c < initializers.size(); c++ ) {
			Action action = initializers.get( c );

			try {
				action.execute( this );
			}catch ( Exception e ) {
				if ( ie == null && action.getCanFailImport().equalsIgnoreCase( "true" ) ) {
					error = true;
					if ( e instanceof ImexException ) {
						ie = (ImexException)e;
					}else {
						ie = new ImexException(e.getMessage());
						ie.initCause(e);
					}
				}
			}
		}

		if ( fireSubInitializers ) {
			for ( int c = 0; c < elements.size(); c++ ) {
				ImexComponent comp = elements.get( c );
				comp.fireInitializers( true );
			}
		}

		if ( ie != null ) throw sneakyThrow(ie);
	}

	/**
	 * Like fireInitializers with recursion always on. After a Value action executes, its value is
	 * written to this component's property named by the action through Factory.setPropertyValue; a
	 * failing write is handled like a failing action.
	 */
	public void firePropertyActions() {
		ImexException ie = null;

		for ( int c = 0; c < propertyActions.size(); c++ ) {
			Action action = propertyActions.get( c );

			try {
				action.execute( this );
				if(action instanceof Value) {
					Factory.setPropertyValue( this, action.getValue(), action.getProperty());
				}
			}catch ( Exception e ) {
				if ( ie == null && action.getCanFailImport().equalsIgnoreCase( "true" ) ) {
					error = true;
					if ( e instanceof ImexException ) {
						ie = (ImexException)e;
					}else {
						ie = new ImexException(e.getMessage());
						ie.initCause(e);
					}
				}
			}
		}

		for ( int c = 0; c < elements.size(); c++ ) {
			ImexComponent comp = elements.get( c );
			comp.firePropertyActions();
		}

		if ( ie != null ) throw sneakyThrow(ie);
	}

	public List<Action> getActions() {
		return actions;
	}
	public Object getComponent() {
		return component;
	}
	public Component getComponentById( Object cid ) {
		return (Component)componentInstances.get( cid );
	}

	public Hashtable getComponentInstances() {
		return componentInstances;
	}

	/**
	 * Walks up the parent chain to the nearest node that has its own path.
	 */
	public File getConfigPath() {
		if ( configPath == null )
			return ( (ImexComponent) parentComponent ).getConfigPath();

		return configPath;
	}

	/**
	 * Returns the Database Connection object used by the components.
	 */
	public Connection getConnection() {
		// Null only when no node from here up to the root has a connection.
		if ( connection == null ){
			if ( parentComponent != null ){
				return ( (ImexComponent) parentComponent ).getConnection();

			} else
				return null;
		}
			

		return connection;
	}

	/**
	 * Retrieves the dialect. 
	 */
	public DataBaseDialect getDataBaseDialect() {
		// Inherits from the nearest ancestor with its own dialect; the root falls back to
		// DEF_DIALECT.
		if ( dialect == null )
			if(parentComponent!=null)
			return ( (ImexComponent) parentComponent ).getDataBaseDialect();
		else
			return DEF_DIALECT;

		return dialect;
	}
	
	/**
	 * This component has no data navigator; always returns null.
	 */
	public DataAdaptor getDataNavigator() {
	return null;
	}
	
	/**
	 * Return an element whose id is <code>id</code>
	 *
	 * @param id
	 * @return Import component
	 */
	public ImexComponent getElementById( String id ) {
		// Unlike contains, an unknown id throws RuntimeException instead of returning null.
		ImexComponent elem = (ImexComponent) elementsMap.get( id );
		if ( elem == null )
			throw new RuntimeException( "Unknown Element: " + id );
		return elem;
	}
	/**
	 * Return the ith element in this component
	 *
	 * @param index
	 * @return ImexComponent
	 */
	public ImexComponent getElementByIndex( int index ) {
		return elements.get( index );
	}
	/**
	 * Return the elements that are part of this component as a
	 * Collection.
	 * @return elements object List
	 */
	public List getElements() {
		// Returns the live list, so changes made through it bypass the id map and the parent links
		// that addElement sets.
		return elements;
	}
	
    public ExternalProperties getExternalProperties(){
        return  externalProperties;
    }
	
	/**
	 * externalProperties starts null and must be set first.
	 */
	public String getExternalProperty(String name){
		return externalProperties.getExternalProperty(name);
	}
	
	public List<Action> getInitializers() {
		return initializers;
	}

	public Lock getLock(){
		return null;
	}
	
	public Iterator<Lock> getLocks() {
		return lockList.iterator();
	}

	/**
	 * parameters starts null and must be set through setParameters first.
	 */
	public Object getParameter( String key ) {
		return parameters.get( key );
	}

	public Hashtable getParameters() {
		return parameters;
	}


	public Object getParams() {
		return null;
	}

	public String getProperties() {
		return null;
	}

	/**
	 * Returns the verbose property, taken from the parent component when not set here.
	 */
	public String getVerbose() {
		if ( verbose == null )
			if(parentComponent!=null)
			return ( (ImexComponent) parentComponent ).getVerbose();
		else
			return DEF_VERBOSE;

		return verbose;
	}
	
	public boolean isError() {
		return error;
	}

	public boolean isWarning() {
		return warning;
	}
	
	/**
	 * Creates a Reader Object for the scriptName parameter passed.
	 */
	public String loadScript( String scriptName ) throws ImexException {
		// Resolves scriptName against the inherited config path and passes a reader to the Reader
		// overload of loadScript; any failure, including a missing file, becomes an ImexException
		// with the same message.
		try {
			return loadScript( new InputStreamReader( new FileInputStream( new File(
					getConfigPath(), scriptName ) ) ) );
		}catch ( Exception e ) {
			throw new ImexException( e.getMessage() );
		}
	}

	/**
	 * Acquires each registered lock that is not already locked, in registration order, and marks
	 * it true so unlock releases it later; a lock found already locked is skipped and stays
	 * unmarked, so unlock leaves it alone.
	 */
	public void lock() {
		Iterator<Lock> it = getLocks();
		while ( it.hasNext() ) {

			Lock lock = it.next();
			if(!lock.locked()){
				elapsedTime += lock.lock();
				locks.put(lock.getEntity(),new Boolean(true));
			}else
				log.debug("lock "+lock.getEntity()+" is already locked - ignoring");
		}
	}

	/**
	 * For each parameterized extension, sets each bound bean property k on the paired object to
	 * parameters.get(getBoundParameter(k)); e.g. a binding from property "size" to parameter
	 * "rows" sets size from parameters.get("rows"). The object is then cast to Component and init
	 * is called. The first failing set is logged and rethrown as an ImexException, leaving later
	 * pairs untouched.
	 */
	public void reinitComps(){
			  for(int i=0;i<compExts.size();i++){
			  	     if(compExts.get(i).isParameterized()){
			  	     	for(String k:(Set<String>)compExts.get(i).getBoundParameters()){
							try{
                                Factory.setBeanValue(comps.get(i),k,parameters.get(compExts.get(i).getBoundParameter(k)));   
							}catch(Exception e){
								log.error("",e);
								ImexException e1 = new ImexException(e.getMessage());
								e1.initCause(e);
								throw sneakyThrow(e1);
							}
			  	     	}
			  	     	((Component)comps.get(i)).init();
			  	     }
			  }
	}
	/**
	 * Resets all elements.
	 *
	 */
	public void reset() {
		// Only forwards the reset to the children, depth first.
		for ( int i = 0; i < elements.size(); i++ ) {
			ImexComponent comp = elements.get( i );
			comp.reset();
		}
	}

	public void setComponent( Object component ) {
		this.component = component;
	}
	
	public void setComponentInstances( Hashtable componentInstances ) {
		this.componentInstances = componentInstances;
	}
	
	/**
	 * Sets the configuration path
	 * @param configPath java.io.File
	 */
	public void setConfigPath( File configPath ) {
		this.configPath = configPath;
	}

	/**
	 * Set the database connection to be used by all descendants.
	 */
	public void setConnection( Connection con ) {
		connection = con;
	}


	/**
	 * The replaced element's id entry stays in the map unless the new element has the same id.
	 */
	public void setElementByIndex( int index, ImexComponent element ) {
		element.setParentComponent( this );
		elements.set( index, element );
		elementsMap.put( element.getId( ), element );
	}
	
	public void setExternalProperties(ExternalProperties e){
        externalProperties = e;
    }
	
	
	
	/**
	 * Registers one lock per entity; a later lock for an already registered entity is ignored,
	 * even when it is a different object.
	 */
	public void setLock(Lock lock){
		if ( locks.get(lock.getEntity()) == null){
			lockList.add(lock);
			locks.put(lock.getEntity(),new Boolean(false));
		}
	}
	
	public void setLocks(Iterator<Lock> it) {
		while ( it.hasNext() ){
			setLock(it.next());
		}
	}
	
	/**
	 * Insert a parameter with an associated key to <code>parameters</code>
	 * variable
	 */
	public void setParameter( String key, Object o ) {
		// Null values are dropped, as Hashtable does not accept them.
		if ( o != null )
			parameters.put( key, o );
	}

	/**
	 * Merges into existing non-empty parameters; otherwise adopts the given table itself, so later
	 * setParameter calls write into the caller's table.
	 */
	public void setParameters( Hashtable params ) {
		if ( parameters!= null && parameters.size()!=0)
			parameters.putAll( params );
		else
			parameters = params;
	}

	public void setProperties( String properties ) {
		// Takes effect only when the external properties are a DefaultExternalProperties;
		// otherwise the call does nothing.
		if(externalProperties instanceof DefaultExternalProperties)
			((DefaultExternalProperties)externalProperties).setProperties(properties);
	}

	/**
	 * Sets the verbose property.
	 * @param verb String
	 */
	public void setVerbose( String verb ) {
		this.verbose = verb;
	}

	/**
	 * Sets the flag, then stops the children recursively before this node's ordinary actions and
	 * initializers; statement and property actions are not told to stop.
	 */
	public void stop() throws ImexException {
		this.stop = true;
		for ( int c = 0; c < elements.size(); c++ ) {
			elements.get( c ).stop();
		}

		for ( int c = 0; c < actions.size(); c++ ) {
			actions.get(c).stop();
		}

		for ( int c = 0; c < initializers.size(); c++ ) {
			initializers.get(c).stop();
		}
		
	}

	/**
	 * Releases only the locks this node marked as held in lock(), then marks them false so a
	 * second unlock does nothing; each lock stays registered for the next lock() call.
	 */
	public void unlock() {
		Iterator<Lock> it = getLocks();		
		while ( it.hasNext() ) {
			Lock lock = it.next();
			Boolean bAcquired = locks.get(lock.getEntity());
			if((bAcquired!=null) && bAcquired){
				lock.unlock();
				locks.put(lock.getEntity(),new Boolean(false));
			}else
				log.debug("lock  "+lock.getEntity()+" was not acquired by self");
		}

	}

	/**
	 * Rethrows a checked exception from a method that does not declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// The cast to T is erased, so the throwable is thrown unchanged without being declared;
		// callers write "throw sneakyThrow(e)" only for flow analysis, and no value is ever
		// returned.
		throw (T) thrown;
	}
}
