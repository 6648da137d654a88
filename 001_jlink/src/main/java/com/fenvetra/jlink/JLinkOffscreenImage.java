/*
 * Wraps an AWT Image and forwards size, source, property lookup and flush to it, while getGraphics
 * hands back the wrapped image's Graphics inside a JLinkOffscreenGraphics.
 */
package com.fenvetra.jlink;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 *	Wraps an Image so that getGraphics() returns a JLinkOffscreenGraphics.
 */
public class JLinkOffscreenImage extends Image
{
	private Image wrappedImage;

/**
 * The image is stored as given and every other method dereferences it, so a null argument makes
 * later calls throw NullPointerException.
 */
public JLinkOffscreenImage(Image wImage) {
	super();
	wrappedImage = wImage;
}
public Image getWrappedImage() {
	return wrappedImage;
}
public int getWidth(ImageObserver io) {
	return wrappedImage.getWidth(io);
}
public int getHeight(ImageObserver io) {
	return wrappedImage.getHeight(io);
}
public ImageProducer getSource() {
	return wrappedImage.getSource();
}
/**
 * Each call builds a new JLinkOffscreenGraphics around a fresh Graphics obtained from the wrapped
 * image.
 */
public Graphics getGraphics() {
	return new JLinkOffscreenGraphics(wrappedImage.getGraphics());
}
public Object getProperty(String name, ImageObserver io) {
	return wrappedImage.getProperty(name, io);
}
public void flush() {
	wrappedImage.flush();
}
}
