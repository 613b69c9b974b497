/*
 * Defines the base data field. Each instance holds a raw text value and an object value, reads
 * them from input through a DataAdaptor, and checks them with validation actions. init must run
 * after the setters: it derives the mandatory flag, the date format and the formatter, installs
 * the default adaptor and registers the default validations. reset(in) then clears both values,
 * pulls a new object through the adaptor, stores its text form and fires the actions; for input
 * fields the first action may parse the raw text back into objectValue. update binds the current
 * value to a JDBC statement according to the declared type.
 */
package org.evsavex.framework.field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;
import org.evsavex.framework.Validation;
import org.evsavex.framework.adaptors.Default;
import org.evsavex.framework.util.SortKey;

/**
 * A field represents the smallest unit of a Record that actually contains data. 
 */
public class Field extends ImexComponent
{
    /**
     * Values compared against type. getDefFormatter builds a formatter only for numeric and date,
     * and update binds any type outside these constants through setObject.
     */
    public static final String STRING = "string";
    public static final String NUMERIC = "numeric";
    public static final String DATE = "date";
    public static final String BINARY = "binary";

	// The text representation of this field's value.
	protected String rawValue = "";
	// The wrapped version of the raw value as a java Object
	protected Object objectValue = null;
	/**
	 * Only asc or desc makes fetchSortKey return a key; any other value, including null, means no
	 * sorting.
	 */
	protected String orderby = null;
	protected int size = 0;
	protected String type = null;
	protected String format = null;
	/**
	 * Only the exact text "true" makes init set mandatoryInd; the empty default leaves the field
	 * optional.
	 */
	protected String mandatory = "";
	protected String mapto = null;
	/**
	 * JDBC type that update uses for setNull and for the setObject fallback.
	 */
	protected int sqlType = java.sql.Types.VARCHAR;
	/**
	 * The dialects' fieldDefinition checks for the exact text "true" to add a primary key clause.
	 */
	protected String key = "false";
	protected String altkey = "false";
	protected String export = "false";
	
	protected String dataIdentifier = "false";
    
	/**
	 * Derived from mandatory in init; the missing-value and string-length validations are added
	 * only when it is set, so calling setMandatory after init changes nothing until init runs
	 * again.
	 */
	protected boolean mandatoryInd = false;

	/**
	 * Value source used by reset; init fills it from getDefaultDataNavigator only when none was
	 * set, and clone clears it.
	 */
	protected DataAdaptor dataNavigatorInstance = null;

	/**
	 * Parses rawValue into objectValue in the first default validation; null when the type is
	 * neither numeric nor date and no formatter was set.
	 */
	protected Format formatter = null;

	/**
	 * True for output fields, set by setOutput("true") or setiMex("ex"). Output fields skip the
	 * parsing validation, and getResultSetIndex counts them.
	 */
	protected boolean out = false;

	protected String cachekey = "true";

	protected List createIndexList = new ArrayList();

    // Position of this field among the output fields of the parent record
    private int getResultSetIndex(){
        // Counts output fields up to and including this one and returns a zero-based position.
        // With elements A(out), B, C(out), C gets 1. A field that is not out gets the index of the
        // preceding output field, or -1 if none precedes it; 0 comes back when the id is not
        // found.
        Record rec =(Record) this.getParentComponent();
        int index = 0;
        for(int i=0; i<rec.getElements().size(); i++) {
            if(((Field)rec.getElements().get(i)).out)
                index++;

            if(((Field)rec.getElements().get(i)).getId().equals(this.id))
                return index-1;
        }
        return 0;
    }

    	protected int sequence = 0;
	protected String foreignkey = "false";
	protected String includeInResultSet = "true";

	/**
	 * Registers up to three validations, which run on fireActions; each returns null when valid
	 * and a message otherwise.
	 */
	public void addDefaultValidations(){
		if( formatter != null && out == false )	{
			addAction( new Validation()	{
                public String validate(final ImexComponent field){
					try{
						// Blank text yields a null value, not a parse error; a successful parse
						// replaces whatever the adaptor put in objectValue.
						if( ! rawValue.trim().equals( "" ) ){
							objectValue = formatter.parseObject(rawValue.trim());
                        }else
							objectValue = null;
						return null;
					}catch(ParseException pe){ 
						return "Error Parsing " + field.getId() + " (" + rawValue + ") as " + type + (format == null ? "" : "("+format+")");
					}
                }
			});
		}
		
		if( mandatoryInd ){
			addAction( new Validation()	
			{
				public String validate(ImexComponent field){
					if( rawValue.trim().equals( "" ) )   {
						return "Field " + field.getId() + " is missing.";
					}
					return null;
				}
			});
		}
		// Mandatory strings with a non-zero size must have exactly that length; rawValue is not
		// trimmed here, so padding counts.
		if( STRING.equals(type) && mandatoryInd && size != 0){
			addAction( new Validation()	
			{
				public String validate(ImexComponent field){
					if( rawValue.length() != size )   {
						return "Field " + field.getId() + "size <> " + size;
					}
					return null;
				}
			});
		}
	}

