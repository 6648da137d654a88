package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.utils.GeneralUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Annotations for a 2d visual structure
 *
 */
public class TextAnnotation {

	/** The annotation hosted in this component */
	private String text = "";
	/** The x position of the notation */
	private float x;
	/** The y position of the notation */
	private float y;

	/**
	 * Opens a window to enter or edit the annotation text, shown by the view once entered
	 */
	public void click(int x, int y, final Component view) {
		this.x = x; this.y = y;

		//Explicit declaration to use it in inner class
		final JTextArea textArea = new JTextArea(text);
		textArea.setFont(new Font("Serif", Font.PLAIN, 12));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(true);
		JScrollPane areaScrollPane = new JScrollPane(textArea);
		areaScrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// The frame is not modal, so click returns at once and the text changes later, only when
		// OK is pressed.
		final JFrame frame = new JFrame("Enter or Edit Text:");
		JPanel panel = new JPanel();
		JPanel buttons = new JPanel();
		// Fixes the size that pack gives the window to 200 by 175 pixels.
		panel.setPreferredSize(new Dimension(200,175));
		panel.setLayout(new BorderLayout());
		panel.add(areaScrollPane, BorderLayout.CENTER); 
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only OK writes back; Cancel or closing the window keeps the previous text.
				text = textArea.getText();
				frame.dispose();
				view.repaint();
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);
		frame.add(panel);
		frame.pack();
		GeneralUtils.centerOnScreen(frame);
		frame.setVisible(true);
		frame.toFront();

	}

	/**
	 * Draws the annotation text at its position
	 */
	public void draw(Graphics2D g) {
		g.drawString(text, x, y);
	}
}
