package org.evsavex.framework;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * reads data from url
 */
public class URLDataSource extends BaseComponent implements DataSource {

	public URLDataSource() {
		super();
	}
	
	/**
	 * instead of generating GET request we can generate POST request
	 * default value is false
	 */
	private String post = "false";

	/**
	 * target url
	 */
	private String target = null;
	
	/** 
	 * timeout setting, default 60000
	 */
	private Long timeout = new Long(60000);

	
	/**
	 * creates inputstream from target url
	 * @see org.evsavex.framework.DataSource#getInputStream(java.lang.Object)
	 */
	@Override
	public InputStream getInputStream(Object request) {
		try {
			// A null or malformed target ends in the catch below and a null result.
			URL url = new URL(target);
	        URLConnection connection = url.openConnection();
	        connection.setConnectTimeout(timeout.intValue());
	        connection.setReadTimeout(timeout.intValue());
		    connection.setDoOutput(true);
		    // Any value other than exactly "false" sends a request body.
		    if (! post.equals("false")) {
               OutputStreamWriter wr = 
        	       new OutputStreamWriter(connection.getOutputStream());
               // The body is the request, sent only when it is a String.
               if (request != null && request instanceof String) wr.write(request.toString());
               wr.flush();
               wr.close();
		    }
	        return connection.getInputStream();
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public String getPost() {
		return post;
	}

	public String getTarget() {
		return target;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setPost(String string) {
		post = string;
	}

	public void setTarget(String string) {
		target = string;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}


	

}
