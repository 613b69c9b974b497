package org.evsavex.framework.scheduling;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Service;
import org.evsavex.framework.config.ImexConfig;

/**
 * Singleton Implementation of a Scheduler. 
 * <p>
 *  The hour and minutes must be in 24 hour clock format. (ie 23:30)
 *  
 *  <p>The job runs every <tt>frequency</tt> <tt>unit</tt>
 *  <br>The units of measure can be sec, min, hour or day
 *  <br>The day of the week to run the job
 *  <table>
 *  <tr><td>Sunday</td><td>1</td></tr>
 *   <tr><td>Monday</td><td>2</td></tr>
 *   <tr><td>Tuesday</td><td>3</td></tr>
 *   <tr><td>Wednesday</td><td>4</td></tr>
 *   <tr><td>Thursday</td><td>5</td></tr>
 *   <tr><td>Friday</td><td>6</td></tr>
 *   <tr><td>Saturday</td><td>7</td></tr>
 *  </table>
 *  <p>The days of the month to run the job, separated by a comma. A day beyond
 *  the last day of the month runs on the last day.
 *  <p>The month to run the job, if part of a series of month, separated them by a comma
 *  
 * <p>If <tt>queue</tt> is <tt>true</tt> the job requests are held in a queue 
 * and processed one at a time.
 *  <p>If <tt>onStartup</tt> is <tt>true</tt>, the job is started once when the scheduler first sees it.
 *  <p>To handle shutdown 
 *  <ul>
 *  <li>If <tt>onShutdown</tt> is <tt>true</tt> the job is invoked
 *  <li>If <tt>onShutdown</tt> is <tt>false</tt> no job is invoked;
 *  </ul>
 */
public class Scheduler implements Runnable {
	private static Scheduler _instance;
	/**
	 * In seconds. This is both the loop's sleep and the width of the window around a period
	 * boundary.
	 */
	private static int accuracy = 5;//5 secs
	private HashMap queues = new HashMap();
	private HashMap onStartupJobs = new HashMap();
	private HashMap onShutdownJobs = new HashMap();	
	
