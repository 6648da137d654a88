package fr.lorlero.ibmc.s2s.rnalign.utils;

import java.awt.Image;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Access to the images shipped with the program.
 */
public class RessourcesUtils {

	/**
	 * Reads an image from the root of the classpath.
	 * 
	 * @param name the file name, e.g. "logo.png"
	 */
	public static Image getImage(String name) {
		try {
			// The leading slash looks the name up from the classpath root, not from this class's
			// package.
			return ImageIO.read(RessourcesUtils.class.getResource("/" + name));
		} catch (IOException e) {
			// Wrapped so callers need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}

}
