/*
 * Supplies the MySQL forms for a read lock on a table and for date literals; every other dialect
 * operation comes from BaseDataBaseDialect.
 */
package org.evsavex.framework.connection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialect for MySQL databases.
 */
public class MySQLDialect extends BaseDataBaseDialect
{
	protected SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    public String lockTableCommand( String tableName )
    {
		return "lock table " + tableName + " read;" ;
	}

    public String stringify( Date fieldValue )
    {
      // The quoted timestamp has a space on each side, so it can be concatenated straight into SQL
      // text.
      StringBuffer buffer = new StringBuffer();
	  buffer.append(" '" ); 
      buffer.append(sdf.format(fieldValue));
	  buffer.append("' ");
      return buffer.toString();
    }
	
}
