package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * Records that have blob fields from a ResultSet may use this to get the value as bytes.
 *
 */
public class BlobResultSet extends ResultSet
{

    public DataAdaptor getDefaultDataNavigator(){
        return new DataAdaptor(){
            public Object get(Object in) 
			{
                try{
                    // The column is looked up by its mapto name, not by position.
                    return ((java.sql.ResultSet)in).getBytes(getMapto()); // input is a resultSet
                }catch(Exception e){
                    // Only the message is carried over into ImexException, not the cause.
                    throw new ImexException(e.getMessage());
                }
            }
        };
    }
}
