/*
 * Copies lines from standard input into dated trace files and starts a new numbered file once an
 * estimated size limit is reached. The constructor starts two endless background threads that
 * share static fields with the main loop. One thread deletes old trace files every six hours. The
 * other rebuilds a timestamp string every minute and raises stampChanged, so the main loop writes
 * the stamp before the next line. main loads its settings before constructing TraceManager so that
 * both threads see the configured directory and retention.
 */
package org.evsavex.framework.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.evsavex.framework.Imex;

/**
 * This process runs in background and cleans up old log files, keeps 
 * file sizes under certain limits, creates a new log file on every 
 * fireup or when the size limit is reached
 * 
 */
public class TraceManager {

	/**
	 * Unit for trace.file.max.blocks: the default 1000 blocks gives 512000.
	 */
	static final int BLOCK_SIZE = 512;
	
	/**
	 * Written by the cleaner thread and read by PrefixFilter during listFiles.
	 */
	static String DELETE_FILTER = "";
	
	static long FILE_MAX_SIZE = 512000L;
	
	static String TRACE_DIR = "imextrace";

	static int daysToKeep = 7;
	
	static String logExtension = "html";
	
	static String logLinePrefix = "<br>";

	//to track the time and to write it to the log, refreshed every minute
	static boolean stampChanged = true;
	static String timeStamp = "";
	
	/**
	 * Built from the default TRACE_DIR when the class loads, so main rebuilds it after reading
	 * trace.dir.
	 */
	static String FILE_NAME_PREFIX = TRACE_DIR + "/trace";


	public TraceManager() {
		// Start up cleaner and timestamp thread
		LogCleaner cleaner = new LogCleaner();
		TimeStampUpdater tsupdater = new TimeStampUpdater();
		cleaner.start();
		tsupdater.start();

	}

	class LogCleaner extends Thread {
		public void run() {
			while(true) {
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE,daysToKeep * -1);
				// With daysToKeep 7 this is "trace" plus the ddMMyy of the date seven days back,
				// so one pass matches only files named for that single day.
				DELETE_FILTER = "trace" + sdf.format(cal.getTime());
								
				// list the files
				File dir = new File(TRACE_DIR);
				File[] files = dir.listFiles(new PrefixFilter());
				for (int i = 0; i < files.length; i++) {
					try {
						files[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				//sleep for 6 hours
				try {
					// 3600 * 1000 * 6 = 21,600,000 ms, which still fits in an int.
					sleep(3600*1000*6);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	public static class PrefixFilter implements FileFilter {
	
		public boolean accept(File f) {
			if (f.getName().startsWith(DELETE_FILTER))
				return true;
			else
				return false;
			
		}
	}


	class TimeStampUpdater extends Thread {
			
		public void run() {
			while(true) {
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				timeStamp =
					"<br><b>[TRACE_TIME_STAMP: " 
					+ sdf.format(new Date()) + "]</b>";
				stampChanged = true;
				
				try {
					sleep(60*1000*1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static void main(String[] args) throws IOException {
		try {
			TRACE_DIR = Imex.getParam("trace.dir","imextrace");
			FILE_NAME_PREFIX = TRACE_DIR + "/trace";
			// Example: the default "1000" times 512 gives 512000.
			FILE_MAX_SIZE = 
				Integer.parseInt(Imex.getParam("trace.file.max.blocks","1000")) * BLOCK_SIZE;
			daysToKeep = 
				Integer.parseInt(Imex.getParam("trace.number.of.days.to.keep","7"));
			// When the parameter is unset the extension becomes txt, which also leaves
			// logLinePrefix empty.
			logExtension = 
				Imex.getParam("trace.log.file.extension","txt").trim();
			logLinePrefix = (logExtension.equals("html") ? "<br>" : "");
		} catch (Exception e) {
		}
		
		try {


			new TraceManager();
			
			//create a /replace file 
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
			Date today = new Date();
			int iFileNum = 1;
			// Probes _1, _2 and so on until it finds an unused name, so files already written
			// today are not overwritten.
			while (true) {
				File checkfile = 
					new File(FILE_NAME_PREFIX
							+ sdf.format(today) 
							+ "_" 
							+ iFileNum 
							+ "." + logExtension);
				if (!checkfile.exists()) {
					break;
				}
				iFileNum++;
			}
			PrintStream psOut = 
				new PrintStream(new FileOutputStream(
					FILE_NAME_PREFIX
					+ sdf.format(today) 
					+ "_" 
					+ iFileNum 
					+ "." + logExtension));
	
			BufferedInputStream bi = new BufferedInputStream(System.in);
			DataInputStream di = new DataInputStream(bi);
			String line = null;
			long fileSize = 0;
	
			while (true) {
				line = di.readLine();
				if (line == null) {
					// End of input stops the whole process, including both background threads, so
					// the break is never reached.
					System.exit(0);
					break;
				}
				
				//print the timestamp
				if (stampChanged) {
					 psOut.println(timeStamp);
					 stampChanged = false;
				}
				
				//print the log 
				psOut.println(logLinePrefix + line);
				// Counts characters plus 6 per line rather than bytes written: a 94-character line
				// adds 100.
				fileSize = fileSize + (line.length() + 6);
				if (fileSize >= FILE_MAX_SIZE) {
					
					// close the old file
					psOut.flush();
					psOut.close();
	
					// create a new with a different "_" number
					Date newDate = new Date();
					if ((newDate.getDate() != today.getDate())
							|| (newDate.getMonth() != today.getMonth())
							|| (newDate.getYear() != today.getYear())) {
						// On a new day numbering restarts at 0, so the pre-increment below opens
						// _1. On the same day it continues from the current number.
						iFileNum = 0;
						today = newDate;
					}
	
					psOut =
						new PrintStream(
							new FileOutputStream(
								 FILE_NAME_PREFIX
									+ sdf.format(today) 
									+ "_" 
									+ (++iFileNum) 
									+ "." + logExtension));
					fileSize = 0;
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed and then rethrown out of main.
			throw e;
		}

	}
}
