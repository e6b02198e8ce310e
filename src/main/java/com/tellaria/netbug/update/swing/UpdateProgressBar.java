/*
 * Progress bar that paints its border and percentage string; setTotalLen makes a byte count the
 * maximum, so progress values are byte counts.
 */
package com.tellaria.netbug.update.swing;

import javax.swing.JProgressBar;

public class UpdateProgressBar extends JProgressBar {
	
	public UpdateProgressBar(){
		this.setBorderPainted(true);
	    this.setStringPainted(true);
	}
	
	public UpdateProgressBar(String text){
		this.setBorderPainted(true);
	    this.setStringPainted(true);
	}
	
	
	public void setTotalLen(int total_len){
		this.setMaximum(total_len);
	}
	
	
}
