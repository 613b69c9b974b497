/*
 * Shared string and number defaults for configuration, held as plain interface constants. Several
 * string values name choices such as class loader, mode, time unit and sort order.
 */
package org.evsavex.framework;

/**
 * Constants for imex contract
 */
public interface Constants {
	static public String CUSTOM_CLASS_LOADER = "custom";
	static public String DEF_CLASS_LOADER = "system";
	static public String DEF_DIALECT = "SQLServer";
	/**
	 * DEF_CLASS_LOADER and SYSTEM_CLASS_LOADER hold the same value.
	 */
	static public String SYSTEM_CLASS_LOADER = "system";
	static public String TRUE = "true";
	static public String FALSE = "false";
	static public String DEF_MODE = "batch";
	static public String DEF_SCRIPT_DELIMITER = "bracket";
	static public String ON = "on";
	static public String OFF = "off";
	/**
	 * YES and NO hold the same strings as TRUE and FALSE.
	 */
	static public String YES = "true";
	static public String NO = "false";
	static public String UNIT_DAY = "day";
	static public String UNIT_HOUR = "hour";
	static public String UNIT_MIN = "min";
	static public String UNIT_SEC = "sec";
	static public String CONNECTION_CONTEXT = "connectionContext";
	static public String DEF_SCHEDULER_ACCRACY = "10";
	static public String EMBEDE_DEPLOYMENT = "embeded";
	/**
	 * Kept as a string; DefaultLock passes it to Imex.getParam as the lock.timeout fallback and
	 * parses the result as an int.
	 */
	static public String DEF_LOCK_TIMEOUT="300";
	static public String DEF_DATA_CONTAINER="list";
	static public String DEF_DATE_FORMAT="yyyy-MM-dd HH:mm:ss.SSS"; 
	static public long DEF_WAIT_TIME = 0;
	static public String DEF_SELECT_TIMEOUT="0";
	static public String DEF_UPDATE_TYPE="prepared";
	static public String DEF_SELECT_TYPE="statement";
	static public int DEF_MAX_CONNECTIONS = 25;
	static public long DEF_EXPORT_BATCHSIZE = 65536;
	static public int DEF_IMPORT_BATCHSIZE = 1;
	static public String SORT_ASC="asc";
	static public String SORT_DESC="desc";
	/**
	 * Both statement strings end with a semicolon.
	 */
	static public String COMMIT = "commit;";
	static public String ROLLBACK = "rollback;";
	
}
