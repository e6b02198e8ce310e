// Stand-in for the Windows look and feel, which ships only with the Windows JDK:
// here MainUpdate.setLookAndFeel gets Swing's Metal look and feel under that name.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
}
