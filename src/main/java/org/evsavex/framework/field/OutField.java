package org.evsavex.framework.field;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.Default;

/**
 * Defines fields that will receive their value 
 * from the out parameters of a called stored procedure or
 * function.
 */
public class OutField extends Field {
    
    protected String  xmlescaped = null;

	protected String updtmapkey = null;
    
    protected String validation = null;
    
    protected int index = 0;
    
    public OutField() {
        out = true;
        mandatory = "false";
    }

	public DataAdaptor getDefaultDataNavigator() {
		return new Default();
	}

	public int getIndex() {
		return index;
	}
	
	public String getUpdtmapkey() {
		return updtmapkey;
	}

	public String getValidation() {
		return validation;
	}

	/**
	 * Specifies whether this field should have a value translated
	 * from XML character entities such as &gt;
	 * @return translate or not
	 */
    public String getXmlescaped() {
        return xmlescaped;
    }
    
	public void setIndex(int index) {}
	
	/**
	 * OutFields cannot be mandatory, so this method 
	 * does not do anything 
	 */
	public void setMandatory(String mandatory) {
        this.mandatory = "false";
	}

	/**
	 * Specifies the key of the Map on which the value for this field should 
	 * be put 
	 * @param updtmapkey
	 */
	public void setUpdtmapkey(String updtmapkey) {
		this.updtmapkey = updtmapkey;
	}

	/**
	 * Specify a String that can be evaluated to validate the data
	 * obtained for this field
	 * @param validation
	 */
	public void setValidation(String validation) {
		this.validation = validation;
	}

    /**
     * Specifies whether this field should have a value translated
     * from XML character entities such as &gt;
     * @param xmlescaped
     */
    public void setXmlescaped(String xmlescaped) {
        this.xmlescaped = xmlescaped;
    }
    
    public void update(PreparedStatement ps, int index) throws SQLException {
        try {
            CallableStatement cs = (CallableStatement) ps;
            cs.registerOutParameter(index, getSqlType());
        	this.index = index;
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }
}
