/*
 * Keeps one shared SQLite JDBC connection for a pool. init works out the database URL and driver,
 * either from its own fields or from the named connection in the configuration. When template is
 * "true" it then copies the database file to a new file beside it, and opens the connection on
 * that copy. getConnection returns that connection, reopening it if freeConnection closed it, so
 * init must run first: before it, conn is null and getConnection returns null. The static counter
 * is shared by every pool and feeds the default file names.
 */
package org.evsavex.framework;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

public class SQLiteConnectionPool extends DefaultConnectionPool implements EmbededDatabase {
 /**
  * Shared by all instances and starts at 0, so file names from different pools do not repeat an
  * id.
  */
 private static long counter; 

 /**
  * Synchronized so that concurrent callers get distinct ids: the first call returns 0, the next 1,
  * and so on.
  */
 public static synchronized long getNextId() {
   return counter ++;
 }
	
/**
 * build archive from template: copies source file into target directory under given name
 */
public File archive(File source, String target, String name) throws IOException {
	// Copies in chunks of up to 1024 bytes until read reports end of stream. FileOutputStream
	// replaces any existing file of the same name.
	byte[] data = new byte[1024];
	int i = 0;
	File pa = new File(target, name);
	BufferedInputStream bufinput = new BufferedInputStream(new FileInputStream(source));
	BufferedOutputStream bufoutput = new BufferedOutputStream(new FileOutputStream(pa));
	while ((i = bufinput.read(data)) > 0) {
		bufoutput.write(data, 0, i);
	}
	bufoutput.flush();
	bufoutput.close();
	bufinput.close();
	return pa;
}
	
@Override
public void freeConnection(Connection c) {
	// Only the exact string "true" closes the shared connection; any error while closing is
	// dropped.
	if ("true".equals(closeConnection)) {
	   try {
		   conn.close();
	   } catch (Exception e) {}
	}
}
	
@Override
public void freeConnection(Connection c, boolean success) {
	// The success flag does not change anything: the same closeConnection rule applies.
	if ("true".equals(closeConnection)) {
      try {
    	  conn.close();
      } catch (Exception e) {}
	}
}

public String getCloseConnection() {
	return closeConnection;
}

@Override
public Connection getConnection() {
	// A shared connection closed by freeConnection is opened again on the same file.
	try {
		if (conn != null && conn.isClosed()) {
			// Reopens on the current dbfile, which after init is the copy when template is "true".
			conn = DriverManager.getConnection(urlPrefix + dbfile.getAbsolutePath());
		}
	} catch (Exception e) {
		// Wraps any failure in the unchecked ImexException and keeps the original exception as its
		// cause.
		ImexException ie = new ImexException(e.getMessage());
		ie.initCause(e);
		throw ie;
	}
	return conn;
}
	
@Override
public File getDbfile() {
	return dbfile;
}
	
@Override
public String getDialect() {
   return "SQLite";
}
	
public String getFileName() {
	return fileName;
}
	
public Generator getNameGenerator() {
	return nameGenerator;
}
	
public String getTemplate() {
	return template;
}

public String getUrlPrefix() {
	return urlPrefix;
}
	
@Override
public void init() {
	// inited is set only when setup succeeds; a failure is thrown and a later call tries again.
	if (inited) return;
	try {
		String driverClass = "";
		String dbUrl = "";
		if (dbfile != null) {
			// A file given through setDbfile takes precedence over any configured url.
			url = urlPrefix + dbfile.getAbsolutePath();
		}
		// An empty url falls back to the named connection in the configuration; lookup errors are
		// printed and leave dbUrl empty.
		if ("".equals(url)) {
		    try {
		       dbUrl = Imex.getImexConfig(false).getConnecttion(name).getUrl();
		    } catch (Exception e) {
			   e.printStackTrace();
		    }
		} else {
		   dbUrl = url;
		}
		if ("".equals(driver)) {
			try {
				driverClass = Imex.getImexConfig(false).getConnecttion(name).getDriver();
			    } catch (Exception e) {
				   e.printStackTrace(); 
			    }
		} else {
			driverClass = driver;
		}
		Class.forName(driverClass);
		// Strips the prefix to get a file path: "jdbc:sqlite:/data/x.db" gives "/data/x.db". An
		// empty dbUrl makes substring throw, and that surfaces as an ImexException.
		File source = new File(dbUrl.substring(urlPrefix.length(), dbUrl.length()));
	    if ("true".equals(template)) {
			// The copy goes into the source's directory, named fileName or, when fileName is null,
			// the generator's output such as "3_" followed by the current milliseconds.
			dbfile = archive(source, source.getAbsoluteFile().getParentFile().getAbsolutePath(), "" + (fileName == null ? nameGenerator.get() : fileName));
			log.info("created archive : " + fileName);
	    } else {
	    	dbfile = source;
	    }
		// Connecting to dbfile rather than source leaves the template file untouched when a copy
		// was made.
		conn = DriverManager.getConnection(urlPrefix + dbfile.getAbsolutePath());
		} catch (Exception e) {
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	   inited = true;
	}
	
	public void setCloseConnection(String string) {
		closeConnection = string;
	}
	
	public void setDbfile(File file) {
		dbfile = file;
	}
	
	public void setFileName(String string) {
		fileName = string;
	}
	
	public void setNameGenerator(Generator generator) {
		nameGenerator = generator;
	}
	
	public void setTemplate(String string) {
		template = string;
	}

	public void setUrlPrefix(String string) {
		urlPrefix = string;
	}


	private Connection conn = null;
	private File dbfile = null;
	private String urlPrefix = "jdbc:sqlite:";
	/**
	 * With the default "false", freeConnection leaves the connection open for reuse.
	 */
	private String closeConnection = "false";
	private String fileName = null;
	private boolean inited = false;
	/**
	 * The default name is the next id, "_" and the epoch milliseconds; setConnection is ignored.
	 */
	public Generator nameGenerator = new Generator () {
		@Override
		public Object get() {
		   return getNextId() + "_" + (new Date()).getTime();
		}
		@Override
		public void setConnection(Connection connection) {
		}
	};

	/**
	 * The default "true" makes init work on a fresh copy of the database file.
	 */
	private String template = "true";
	
	public SQLiteConnectionPool () {
		super();
		// Because driver is not empty, init loads this class instead of looking up the driver in
		// the configuration.
		driver = "org.sqlite.JDBC";
	}
	
}
