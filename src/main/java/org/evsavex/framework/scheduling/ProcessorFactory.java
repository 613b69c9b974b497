/*
 * Chooses the thread that runs a job: an instance of the configured class wrapped in a plain
 * Thread, or a Processor when no class is given.
 */
package org.evsavex.framework.scheduling;

import org.evsavex.framework.Imex;
import org.evsavex.framework.config.ImexConfig;

public class ProcessorFactory {
	public ProcessorFactory(){
		
	}
	
	
	public Thread create(ImexConfig.Job job) throws ClassNotFoundException,IllegalAccessException,InstantiationException{
		Thread thread;
		if(job.getClasstype()!=null){
			// The class needs a no-argument constructor and must implement Runnable, or the cast
			// fails.
			thread = new Thread((Runnable)Imex.getIClass(job.getClasstype()).newInstance());
		}else{
			thread = new Processor(job);
		}
		thread.setName("iMex Job Processor:"+job.getName() + " - "+thread.getId());
		return thread;
	}
}
