/*
 * Produces SQL Server fragments: column definitions, a table lock and datetime literals. Column
 * definitions follow the same name, type, nullability and primary-key order as OracleDialect,
 * using numeric, varchar, datetime and binary types.
 */
package org.evsavex.framework.connection;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.evsavex.framework.field.Field;

public class SQLServerDialect extends BaseDataBaseDialect
{
	/**
	 * Milliseconds are kept in the text that convert(datetime, ...) parses.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

	@Override
	public String fieldDefinition( Field field )
	{
		StringBuffer defStr = new StringBuffer();

        // Fist output field-name+type+size
        defStr.append( field.getMapto() );
        defStr.append( " " );
        // Write the Type and Size
        if( field.getType().equals( Field.NUMERIC ) )
        {
            defStr.append( "numeric(" );
            defStr.append( field.getSize() );
            defStr.append( ") " );
        }
        else if( field.getType().equals( Field.STRING ) )
        {
            defStr.append( "varchar(" );
            defStr.append( field.getSize() );
            defStr.append( ") " );
        }
        else if( field.getType().equals( Field.DATE ) )
        {
            // Dates take no size; a type matching none of the four constants leaves just the name
            // followed by the nullability clause.
            defStr.append( "datetime" );
        }
        else if( field.getType().equals( Field.BINARY ) )
        {
            defStr.append( "binary(" );
            defStr.append( field.getSize() );
            defStr.append( ") " );
        }
        // Then check for nullability and if key enforce it
        defStr.append( field.getMandatory().equals( "true" ) ? " not null " : " null " );
        if( field.getKey().equals( "true" ) )
            defStr.append( " primary key " );
        // return defstr
        return defStr.toString();
    }

    @Override
    public String lockTableCommand( String tableName ){
		// The lock comes from a one-row select carrying exclusive table lock hints. HOLDLOCK keeps
		// the lock until the enclosing transaction ends, so the statement holds the table only
		// when run inside a transaction.
		return "select top 1 * from " + tableName + " with (TABLOCKX, HOLDLOCK);" ;
	}

    @Override
    public String stringify( Date fieldValue )
    {
		// The value is passed as a quoted string inside convert, so the server treats it as a
		// datetime and not as text.
		return new StringBuffer()
					.append( " convert(datetime," )
					.append( "'" )
					.append( sdf.format( fieldValue ) )
					.append( "') " ).toString();
    }
}
