/*
 * Contract for a key source that uses a JDBC connection and hands out one key or keys for a batch.
 */
package org.evsavex.framework;

import java.sql.Connection;

public interface KeyGenerator {
	
	public void setConnection(Connection con);
	
	
	public Object next();
	
	public Object next(int batchsize);
	

}
