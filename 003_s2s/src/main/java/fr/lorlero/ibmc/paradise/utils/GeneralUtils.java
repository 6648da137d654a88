package fr.lorlero.ibmc.paradise.utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Small helpers shared by the tools.
 */
public class GeneralUtils {

	/**
	 * Moves the window to the middle of the screen.
	 */
	public static void centerOnScreen(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the window's current size, so it belongs after pack or setSize.
		window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
	}

}