	public Object clone() throws CloneNotSupportedException{
        Field f = (Field) super.clone();
        // formatter is cleared before addDefaultValidations runs, so the copy gets no parsing
        // validation at this point, only the mandatory checks that mandatoryInd calls for.
        f.dataNavigatorInstance = null;
        f.formatter = null;
        f.addDefaultValidations();
        return f;
    }

	/**
	 * With a list data container the key uses this field's output column position; otherwise it
	 * names the field by its id.
	 */
	public SortKey fetchSortKey(){
        // Get sort key associated to this field if order by demands it.
        if(!"asc".equals(orderby) && !"desc".equals(orderby))
			return null;
        // Then find the correlated field on the resultSet
        return (
            ((Record)this.getParentComponent())
                .getDataContainer()
                    .equals("list")
                    ? new SortKey(getResultSetIndex(), orderby)
                    : new SortKey(id, orderby)
        );
	}

	public String getAltkey(){
		return altkey;
	}

	public String getCachekey(){
		return cachekey; 
	}

	public Record getContextRecord(){
		return (Record) getParentComponent();
	}

	public List getCreateIndexList(){
		return createIndexList;
	}

	public DataAdaptor getDataAdaptor(){
		return dataNavigatorInstance;
	}

	public String getDataIdentifier(){
		return dataIdentifier; 
	}

	protected Format getDefFormatter(){
	// This part is used to initialize the Formatter for Date and Numeric type fields
			Format fm = null ;
			// type must be non-null here; init and setFormat check it before calling. Numeric
			// fields without a format use the locale's default NumberFormat. Date parsing is
			// non-lenient, so month 13 fails instead of rolling into the next year.
			if( type.equals( Field.NUMERIC ) ){
				fm = format == null ? NumberFormat.getInstance() : new DecimalFormat( format );
			}else if( type.equals( Field.DATE ) ){
				if( format == null )
					format = DEF_DATE_FORMAT;
				SimpleDateFormat sdf = new SimpleDateFormat( format );
				Calendar c = Calendar.getInstance();
				c.setLenient(false);
				sdf.setCalendar( c );
				fm = sdf;
			}
			return fm;
	}

	public DataAdaptor getDefaultDataNavigator(){
		return new Default();
	}

	public String getExport(){
		return export;
	}

	public String getForeignkey(){
		return foreignkey; 
	}

	public String getFormat(){
		return format;
	}

	public Format getFormatter(){
		return formatter;
	}

	public String getIncludeInResultSet(){
		return includeInResultSet; 
	}

	public String getKey(){
		return key; 
	}

	public String getMandatory(){
		return mandatory; 
	}

	public String getMapto(){
		return mapto;
	}

	public String getOrderby(){
		return orderby;
    }

	public String getOutput(){
		return "";
	}

	public synchronized String getRawValue(){
		return rawValue;
	}

	public int getSequence(){
		return sequence;
	}

	public int	getSize(){
		return	size;
	}

	public int getSqlType(){
		return sqlType;
	}

	public String getType(){
		return type;
	}

	public synchronized Object getValue(){
		return objectValue;
	}

	public String getiMex(){
		return "";
	}
	
    public void init(){
        if(mandatory.equals("true")) mandatoryInd = true;
        // Setting format here as well keeps getFormat non-null for date fields when a formatter
        // was supplied before init.
        if(format==null && type!=null && type.equals("date")) format = DEF_DATE_FORMAT;
        // A formatter already given through setFormatter or setFormat is kept.
        if(formatter==null && type!=null) formatter = getDefFormatter();
        if( dataNavigatorInstance == null ) dataNavigatorInstance = getDefaultDataNavigator();
        // Validations come after the formatter and mandatoryInd are settled, because
        // addDefaultValidations reads both.
        addDefaultValidations();
        log = LogFactory.getLog("imex.field."+this.getQualifiedName());
    }

