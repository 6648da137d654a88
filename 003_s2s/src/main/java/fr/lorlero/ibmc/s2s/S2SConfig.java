package fr.lorlero.ibmc.s2s;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The settings of S2S, kept in .s2s/s2s.properties in the user's home: the platform addresses
 * offered by the splash screen and the commands starting the 3D viewers. The file is read on each
 * call, so a change made by hand is seen at once.
 */
public class S2SConfig {

	private static final String PLATFORM_ADDRESSES = "platform.addresses";
	private static final String PYMOL_PATH = "pymol.path";
	private static final String VMD_PATH = "vmd.path";

	/**
	 * The registered platform addresses, "localhost" alone until another is added. The array is
	 * a new one on each call.
	 */
	public static String[] getPlatformAddresses() {
		// A missing key gives "localhost" alone. An empty value gives one empty string. An address
		// holding a comma comes back as two addresses.
		return load().getProperty(PLATFORM_ADDRESSES, "localhost").split(",");
	}

	/**
	 * Appends the address to the registered ones and writes the settings file. An address
	 * already registered is not added twice.
	 */
	public static void addPlatformAddress(String address) {
		List<String> addresses = new ArrayList<String>(Arrays.asList(getPlatformAddresses()));
		// Matching is exact String equality, so "Localhost" and "localhost" are both kept.
		if (!addresses.contains(address)) {
			addresses.add(address);
			// The file is read again, so keys written since the last read, by hand or otherwise,
			// are kept in what is stored.
			Properties settings = load();
			settings.setProperty(PLATFORM_ADDRESSES, String.join(",", addresses));
			store(settings);
		}
	}

	public static String getPyMOLPath() {
		return load().getProperty(PYMOL_PATH, "pymol");
	}

	public static String getVMDPath() {
		return load().getProperty(VMD_PATH, "vmd");
	}

	private static File getSettingsFile() {
		return new File(new File(System.getProperty("user.home"), ".s2s"), "s2s.properties");
	}

	private static Properties load() {
		Properties settings = new Properties();
		File file = getSettingsFile();
		// Without the file the settings are empty and every getter returns its default.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return settings;
	}

	private static void store(Properties settings) {
		File file = getSettingsFile();
		// The folder is made on the first write. If it cannot be made, opening the file throws,
		// reported as an UncheckedIOException.
		file.getParentFile().mkdirs();
		// The file is truncated and rewritten from settings, so comments added by hand are lost.
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, "S2S settings");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
