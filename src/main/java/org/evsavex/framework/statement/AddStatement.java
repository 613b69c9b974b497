/*
 * Inherits all of its SQL building and execution from UpdateStatement unchanged.
 */
package org.evsavex.framework.statement;

public class AddStatement extends UpdateStatement{


}
