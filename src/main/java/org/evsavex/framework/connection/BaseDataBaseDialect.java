/*
 * Supplies SQL text that dialects share and can override. It covers column definitions, an empty
 * table-lock command, and literal rendering where stringify(Object) picks an overload from the
 * value's runtime type.
 */
package org.evsavex.framework.connection;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evsavex.framework.Id;
import org.evsavex.framework.field.Field;

public abstract class BaseDataBaseDialect implements DataBaseDialect {
    /**
     * A column clause SQLite and MySQL both accept (Oracle and SQL Server have their own): the size
     * only when set, a string without one as text, and a key column not null, as MySQL requires.
     */
     public String fieldDefinition(Field field) {
        String size = field.getSize() > 0 ? "(" + field.getSize() + ")" : "";
        String type = Field.NUMERIC.equals(field.getType()) ? "numeric" + size
                : Field.DATE.equals(field.getType()) ? "datetime"
                : Field.BINARY.equals(field.getType()) ? "blob" + size
                : size.equals("") ? "text" : "varchar" + size;
        boolean key = "true".equals(field.getKey());
        // A key string field named id with size 10 gives "id varchar(10) not null primary key"; an
        // optional numeric field with size 0 gives "amount numeric null".
        return field.getMapto() + " " + type + (key || "true".equals(field.getMandatory()) ? " not null" : " null")
                + (key ? " primary key" : "");
    }

    /**
     * No locking statement by default; dialects that need one override this.
     */
    public String lockTableCommand(String tableName) {
        return "";
    }

    public String nullString() {
        return " null ";
    }

    /**
     * Doubles each single quote so the value stays inside a quoted literal: O'Brien becomes
     * O''Brien.
     */
    protected String scanForSpecChar(String value) {
        Pattern p = Pattern.compile("'");
        Matcher m = p.matcher(value);
        return m.replaceAll("''");
    }

    public String stringify(Number v) {
        return v.toString();
    }

    /**
     * Overloads are chosen at compile time, so this routes a value typed as Object to the overload
     * for its runtime type. Null renders through nullString, and any other type falls back to
     * toString.
     */
    public String stringify(Object obj) {
        if (obj == null) {
            return nullString();
        } else if (obj instanceof Number) {
            return stringify((Number) obj);
        } else if (obj instanceof String) {
            return stringify((String) obj);
        } else if (obj instanceof Date) {
            return stringify((Date) obj);
        } else if (obj instanceof List) {
            return stringify((List) obj);
        }

        return obj.toString();
    }

    public String stringify(String v) {
        return " '" + scanForSpecChar(v) + "' ";
    }

    /**
     * Joins the elements with commas, replacing each Id by its getId value. For [1, "a"] the
     * buffer ",1, 'a' " loses its leading comma and gives "1, 'a' ". An empty list gives "".
     */
    public String stringify(List list) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < list.size(); i++) {
            buffer.append(",");

            Object o = list.get(i);
            if (o instanceof Id) {
                o = ((Id) o).getId();
            }

            buffer.append(stringify(o));
        }

        String str = buffer.toString();

        if (str.length() > 0) {
            return str.substring(1);
        } else {
            return "";
        }
    }
}
