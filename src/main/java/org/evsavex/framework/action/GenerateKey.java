/*
 * Fills an empty field with the next key from a key generator, stepping by increment.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.DefaultKeyGenerator;
import org.evsavex.framework.Imex;
import org.evsavex.framework.KeyGenerator;
import org.evsavex.framework.field.Field;

public class GenerateKey extends Action {

	/**
	 * Read once, when the class loads, from the concurrency.type setting; only "singlesession"
	 * selects 1.
	 */
	private static int concurrency = 2; // 1 single session, 2 multi session

	static {
		String t = Imex.getParam("concurrency.type", "multisession");
		if (t.equals("singlesession")) {
			concurrency = 1;
		}
	}

	public GenerateKey() {
		// Field initializers run before this body, so the "true" set here is not overwritten by
		// the "false" default declared below. setShareConnection can still change it.
		if (concurrency == 1)
			shareConnection = "true";
	}

	private String shareConnection = "false";
	private int increment = 1;
	protected KeyGenerator keyGenerator = new DefaultKeyGenerator();

	public void execute(Field field) {
		// A field that already holds a value keeps it; the generator's connection is replaced only
		// when sharing.
		if (field.getValue() == null) {
			if ("true".equals(shareConnection))
				keyGenerator.setConnection(field.getConnection());

			field.setValue(keyGenerator.next(increment));
		}
	}

	public int getIncrement() {
		return increment;
	}

	public KeyGenerator getKeyGenerator() {
		return keyGenerator;
	}

	public String getShareConnection() {
		return shareConnection;
	}

	public void setIncrement(int increment) {
		this.increment = increment;
	}

	public void setKeyGenerator(KeyGenerator keyGenerator) {
		this.keyGenerator = keyGenerator;
	}

	public void setShareConnection(String shareConnection) {
		this.shareConnection = shareConnection;
	}
}
