package org.evsavex.framework.connection;

import java.util.Date;
import java.util.List;

import org.evsavex.framework.field.Field;

/**
 * 
 * In order to isolate differences between various databases 
 * the following interface is defined. A DataBaseDialect isn't full-proof in enabling 
 * an imex transformation to integrate with different databases. 
 * At times hard coded SQLs might be inevitable.
 * 
 */
public interface DataBaseDialect
{
	/**
	 * Column clause for a create table statement, built from the field's mapto, type, size,
	 * mandatory and key settings.
	 */
	public String fieldDefinition( Field field );
	/**
	 * Statement text that locks the named table in this database's syntax.
	 */
	public String lockTableCommand( String tableName );
	public String stringify( Number fieldValue );
	public String stringify( String fieldValue );
	public String stringify( Date fieldValue );
	/**
	 * Literal used in SQL text when a value is null.
	 */
	public String nullString();
	public String stringify( List fieldValue );
	/**
	 * Each stringify overload returns a literal ready to splice into SQL text.
	 */
	public String stringify( Object fieldValue );

}
