/*
 * Runs one configured job on its own thread. It builds an export or import component from the
 * job's XML and copies the job's parameters onto it. If a stopAfter time is set, it arms a timer
 * that stops the component after that time. It then registers a listener that stores start and
 * finish events on the job, and executes the component. The timer is cancelled once execution
 * ends.
 */
package org.evsavex.framework.scheduling;

import java.util.Calendar;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.DefaultImexListener;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexEvent;
import org.evsavex.framework.Import;
import org.evsavex.framework.config.ImexConfig;
import org.evsavex.framework.config.Param;

public class Processor extends Thread{
	Log log = LogFactory.getLog("imex.scheduling");
	
	public Processor(ImexConfig.Job job){
		this.job =job;
	}	
	ImexConfig.Job job;
	private Timer scheduleTimer(ImexComponent imex){
		
		Timer timer =null;
		// A null or empty stopAfter means no limit, so null is returned and run skips cancelling.
		if(job.getStopAfter()==null || "".equals(job.getStopAfter()))return timer;
		try{
			Calendar cal = Calendar.getInstance();
			// stopAfter is read as milliseconds from now, so "60000" fires one minute ahead. A
			// non-numeric value throws here, is logged, and leaves timer null.
			cal.add(Calendar.MILLISECOND,new Integer(job.getStopAfter()));
			// A daemon timer thread does not keep the JVM alive on its own.
			timer = new Timer(true);
			timer.schedule(new StopTimerTask(imex),cal.getTime());	
		}catch(Exception e){
			log.error(e);
		}
		return timer;	
	}	
	
	private void setParameters(ImexComponent imex){
		Param param ;
		
		for(int i =0;i<job.getParams().size();i++){
			param  = job.getParams().get(i);
			imex.setParameter(param.getName(),param.getValue());	
		}		
	}
	
	public void run(){	
		Imex.setAttribute("connectionContext",job.getContext());
		Timer timer=null;	
		try {
			// Any type other than exactly "export", including null, takes the import branch.
			if("export".equals(job.getType())){
				Export exporter = new Factory().createExport(job.getXml());	
				setParameters(exporter);			
				timer = scheduleTimer(exporter);
				exporter.addImexListener(new DefaultImexListener(){
					public void onFinished(ImexEvent event) {
						job.setEvent(event);						
					}
					public void onStarted(ImexEvent event) {
						job.setEvent(event);							
					}
				});
				exporter.execute(exporter.getParameters());					
			}else{
				Import importer = new Factory().createImport(job.getXml());				
				setParameters(importer);
				timer = scheduleTimer(importer);				
				importer.setDataSource(new Object());
				importer.addImexListener(new DefaultImexListener(){
					public void onFinished(ImexEvent event) {
						job.setEvent(event);						
					}
					public void onStarted(ImexEvent event) {
						job.setEvent(event);							
					}
				});
				importer.execute();
			}
		}catch (Exception e){
			e.printStackTrace();
			log.error(e);		
		}finally{
			// Cancelling on every exit path keeps a finished or failed job from receiving a late
			// stop call.
			if(timer!=null) timer.cancel();
		}		
	}
}
