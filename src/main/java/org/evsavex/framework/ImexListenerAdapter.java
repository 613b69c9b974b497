package org.evsavex.framework;

/**

 * Convenience adapter for listeners with empty implementations.

 */
public class ImexListenerAdapter extends BaseComponent implements ImexListener {
     /**
      * Empty callbacks, so subclasses override only the events they need.
      */
     public void onFinished(ImexEvent event) {

     }
     public void onProgress(ImexEvent event) {

     }
     public void onStarted(ImexEvent event) {

     }
}
