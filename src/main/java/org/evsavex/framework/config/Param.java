package org.evsavex.framework.config;

/**
 * A name/value setting from imex.cfg.xml, global or belonging to a job.
 */
public class Param {
    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
