package org.evsavex.framework;

import org.evsavex.framework.field.Field;

/**
 * Base of all actions. An action is attached to an import, export, record or field and runs
 * against it: execute(ImexComponent) hands on to the overload for the component's kind, so an
 * action overrides only the kinds it works on and does nothing on the others.
 */
public class Action extends BaseComponent {

	protected Object value = null;

	protected boolean stop = false;

	protected String canFailImport = "true";

	protected boolean canCallAtEachRecord = true;

	protected String initializer = "false";

	protected String statement = null;

	protected String property = null;

	public void execute(ImexComponent component) {
		if (component instanceof Field)
			execute((Field) component);
		else if (component instanceof Record)
			execute((Record) component);
		else if (component instanceof Import)
			execute((Import) component);
		else if (component instanceof Export)
			execute((Export) component);
	}

	public void execute(Field field) {
	}

	public void execute(Record record) {
	}

	public void execute(Import imp) {
	}

	public void execute(Export exp) {
	}

	/**
	 * Initializers run before the import or export reads any data.
	 */
	public boolean checkIfInitializer() {
		return "true".equals(getInitializer());
	}

	/**
	 * Statement actions were declared inside a statement and run after each record's statements.
	 */
	public boolean checkIfStatement() {
		return "true".equals(statement);
	}

	/**
	 * Property actions were declared inside a property and set that property of their component.
	 */
	public boolean checkIfPropertyInitializer() {
		return property != null;
	}

	public String getCanFailImport() {
		return canFailImport;
	}

	public String getInitializer() {
		return initializer;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public void setCanCallAtEachRecord(boolean canCallAtEachRecord) {
		this.canCallAtEachRecord = canCallAtEachRecord;
	}

	public void setCanCallAtEachRecord(String canCallAtEachRecord) {
		this.canCallAtEachRecord = "true".equalsIgnoreCase(canCallAtEachRecord);
	}

	public void setCanFailImport(String canFailImport) {
		this.canFailImport = canFailImport;
	}

	public void setInitializer(String initializer) {
		this.initializer = initializer;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void stop() {
		stop = true;
	}
}
