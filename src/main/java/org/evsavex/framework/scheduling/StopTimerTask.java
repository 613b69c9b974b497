/*
 * A timer task that logs the component's id and asks it to stop. Any exception from stop is
 * logged, not rethrown.
 */
package org.evsavex.framework.scheduling;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.ImexComponent;

public class StopTimerTask extends TimerTask{
ImexComponent imex=null;
Log log = LogFactory.getLog("imex.scheduling");
	public StopTimerTask(ImexComponent imex){
		this.imex=imex;	
	}
	public void run() {
		try{
			log.info("attempting to stop process "+ imex.getId());
			imex.stop();
		}catch(Exception e){
			log.error(e);						
		}
	}
}
