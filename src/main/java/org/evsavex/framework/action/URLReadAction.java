/*
 * Downloads the resource at target and saves its text to filePath. The connection uses the same
 * timeout for connecting and for reading. When post is anything but "false", a line is written to
 * the connection before the response is read. Any failure is printed and rethrown as an
 * ImexException carrying only the message, and the finally block closes whichever streams were
 * opened.
 */
package org.evsavex.framework.action;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;

public class URLReadAction extends Action {
	private String filePath = null;
	private String post = "false";
	private String target = null;
	/**
	 * Milliseconds; the default of 60000 is one minute, and its intValue is used for both the
	 * connect and read timeouts.
	 */
	private Long timeout = new Long(60000);

	public void execute(ImexComponent i) {
		BufferedReader in = null;
		OutputStreamWriter out = null;
		PrintStream saveFile = null;
		try {
			URL url = new URL(target);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeout.intValue());
			conn.setReadTimeout(timeout.intValue());
			conn.setDoOutput(true);
			// Only the exact string "false" skips this step, so "False" or "no" still writes the
			// line.
			if (!post.equals("false")) {
				out = new OutputStreamWriter(conn.getOutputStream());
				out.write("POST HTTP/1.1 \n");
				out.flush();
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			saveFile =  new PrintStream(new FileOutputStream(filePath));
			String s;
			// readLine drops each line ending and println writes the platform's own, so the saved
			// file's line endings may differ from the response's.
			while ((s = in.readLine()) != null) {
				saveFile.println(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		} finally {
			if (out != null) {try {out.close();} catch (Exception e) {e.printStackTrace();}}
			if (in != null) {try {in.close();} catch (Exception e) {e.printStackTrace();}}
			if (saveFile != null) {try {saveFile.close();} catch (Exception e) {e.printStackTrace();}}
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public String getInitializer() {
		return "true";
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
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setPost(String post) {
		this.post = post;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

}
