/*
 * Writes SQLite date literals: the date() function for values that fall exactly on midnight,
 * datetime() for all others.
 */
package org.evsavex.framework.connection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialect for SQLite databases.
 */
public class SQLiteDialect extends BaseDataBaseDialect
{
	protected SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

    public String stringify( Date fieldValue )
    {
      StringBuffer buffer = new StringBuffer();
      String fvDateTime = sdf.format(fieldValue);
      // Denote date if time is midnight
      if( fvDateTime.endsWith("00:00:00.000") ){
          buffer.append(" date('" ); 
          // Only the first ten characters, the yyyy-MM-dd part, are kept, so a value formatted
          // with time 00:00:00.000 becomes date('yyyy-MM-dd').
          fvDateTime = fvDateTime.substring(0,10);
      }else
        buffer.append(" datetime('" );
      buffer.append(fvDateTime);
      buffer.append("') ");
      return buffer.toString();
    }
}
