/*
 * Shows an undecorated, centered startup window with a logo, a combo box of platform addresses, a
 * Connect button and a status label. Choosing the trailing "Register new address..." entry asks
 * for an address, stores it through S2SConfig and rebuilds the list with the new address selected.
 * Connect disables both controls and works on a SwingWorker background thread. For "localhost" it
 * first launches a platform in this process; for any other address it connects directly. It then
 * builds an S2SAgent over a ParadiseWorkingSession and closes the window, and on a caught
 * exception it re-enables the controls and reports the problem in a dialog.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.tools.ConnectionException;
import fr.lorlero.ibmc.paradise.tools.IncompatibilityException;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.paradise.utils.GeneralUtils;
import fr.lorlero.ibmc.s2s.rnalign.utils.RessourcesUtils;

import jade.wrapper.ControllerException;
import jade.wrapper.StaleProxyException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingworker.SwingWorker;

public class SplashScreen extends JFrame {

	/**
	 * Status line at the bottom of the window; it is assigned near the end of the constructor,
	 * before the window becomes visible, so the connect worker and updateText find it set.
	 */
	private JLabel label;

	public SplashScreen() {
		repaint();
		setUndecorated(true);
		setResizable(false);

		setLayout(new BorderLayout());
		ImageIcon icon = new ImageIcon(RessourcesUtils.getImage("logo.png"));
		add(new JLabel(icon), BorderLayout.NORTH);

		final JComboBox addressField = new JComboBox(S2SConfig
				.getPlatformAddresses());
		// The sentinel entry is appended last, and the listener compares the selected item to this
		// exact string, so the two literals must stay identical.
		addressField.addItem("Register new address...");
		addressField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Register new address...".equals(((JComboBox) e
						.getSource()).getSelectedItem())) {
					String newAddress = JOptionPane
							.showInputDialog("Please enter the new address");
					// A cancelled dialog returns null and an empty entry is ignored, so the list
					// stays unchanged in both cases.
					if (newAddress != null && newAddress.length() != 0) {
						S2SConfig.addPlatformAddress(newAddress);
						// The combo box is refilled from whatever getPlatformAddresses returns
						// after the addition, and the sentinel is appended again so it stays the
						// final entry.
						addressField.removeAllItems();
						for (String address : S2SConfig.getPlatformAddresses())
							addressField.addItem(address);
						addressField.addItem("Register new address...");
						addressField.setSelectedItem(newAddress);
					}
				}

			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBackground(Color.WHITE);
		final JButton okButton = new JButton("Connect");

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final String platformAddress = (String) addressField
						.getSelectedItem();
				// Both controls are disabled while the worker runs so a second connection cannot
				// be started at the same time; every catch branch below enables them again.
				okButton.setEnabled(false);
				addressField.setEnabled(false);
				new SwingWorker() {
					@Override
					protected Object doInBackground() {
						try {
							// Any address other than "localhost" is used as is; "localhost"
							// launches the platform in this process before the session is opened.
							if (!platformAddress.equals("localhost")) {
								label.setText("Try to connect to "
										+ platformAddress);
								label.setText("GUI started...");
								new S2SAgent(new ParadiseWorkingSession(
										platformAddress));

							} else {
								label.setText("Platform started...");
								fr.lorlero.ibmc.paradise.services.ParadisePlatform
										.launchParadisePlatform();
								label.setText("GUI started...");
								new S2SAgent(new ParadiseWorkingSession(
										platformAddress));
							}

							// The window closes only after the agent was created; if any step
							// throws, it stays open with its controls re-enabled for another try.
							dispose();
						} catch (StaleProxyException exception) {
							addressField.setEnabled(true);
							okButton.setEnabled(true);
							JOptionPane.showMessageDialog(null,
									"Problem to connect to " + platformAddress);

						} catch (UnknownHostException exception) {
							addressField.setEnabled(true);
							okButton.setEnabled(true);
							JOptionPane.showMessageDialog(null,
									"Problem to connect to " + platformAddress);

						} catch (ConnectionException exception) {
							addressField.setEnabled(true);
							okButton.setEnabled(true);
							JOptionPane.showMessageDialog(null,
									"Problem to connect to " + platformAddress);
						} catch (ControllerException exception) {
							addressField.setEnabled(true);
							okButton.setEnabled(true);
							JOptionPane.showMessageDialog(null,
									"Problem to connect to " + platformAddress);
						} catch (IncompatibilityException exception) {
							addressField.setEnabled(true);
							okButton.setEnabled(true);
							JOptionPane
									.showMessageDialog(null,
											"The "
													+ platformAddress
													+ " platform is incompatible with your S2S application.");
							done();
						}
						// doInBackground must return a value; the result is not used here.
						return null;
					}
				}.execute();
			}
		});

		buttonsPanel.add(addressField);
		buttonsPanel.add(okButton);
		add(buttonsPanel, BorderLayout.CENTER);

		label = new JLabel("S2S 2.0, Release Candidate 3");
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelPanel.setBackground(Color.WHITE);
		labelPanel.add(label);
		add(labelPanel, BorderLayout.SOUTH);

		pack();
		GeneralUtils.centerOnScreen(this);
		setVisible(true);
		toFront();
	}

	/**
	 * Replaces the status text on the same label that the connect worker writes to.
	 */
	public void updateText(String message) {
		label.setText(message);
	}
}