	protected Log log=null;	
	protected boolean daemon=false;	
	private Thread thread;
	private Scheduler() {
		log = LogFactory.getLog("imex.scheduling");
		thread = new Thread(this);		
		thread.setName("iMex Scheduler");
		// Threads are daemons only when deployment is "embeded", which is the default.
		daemon = Imex.getParam("deployment","embeded").equals("embeded");
		thread.setDaemon(daemon);		
		thread.start();
		try {
			// The loop thread has already started, so its first pass may still use the initial
			// value.
			accuracy = Integer.parseInt(Imex.getParam("scheduler.accuracy", "10"));
			(Imex.getParam("jmx.enabled","false")).equals("true");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private boolean checkDayOfMonth(ImexConfig.Job job){
		// An empty dom means any day. A day past the month's end matches the last day, so "31"
		// runs on the 30th in a 30-day month.
		if(job.getDom().trim().equals(""))return true;
		StringTokenizer st = new StringTokenizer(job.getDom(),",");
		
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int max = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		
		int con;
		while(st.hasMoreTokens()){
			// Tokens are not trimmed, so "1, 15" throws. The pass logs the error, and the job does
			// not start.
			con = Integer.parseInt(st.nextToken());
			if(today==con || (today == max && con > max) ){
				return true;
			}
		}
		return false;
	}
	private boolean checkDayOfWeek(ImexConfig.Job job){
		
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// This is a plain substring test. "23" matches Monday and Tuesday, and an empty dow never
		// matches.
		int con = job.getDow().indexOf("" + day);
		
		if(con >= 0)return true;
		return false;
	}

	private boolean checkMonth(ImexConfig.Job job)	{
		if(job.getMonth().trim().equals(""))return true;		
		StringTokenizer st = new StringTokenizer(job.getMonth(),",");		
		// Calendar.MONTH counts from zero, and adding 1 gives the configured 1..12.
		int today = Calendar.getInstance().get(Calendar.MONTH)+1;	
			
		
		int con;
		while(st.hasMoreTokens()){
			con = Integer.parseInt(st.nextToken());
			if(today==con ){
				return true;
			}
		}
		return false;	
	}

	/**
	 * The first call builds the scheduler, which starts its loop thread.
	 */
	public static Scheduler getInstance() {
		if (_instance == null)	{
			_instance = new Scheduler();
		}
		return _instance;
	}

	public static void main(String[] args) throws InterruptedException {
		Service.start();
		// The loop thread is a daemon by default (deployment "embeded"): wait on it so the tool
		// keeps running.
		getInstance().thread.join();
	}	
	private void startJob(ImexConfig.Job job,Date today)throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		// Marks the job as started, so onStartup does not fire after any earlier run.
		onStartupJobs.put(job.getName(),new Object());
		SchedulerQueue schedulerQueue;
		Thread thread;
		
		// Each job name has one queue. Later starts reuse it with the latest job config and add a
		// request, so runs execute one after another.
		if("true".equals(job.getQueue())){
			if(queues.get(job.getName())==null){
				log.info("queuing job " + job.getName() +" @ "+ today);		
				schedulerQueue = new SchedulerQueue(job,daemon);							
				queues.put(job.getName(),schedulerQueue);	
				schedulerQueue.setDaemon(daemon);	
				schedulerQueue.start();	
			}else{
				schedulerQueue = ((SchedulerQueue)queues.get(job.getName()));
			}
			schedulerQueue.setJob(job);
			schedulerQueue.addRequest();
		}else{
		   log.info("running job " + job.getName() +" @ "+ today);		  	
			ProcessorFactory factory = new ProcessorFactory();
			thread = factory.create(job);
			thread.setDaemon(daemon);
			thread.start();
		}
		
				
	}
	public String[] getListOfQueues(){	
		Iterator iter = queues.keySet().iterator();				
		String listOfQueues[] = new String[queues.size()];		
		int i=0;
		String key;
		while(iter.hasNext()){
			key= (String)iter.next();
			listOfQueues[i] = key +":" + ((SchedulerQueue)queues.get(key)).getState() +":Size = "+ ((SchedulerQueue)queues.get(key)).getRequests();
			i++;			
		}	
	return listOfQueues;
	}
	public String[] getListOfRegisteredJobs(){	
		String listOfJobs[];	
		List<ImexConfig.Job> jobs = Imex.getImexConfig().getJob();		
		listOfJobs = new String[jobs.size()];
		
		ImexConfig.Job job;
		for(int i =0;i<jobs.size();i++){
			job = jobs.get(i);
			listOfJobs[i] = job.getName() +":Next Start:"+ job.getNextStartTime();		
		}		
		return listOfJobs;
	}	
	public String[] getListOfRegisteredJobsEvent(){	
		String listOfJobs[];	
		List<ImexConfig.Job> jobs = Imex.getImexConfig().getJob();		
		listOfJobs = new String[jobs.size()];
		
		ImexConfig.Job job;
		for(int i =0;i<jobs.size();i++){
			job = jobs.get(i);
			listOfJobs[i] = job.getName() +":"+ job.getEvent();		
		}		
		return listOfJobs;	
	}
	public void removeRequests(String queue,int num){
		Iterator iter = queues.keySet().iterator();				
		String key;
		while(iter.hasNext()){
			key= (String)iter.next();
			if(key.equals(queue)){
				((SchedulerQueue)queues.get(key)).removeRequests(num);	
			}
		}
	}
	
	public void run() {
		ProcessorFactory factory;
		// Dates have minute precision, so nextStartTime and expiryTime must use this pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");		
		Thread processThread;
		List<ImexConfig.Job> jobs;

		while (true) {	
			Date dateProcess;
			Date today = new Date();
			jobs = null;

			try{
				// Config is reloaded every pass. If loading fails, the pass skips all jobs.
				jobs = Imex.getImexConfig(true).getJob();
			}catch(Exception e){}
			
			for (int i = 0; jobs!=null && i < jobs.size(); i++) {
				ImexConfig.Job job = jobs.get(i);
				if("false".equals(job.getEnabled())){
					continue;
				}
				try {
					Date expiryTime;
					
					if(job.getExpiryTime()!=null){
						expiryTime= sdf.parse(job.getExpiryTime());
					}else{
						expiryTime=null;
					}
					// An expired job is skipped entirely, including its onStartup and onShutdown
					// handling.
					if (expiryTime==null || !expiryTime.before(today)) {
						dateProcess = sdf.parse(job.getNextStartTime());
					
						long intFreq = 0; //unit length in ms					
						if (job.getUnit().trim().toLowerCase().equals("hour")){
							intFreq = 60*60*1000;		
					   }else if (job.getUnit().trim().toLowerCase().equals("day")){	
							intFreq = 24*60*60*1000;						
						}else if(job.getUnit().trim().toLowerCase().equals("sec")){
							intFreq = 1000;	
						}else if(job.getUnit().trim().toLowerCase().equals("min")){
							intFreq = 60*1000;	
						}else{
							throw new Exception("Unsupported unit:"+job.getUnit());
						}
						
					    int freq = Integer.parseInt(job.getFrequency());						   
					    long diff = dateProcess.getTime() - today.getTime();
					    // For example, freq "15" with unit "min" gives 900000 ms. The product is
					    // computed as a long.
					    long  period =freq*intFreq;
				
					    //Run when within accuracy seconds of a period boundary and nextStartTime has passed
					    if (Math.abs(diff % period) < accuracy*1000 && dateProcess.before(today)) {
					    	//Get the difference between today's date and the nextStartTime and see how many intervals passed.
					    	//Set the next time the job is to start
							long modDiff = Math.abs((dateProcess.getTime() - today.getTime()) / (period));							
							// Example: start 10:00, period 15 min, now 10:30:03. diff % period is
							// -3 s, which is within accuracy, so the job runs. modDiff is 2, and
							// the next start is 10:00 + 3*15 = 10:45. A boundary missed by more
							// than accuracy is not caught up.
							dateProcess = new Date(dateProcess.getTime() + (modDiff + 1) * freq*intFreq);
							// The start time advances even when the day or month checks block this
							// run.
							job.setNextStartTime(sdf.format(dateProcess));
		    
						   
							//only start on the configured days and months
							if(checkDayOfWeek(job) && checkDayOfMonth(job)	 && checkMonth(job)					
							){								
								this.startJob(job, today);
							}							
					    	
						}else if(job.getOnStartup().equals("true") && onStartupJobs.get(job.getName())==null){
							// Only reached when no period boundary is due on this pass.
							this.startJob(job,today);
				     }
				    	 
						// Registered once per job name. The thread is not started here; the JVM
						// starts it on shutdown.
						if(job.getOnShutdown().equals("true") && onShutdownJobs.get(job.getName())==null){
							onShutdownJobs.put(job.getName(),new Object());
							factory = new ProcessorFactory();
							processThread =factory.create(job);
							processThread.setDaemon(true);
							Runtime.getRuntime().addShutdownHook(processThread);
				     }
					}
				} catch (Exception e) {
					log.error("", e);
				}	
			}
			try {
				Thread.sleep(accuracy*1000);
			} catch (Exception e) {}
		}
	}
}
