/*
 * Field subclass that adds nothing and inherits all behaviour from Field.
 */
package org.evsavex.framework.field;

public class Computed extends Field
{

}
