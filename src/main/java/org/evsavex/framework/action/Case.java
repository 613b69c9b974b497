/*
 * Runs at most one of several actions on a field: the one whose case string equals the text of the
 * field's value.
 */
package org.evsavex.framework.action;

import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Component;
import org.evsavex.framework.field.Field;

public class Case extends Action {

	/**
	 * Paired by position with actions, so the i-th setCase call goes with the i-th setAction call.
	 * For cases "A", "B" and value "B", the second action runs. The first match wins, and a null
	 * value matches nothing.
	 */
	private List<String> caseCode = new ArrayList<String>();
	private List<Action> actions = new ArrayList<Action>();

	public void execute(Field field) {
		for (int i = 0; i < caseCode.size(); i++) {
			if (field.getValue() != null
					&& caseCode.get(i).equals(field.getValue().toString())) {
				Action action = actions.get(i);
				action.execute(field);
				break;
			}
		}
	}

	public void setAction(Component c) {
		actions.add((Action) c);
	}

	public void setCase(String s) {
		caseCode.add(s);
	}
}
