package org.evsavex.framework.scheduling;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.config.ImexConfig;

/**
 * Processes the Job Request one at a time.<p>
 * Adds a job request for every invocation of the job.
 */
public class SchedulerQueue extends Thread  {
	/**
	 * Pending runs, read and changed only under this object's monitor.
	 */
	private int requests = 0;
	private ImexConfig.Job job = null;	
	protected Log log=null;	
	protected boolean daemon=false;	
	
	public SchedulerQueue(ImexConfig.Job j,boolean daemon) {
		this.log = LogFactory.getLog("imex.scheduling." + j.getName());
		this.daemon= daemon;
		this.setName("iMex-ScheduerQueue:" + j.getName());
		setJob(j);
	}

	public synchronized void addRequest() {
		this.requests++;
		this.notify();
	}
	public ImexConfig.Job getJob(){
		return job;
	}
	public synchronized int getRequests() {
		return requests;
	}
	public synchronized void removeRequests(int num) {
		// A count larger than the pending total is ignored rather than clamped.
		if(num>requests) return;
		this.requests -=num;		
	}
	public void run() {
		Thread processThread;
		ProcessorFactory factory ;
		while(true) {
			if(this.getRequests()<=0){
			  try {
					synchronized (this) {
						// checked again under the monitor, so a request added meanwhile is not missed
						if (requests <= 0) wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			  continue;
			}
			try {
				factory = new ProcessorFactory();				
				// Uses the job last passed to setJob, so config changes apply to the next queued
				// run.
				processThread =factory.create(job);
				processThread.setDaemon(daemon);				
	         processThread.start();
	         // join keeps runs strictly sequential. The request is removed only after the run
	         // ends, whether it succeeded or failed.
	         processThread.join();	               
			} catch (Exception e) {
				log.error(e);
			} 		
		  removeRequests(1);
		}
				
	}
	/**
	 * @param job The job to set.
	 */
	public void setJob(ImexConfig.Job job) {
		this.job = job;	
	}
}
