/*
 * Produces Oracle SQL fragments: column definitions for table creation, an exclusive table lock,
 * and date literals wrapped in to_date. A column definition is built in a fixed order: mapped
 * name, type with size, nullability, then an optional primary key clause.
 */
package org.evsavex.framework.connection;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.evsavex.framework.field.Field;

public class OracleDialect extends BaseDataBaseDialect
{
	protected SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	@Override
	public String fieldDefinition( Field field )
	{
		// Example: a numeric field mapped to AMOUNT with size 10, mandatory and not a key, yields
		// "AMOUNT number(10)  not null " (two spaces, because both pieces add one).
		StringBuffer defStr = new StringBuffer();

		// Fist output field-name+type+size
		defStr.append( field.getMapto() );
		defStr.append( " " );
		// Write the Type and Size
		if( field.getType().equals( Field.NUMERIC ) )
		{
			defStr.append( "number(" );
			defStr.append( field.getSize() );
			defStr.append( ") " );
		}
		else if( field.getType().equals( Field.STRING ) )
		{
			defStr.append( "varchar2(" );
			defStr.append( field.getSize() );
			defStr.append( ") " );
		}
		else if( field.getType().equals( Field.DATE ) )
		{
			// Dates take no size; a type matching none of the four constants leaves just the name
			// followed by the nullability clause.
			defStr.append( "TIMESTAMP" );
		}
		else if( field.getType().equals( Field.BINARY ) )
		{
			defStr.append( "blob(" );
			defStr.append( field.getSize() );
			defStr.append( ") " );
		}
		// Then check for nullability and if key enforce it
		defStr.append( field.getMandatory().equals( "true" ) ? " not null " : " null " );
		// Only the exact value "true" adds a primary key clause.
		if( field.getKey().equals( "true" ) )
			defStr.append( " primary key " );
		// return defstr
		return defStr.toString();
	}

    @Override
    public String lockTableCommand( String tableName ){
		return "lock table " + tableName + " in EXCLUSIVE MODE;" ;
	}

    @Override
    public String stringify( Date fieldValue )
    {
		// The Java pattern and the to_date mask both describe year-month-day with a 24-hour clock
		// to the second, so the formatted text parses back to the same instant.
		return new StringBuffer()
					.append( " to_date('" )
					.append( sdf.format( fieldValue ) )
					.append( "','YYYY-MM-DD HH24:MI:SS') " ).toString();
    }
}
