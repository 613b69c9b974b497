/*
 * Keeps a countdown in whole seconds and shows it as text in an optional TextView. tick lowers the
 * count by one and stops at zero, setSeconds replaces the count, and setView attaches the view;
 * each of these then calls refresh. refresh posts the text and color change to the view, so the
 * view is updated on its own thread. Below ten seconds the text turns red; otherwise it uses the
 * app's yellow color.
 */
package com.garlalia.chessstudio;

import android.graphics.Color;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Countdown clock shown in a TextView
 */

public class ClockDisplay {

    /**
     * Seconds left; tick never takes it below zero, but setSeconds may store any value.
     */
    int remaining = 0;
    String label;
    TextView view;

    public ClockDisplay(String label, int timeRemaining){
       this.label = label;
       this.remaining = timeRemaining;
    }

    private String formatTime(int time){
        DecimalFormat format = new DecimalFormat("00");

        // hh:mm:ss, or mm:ss
        int hh = time / 3600;
        // Example: 3725 gives hh 1, mm (3725 - 3600) / 60 = 2 and ss 3725 - 3720 = 5, so the text
        // is "01:02:05"; 65 gives "01:05" because the hour part is left out when it is zero.
        int mm = (time - ( (hh * 60) * 60)) / 60;
        // A negative time makes hh zero and mm negative, so mm and ss are clamped and the text
        // reads "00:00".
        if(mm < 0){ mm = 0; }
        int ss = time - ((hh*60*60) + (mm * 60));
        if(ss < 0){ ss = 0; }

        if(hh == 0) {
            return format.format(mm) + ":" + format.format(ss);
        }
        else {
            return format.format(hh) + ":" + format.format(mm) + ":" + format.format(ss);
        }
    }

    private void refresh(){
        if(view != null){
            view.post(new Runnable(){
                @Override
                public void run(){
                    view.setTextColor((remaining < 10 ? Color.RED : view.getContext().getResources().getColor(R.color.yellow)));
                    view.setText(formatTime(remaining));
                }
            });
        }
    }

    public void tick(){
        // Once the count reaches zero, later ticks do nothing and the view is not refreshed again.
        if(remaining <= 0){ return; }
        remaining--;
        refresh();
    }

    public void setSeconds(int seconds){
        this.remaining = seconds;
        refresh();
    }

    public void setView(TextView view){
        this.view = view;
        refresh();
    }
}
