package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;

/**
 * A simple field which is of type string. Override this for more functionality.
 *
 * @field initValue initial record value. Defaults to empty string.
 */
public class ComputedResultSetField extends ResultSet
{

    private String initValue = "";

    public DataAdaptor getDefaultDataNavigator(){
        return new DataAdaptor(){
            public Object get(Object in){
                // The input row is ignored; every record gets the same initValue.
                return initValue;
            }
        };
    }

    public String getInitValue(){ return initValue; }
    public void setInitValue(String initValue){ this.initValue = initValue;  }
}
