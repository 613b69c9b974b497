package org.evsavex.framework;

import java.util.HashMap;
import java.util.Set;

/*******************************************************************************
 * Holds the fields, parameters and actions bound to a component
 ******************************************************************************/
public class ComponentExtension {
	private boolean parameterized = false;
	public Record record;

	protected HashMap boundFields = new HashMap();
	protected HashMap boundParameters = new HashMap();
	protected HashMap boundActions = new HashMap();

	/**
	 * Adds an Action
	 */
	public void addBoundAction(String name, Action action) {
		// A null action is ignored and any earlier binding under that name stays; a repeated name
		// replaces it.
		if (action == null)
			return;
		boundActions.put(name, action);
	}

	/**
	 * Adds the binder to be bound to the field name
	 */
	public void addBoundField(String name, String binder) {
		if (binder == null)
			return;
		boundFields.put(name, binder);
	}

	/**
	 * Adds the binder to be bound to the parameter name
	 */
	public void addBoundParameter(String name, String binder) {
		if (binder == null)
			return;
		// Stays true once set; nothing resets it.
		parameterized = true;
		boundParameters.put(name, binder);
	}

	/**
	 * Empty override, so finalization does nothing here.
	 */
	public void finalize() {
	}

	/**
	 * Gets the bound action
	 */
	public Action getBoundAction(String name) {
		return (Action) boundActions.get(name);
	}

	/**
	 * Gets the binder associated to the field name
	 */
	public String getBoundField(String name) {
		return (String) boundFields.get(name);
	}

	/**
	 * Gets the binder associated to the parameter name
	 */
	public String getBoundParameter(String name) {
		return (String) boundParameters.get(name);
	}

	/**
	 * Get the names of all bound parameters
	 */
	public Set getBoundParameters() {
		// The key set is a live view of the map, not a copy.
		return boundParameters.keySet();
	}

	public Record getRecord() {
		return record;
	}

	/**
	 * Whether any parameter has been bound
	 */
	public boolean isParameterized() {
		return parameterized;
	}

	public void setRecord(Record record) {
		this.record = record;
	}
}
