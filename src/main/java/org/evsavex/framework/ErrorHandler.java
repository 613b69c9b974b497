/*
 * Sends a value to the handler paired with the first equal code, falling back to a default
 * handler. Codes and handlers are kept in two lists matched by position, so each code must be
 * added in the same order as its handler.
 */
package org.evsavex.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements an Handler based on the code value
 */

public class ErrorHandler extends BaseComponent implements Handler {
    private List codes = new ArrayList();
    private List<Handler> handlers = new ArrayList<Handler>();
    private Handler defaultHandler = null;

    public void addCode(String code) {
        codes.add(code);
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    /**
     * Runs the handler based on the code value
     *
     * @param obj Error code
     * @return handler result
     */
    public Object execute(Object obj) {
        // If no code matches and no default handler is set, or a handler throws, the error is
        // logged and the input is returned unchanged.
        try {
            for (int i = 0; i < codes.size(); i++) {
                if (codes.get(i).equals(obj)) {
                    return handlers.get(i).execute(obj);
                }
            }
            return defaultHandler.execute(obj);
        } catch (Exception e) {
            log.error(e);
            return obj;
        }
    }

    public Handler getDefaultHandler() {
        return defaultHandler;
    }

    /**
     * setCode and setHandler append just like addCode and addHandler, so repeated calls build up
     * the lists rather than replace an entry.
     */
    public void setCode(String code) {
        codes.add(code);
    }

    public void setDefaultHandler(Handler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public void setHandler(Handler handler) {
        handlers.add(handler);
    }
}
