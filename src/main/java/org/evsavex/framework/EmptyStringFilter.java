/*
 * Accepts or rejects a value by whether it is a blank string, steered by the text flag
 * acceptEmpty; anything that is not a String is rejected.
 */
package org.evsavex.framework;

/**
 * Filter a String Field that is either white spaces or empty
 */

public class EmptyStringFilter implements Component, Filter {
    private String acceptEmpty = "false";

    /**
     * With the default "false" blank strings fail and others pass, with "true" only blank strings
     * pass, and any other flag value lets every string pass.
     */
    public boolean accept(Object obj) {
        if (obj instanceof String) {
            if (obj.toString().trim().equals("")) {
                return !acceptEmpty.equals("false");
            } else {
                return !acceptEmpty.equals("true");
            }
        }

        return false;
    }

    public String getAcceptEmpty() {
        return acceptEmpty;
    }

    public Component getContext() {
        return null;
    }

    public void init() {
    }

    public void setAcceptEmpty(String acceptEmpty) {
        this.acceptEmpty = acceptEmpty;
    }

    public void setContext(Component context) {
    }
}
