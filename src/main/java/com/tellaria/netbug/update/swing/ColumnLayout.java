/*
 * Stacks every child of a container in one column, each as wide as the container's inner width and
 * all of one height. That height is the first child's preferred height or, when the constructor
 * gets another ColumnLayout, the height that layout last computed, so several columns can share a
 * row height.
 */
package com.tellaria.netbug.update.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

public class ColumnLayout implements LayoutManager, Serializable {
	private int _componentHeight;	
	
	/**
	 * Linked layout whose _componentHeight is read; that value is only set by its
	 * preferredLayoutSize, so it stays 0 until that method has run.
	 */
	private ColumnLayout _columnLayout;	
	public ColumnLayout() {
		this(null);
	}
	
	public ColumnLayout(LayoutManager columnLayout) 
	{
		if (columnLayout instanceof ColumnLayout)
			this._columnLayout = (ColumnLayout)columnLayout;
		}	
		public int getComponentHeight() {		
			return this._componentHeight;
		}	
		
		public void addLayoutComponent(String place, Component comp) {}	
		
		public void removeLayoutComponent(Component comp) {}
		public Dimension minimumLayoutSize(Container parent) 
		{
			return preferredLayoutSize(parent);
		}	
		
		public Dimension preferredLayoutSize(Container parent) 
		{
				int nmemb = parent.getComponentCount();			
				if (nmemb < 1)
					return new Dimension(1, 1);			
				if (this._columnLayout != null) {				
					this._componentHeight = this._columnLayout.getComponentHeight();	
				} else {			
					this._componentHeight = parent.getComponent(0).getPreferredSize().height;			
				}			
					// Width is a token 1 and height is child count times row height, e.g. 3
					// children of preferred height 20 give 1 by 60.
					return new Dimension(1, nmemb * this._componentHeight);		
		}	
		
		public void layoutContainer(Container parent) 
		{
				
			if (parent.getComponentCount() < 1)
				return;			
				Insets insets = parent.getInsets();	
				int y = 0;			
				int h = parent.getComponent(y).getPreferredSize().height;			
				int nmemb = parent.getComponentCount();			
				int wlen = parent.getSize().width - (insets.left + insets.right);			
				if (this._columnLayout != null)				
					h = this._columnLayout.getComponentHeight();		
				for (int i = 0; i < nmemb; ++i) {				
					parent.getComponent(i).setBounds(0,y,wlen, h);			
					y += h;	
			}		
		} 
}
