/*
 * Declares no methods and acts only as a marker type.
 */
package org.evsavex.framework;

public interface Value {

}