    public boolean isOut(){
        return out;
    }

	public void reset(Object in){
		// Both values are cleared first, so a null adaptor or a null result leaves an empty raw
		// value and a null object instead of the previous record's.
		super.reset();rawValue = "";objectValue = null;
		try{
            if(dataNavigatorInstance!=null)
                objectValue = dataNavigatorInstance.get(in);
            if(objectValue!=null)
                rawValue = objectValue.toString();
			// Actions run after both values are set; for an input field with a formatter the first
			// validation parses rawValue into objectValue again.
			fireActions();
        }
		catch(ImexException ie){
		    log.error(ie);
		    throw ie;
        }
	}

	public void setAltkey(String altkey){
		this.altkey = altkey;
	}
	
	public void setCachekey(String cachekey){
		this.cachekey = cachekey; 
	}
	
	public void setCreateIndex(String indexName){
		createIndexList.add(indexName); 
	}
	
	public void setDataAdaptor( DataAdaptor dn ){
		dataNavigatorInstance = dn;
	}

	public void setDataIdentifier( String dataIdentifier ){
		this.dataIdentifier = dataIdentifier; 
	}
	
	public void setExport( String export ){
		this.export = export;
	}
	
	public void setForeignkey(String foreignkey){ 
		this.foreignkey = foreignkey; 
	}

	public void setFormat( String format ){
		this.format = format;
		// The formatter is rebuilt at once when type is known; if type is set later, init builds
		// it instead.
		if( type != null )	{
            formatter = getDefFormatter(); 
		}
	}

	public void setFormatter( Format fm ){ 
		formatter = fm; 
	}

	public void setIncludeInResultSet(String includeInResultSet){ 
		this.includeInResultSet = includeInResultSet; 
	}

	public void setKey(String key){ 
		this.key = key; 
	}

	public void setMandatory(String mandatory){ 
		this.mandatory = mandatory; 
	}

	public void setMapto(String mapto){ 
		this.mapto = mapto; 
	}

	public void setOrderby(String orderby){
		this.orderby = orderby; 
	}

	public void setOutput(String output){
		out = "true".equals(output); 
	}

	public void setSequence(int sequence){
		this.sequence = sequence; 
	}

	public void setSize(int size){
		this.size = size; 
	}

	public void setSqlType(int sqlType){
		this.sqlType = sqlType; 
	}

	public void setType(String type){ 
		this.type = type; 
	}

	public synchronized void setValue(Object value){ 
		objectValue = value; 
	}

	public void setiMex(String imex){ 
		// setiMex and setOutput both write out, so whichever runs last decides.
		out = "ex".equals(imex); 
	}

	public void update(PreparedStatement ps, int index) throws SQLException{
        try {
            // Any failure while writing the verbose log, such as a null value, is swallowed so
            // that it never blocks the binding below.
            if(getVerbose().equals("true")){
                log.info(getValue() + " " +  getValue().getClass() + " " + getSqlType());
            }
        } catch (Exception e) { }
		try{
            String type = getType();
            int sqlType = getSqlType();
            // A null value binds as SQL NULL of sqlType. Binary, numeric and date values use typed
            // setters: numbers go through doubleValue (an Integer 7 binds as 7.0), and dates that
            // are not already Timestamps are converted through getTime, which keeps milliseconds.
            if(getValue() == null)
                ps.setNull(index,sqlType);
            else{
                if(BINARY.equals(type))
                    ps.setBytes(index,(byte[])getValue());
                else if(NUMERIC.equals(type))
                    ps.setDouble(index,((Number)getValue()).doubleValue());
                else if(DATE.equals(type))
                    ps.setTimestamp(index,getValue() instanceof Timestamp ? (Timestamp)getValue() : new Timestamp(((java.util.Date)getValue()).getTime()));
                else
                    ps.setObject(index,getValue(),sqlType);
            }
        }catch(Exception e){
            log.error(e);
            throw e;
        }
	}

	/**
	 * Read once when the class loads, from the default.field.date.format parameter; the built-in
	 * pattern stays if the lookup throws.
	 */
	public static String DEF_DATE_FORMAT;
	static{
		String format = "yyyy-MM-dd HH:mm:ss.SSS"; 
		try{
			format = Imex.getParam("default.field.date.format","yyyy-MM-dd HH:mm:ss.SSS");
		}catch(Exception e){} 
		DEF_DATE_FORMAT = format; 
	}
}
