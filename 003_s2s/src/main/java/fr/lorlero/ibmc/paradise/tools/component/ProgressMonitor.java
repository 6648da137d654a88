package fr.lorlero.ibmc.paradise.tools.component;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The status line of a tool: the last message or error, and a progress bar that moves while a
 * task runs. It may be called from any thread; the display is changed on the event dispatch
 * thread.
 */
public class ProgressMonitor extends JPanel {

	private JLabel messageLabel;
	private JProgressBar progressBar;

	public ProgressMonitor() {
		super(new BorderLayout(5, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		// A space rather than an empty text keeps the label's height when no message is shown.
		this.messageLabel = new JLabel(" ");
		this.progressBar = new JProgressBar();
		// Hidden until startAnimation.
		this.progressBar.setVisible(false);
		add(this.messageLabel, BorderLayout.CENTER);
		add(this.progressBar, BorderLayout.EAST);
	}

	public void printMessage(final String message) {
		onDisplay(new Runnable() {
			public void run() {
				messageLabel.setForeground(Color.BLACK);
				messageLabel.setText(message);
				// Clears the tooltip left by an earlier error.
				messageLabel.setToolTipText(null);
			}
		});
	}

	/**
	 * Shows the error's type and message in red; the stack trace goes to the standard error.
	 */
	public void printException(final Throwable e) {
		// The stack trace is printed at once, on the calling thread, before the display changes.
		e.printStackTrace();
		onDisplay(new Runnable() {
			public void run() {
				String text = e.getClass().getSimpleName()
						+ (e.getMessage() != null ? ": " + e.getMessage() : "");
				messageLabel.setForeground(Color.RED);
				messageLabel.setText(text);
				// The tooltip holds the whole text, which the label may cut short.
				messageLabel.setToolTipText(text);
			}
		});
	}

	public void startAnimation() {
		onDisplay(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(true);
				progressBar.setVisible(true);
			}
		});
	}

	public void stopAnimation() {
		onDisplay(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
			}
		});
	}

	private void onDisplay(Runnable change) {
		// On the event dispatch thread the change runs at once, so it takes effect in call order;
		// from any other thread it is queued.
		if (SwingUtilities.isEventDispatchThread())
			change.run();
		else
			SwingUtilities.invokeLater(change);
	}
}
