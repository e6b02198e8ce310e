/*
 * Read-only, disabled text field with a lowered bevel border for showing status text; the
 * no-argument constructor keeps JTextField defaults.
 */
package com.tellaria.netbug.update.swing;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class StatusBox extends JTextField{
	public StatusBox(){
	}
    public StatusBox(String text){
        super(text);
        this.setEditable(false);
        this.setEnabled(false);
        this.setBorder(BorderFactory.createLoweredBevelBorder());
    }	
}
