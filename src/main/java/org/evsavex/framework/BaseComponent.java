package org.evsavex.framework;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the framework's components: an id, a logger, the parent component it hangs from and
 * the context it runs in (the record being processed and the import or export at the root).
 */
public class BaseComponent implements Component {

	protected String id = null;

	protected Log log = LogFactory.getLog(getClass());

	protected BaseComponent parentComponent = null;

	protected Component context = null;

	protected ImexComponent contextRoot = null;

	protected Record contextRecord = null;

	/**
	 * Package of the config file, tried last when short class names are resolved.
	 */
	protected String defPackageName = "";

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Component getContext() {
		return context;
	}

	public Record getContextRecord() {
		return contextRecord;
	}

	public ImexComponent getContextRoot() {
		return contextRoot;
	}

	public String getId() {
		return id;
	}

	public BaseComponent getParentComponent() {
		return parentComponent;
	}

	/**
	 * The ids from the root down, joined by dots, e.g. "loadGames.game.white".
	 */
	public String getQualifiedName() {
		if (parentComponent == null)
			return getId();
		return parentComponent.getQualifiedName() + "." + getId();
	}

	public void init() {
	}

	/**
	 * Reads the whole script and closes the reader.
	 */
	public String loadScript(Reader reader) throws ImexException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		try {
			try {
				while ((n = reader.read(buf)) > 0)
					sb.append(buf, 0, n);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
		return sb.toString();
	}

	public void setContext(Component context) {
		this.context = context;
	}

	public void setContextRecord(Record contextRecord) {
		this.contextRecord = contextRecord;
	}

	public void setContextRoot(ImexComponent contextRoot) {
		this.contextRoot = contextRoot;
	}

	public void setDefPackageName(String defPackageName) {
		this.defPackageName = defPackageName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParentComponent(BaseComponent parentComponent) {
		this.parentComponent = parentComponent;
	}
}
