package org.evsavex.framework;

/**
 * Interface for managing the decision of whether to execute or not execute the action
 */
public interface CustomExecutionCondition {
	/**
	 * implement the logic here
	 * @return true if the action can be executed
	 */
	public boolean canExecute();
}
