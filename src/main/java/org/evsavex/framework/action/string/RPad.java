/*
 * Right-pads the text form of a field value by appending the pad string when a positive size
 * exceeds the current length.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class RPad extends Action {
    private int size = 0;
    private String character = " ";

    public void execute(Field inputField) {
        if (inputField.getValue() != null) {
            StringBuffer s = new StringBuffer(inputField.getValue().toString());
            int len = s.length();

            if (size > 0 && size > len) {
                for (int i = 0; i <= size; i++) {
                    // Appends happen for i from len+1 through size, which is size - len times, so
                    // "42" with size 5 becomes "42" followed by three pad strings. A value at
                    // least as long as size is only converted to a String.
                    if (i > len) {
                        s.append(character);
                    }
                }
            }

            inputField.setValue(s.toString());
        }
    }

    public String getCharacter() {
        return character;
    }

    public int getSize() {
        return size;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
