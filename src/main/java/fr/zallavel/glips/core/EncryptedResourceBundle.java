package fr.zallavel.glips.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * The properties files decryption functions. Keeps the serial number of the USB key used at the creation and compares
 * it at the access to detect a change of the USB key.
 */
public class EncryptedResourceBundle extends PropertyResourceBundle
{
	private final static boolean DEBUG = false;

	// serial number of the connected USB key
	private String serialNumber;

	// name of the java properties file
	private String fileName;

	private Plugin plugin;

	// calendar of the current date of creation
	private Calendar now;

	/**
	 * The constructor of the encrypted properties files decoder.
	 * 
	 * @param stream Stream for reading the properties file
	 */
	private EncryptedResourceBundle(InputStream stream) throws IOException
	{
		// The stream is already decrypted by create(); the superclass parses every property here,
		// so fill() can read "v" straight after construction.
		super(stream);

		// Captured once at construction, so fill() compares the expiry date with the moment the
		// bundle was built, not with each later lookup.
		now = new GregorianCalendar();
	}

	/**
	 * Sets the serial number of the running USB key.
	 * 
	 * @param serialNumber Serial number of the running USB key
	 */
	private void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns the actual resource bundle for this properties file. The bundle is created again if the serial number of
	 * the running USB key has changed.
	 */
	public EncryptedResourceBundle getResourceBundle()
	{
		EncryptedResourceBundle returnValue = this;

		// create the usb key instance
		USBKey usbKey = new USBKey();

		// get the serial number of the running usb key
		char serialNumber[] = usbKey.getUsbKeySn();

		// A different serial, or none at all, rebuilds the bundle through create(). That call
		// returns null when no key is connected or the file cannot be read, so callers must handle
		// null.
		if (!this.serialNumber.equals(new String(serialNumber)))
		{
			returnValue = create(plugin, fileName);
		}

		return returnValue;
	}

	/**
	 * Returns the path to the java properties file in the USB key. It checks whether there is a customized properties
	 * file for the given language in the USB key or not. If so, it returns this file otherwise it returns the default
	 * properties file.
	 * 
	 * @param propertiesFileName Name of the properties file
	 * @param serialNumber Serial number of the running USB key
	 */
	private static String getAbsolutePath(String propertiesFileName, String serialNumber)
	{
		// Stays null when no mounted medium holds an ITRISKEYS folder. create() then fails
		// building the File and returns null.
		String path = null;
		File[] media = null;

		// Get the current language
		Locale locale = Locale.getDefault();

		// Accessing to USB disks
		if (Platform.getOS().equals("linux") == true)
		{
			// test if we are on linux
			media = (new File("/media")).listFiles();

		} else if (Platform.getOS().equals("win32"))
		{
			// test if we are on Windows
			media = File.listRoots();
		}

		if (media != null)
		{
			for (int i = 0; i < media.length; i++)
			{
				// Uppercased so the floppy test matches drive names whatever their case.
				String abs = media[i].getAbsolutePath().toUpperCase();

				// to avoid not having to listen to floppy disks
				if (abs.indexOf("A:") != -1 || abs.indexOf("B:") != -1)
				{
					continue;
				}

				if (media[i].isDirectory())
				{
					// the properties files are in a folder called "ITRISKEYS"
					File file = new File(media[i], "ITRISKEYS");

					if (file.exists())
					{
						// Test if we need customization (language specific)
						file = new File(file, propertiesFileName + "_" + locale.getLanguage() + "." + serialNumber);

						if (!file.exists())
						{
							file = new File(file.getParent(), propertiesFileName + "." + serialNumber);
						}

						path = file.getAbsolutePath();
						// Ends the scan at the first medium holding the folder, even if neither
						// file exists there.
						i = media.length;
					}
				}
			}
		}

		return path;
	}

	/**
	 * Returns the URI of the properties file in the USB key
	 * 
	 * @param propertiesFileName name of the properties file
	 * @param serialNumber serial number of the running USB key
	 * 
	 * @return URI of the properties file in the USB key, or null if not found
	 */
	private static String getKeysPath(String propertiesFileName, String serialNumber)
	{
		String returnValue = null;
		char driveLetter = 'A';
		URI fileUri;
		File fileOnDrive;

		while (driveLetter < 'Z')
		{
			try
			{
				String propertiesDirectory = "file:///" + driveLetter + ":/" + "ITRISKEYS";
				fileUri = new URI(propertiesDirectory);
				fileOnDrive = new File(fileUri);

				// Setting driveLetter to 'Z' below ends the loop after the first drive holding the
				// folder.
				if (fileOnDrive.exists())
				{
					// overriding drive letter
					driveLetter = 'Z';

					// Searching a customized file
					Locale locale = Locale.getDefault();
					returnValue = propertiesDirectory + "/" + propertiesFileName + "_" + locale.getLanguage() + "."
							+ serialNumber;
					fileUri = new URI(returnValue);
					fileOnDrive = new File(fileUri);

					if (!fileOnDrive.exists())
					{
						returnValue = propertiesDirectory + "/" + propertiesFileName + "." + serialNumber;
					}
				}
			}
			catch (URISyntaxException e)
			{}

			// Incrementing letter
			driveLetter++;
		}

		return returnValue;
	}

	/**
	 * Encrypted Java properties file builder.
	 * 
	 * @param propertiesFileName The name of the encrypted properties file
	 * @return An instance of the java properties fill builder
	 */
	public static EncryptedResourceBundle create(Plugin plugin, String propertiesFileName)
	{
		EncryptedResourceBundle returnValue = null;

		// create the usb key instance
		USBKey usbKey = new USBKey();

		// get the serial number of the running usb key
		char serialNumber[] = usbKey.getUsbKeySn();
		File propertiesFile;

		// An empty serial means no key is connected, and the method returns null.
		if (serialNumber.length != 0)
		{
			try
			{
				propertiesFile = new File(getAbsolutePath(propertiesFileName, new String(serialNumber)));

				InputStream is = propertiesFile.toURL().openStream();
				is = new DecryptedInputStream(is);

				returnValue = new EncryptedResourceBundle(is);
				// fill() may hand back a different, empty instance. The serial, name and plugin
				// are set on whichever instance is returned, so getResourceBundle() can reload it
				// later.
				returnValue = returnValue.fill();
				returnValue.setSerialNumber(new String(serialNumber));
				returnValue.setFileName(propertiesFileName);
				returnValue.setPlugin(plugin);
			}
			catch (Exception e)
			{}
		}

		// Any failure above, including a missing file, a bad path or a non-numeric "v" field,
		// leaves this null.
		return returnValue;
	}

	/**
	 * Tests if the expiry date given by the "v" key (year,month,day) has passed.
	 * <ul>
	 * <li>If not, the current bundle is returned.</li>
	 * <li>Else, an empty bundle is returned.</li>
	 * </ul>
	 * 
	 * @return An instanciated {@link EncryptedResourceBundle} 
	 */
	private EncryptedResourceBundle fill() throws IOException
	{
		EncryptedResourceBundle returnValue = this;
		String v = "";

		try
		{
			v = this.getString("v");
		}
		catch (Exception e)
		{

		}

		// A missing or empty "v" key means the bundle never expires.
		if (v.length() != 0)
		{
			String[] tab = v.split(",");

			if (tab.length == 3)
			{
				// A non-numeric field throws NumberFormatException here, which create() turns into
				// a null bundle.
				int year = Integer.parseInt(tab[0]);
				int month = Integer.parseInt(tab[1]);
				int day = Integer.parseInt(tab[2]);

				if ((month >= 1) & (month <= 12) & (day >= 1) & (day <= 31))
				{
					// Calendar months are zero-based, so month 12 becomes 11. The calendar is
					// lenient, so 2020,4,31 rolls over to 1 May.
					GregorianCalendar last = new GregorianCalendar(year, month - 1, day);

					// The limit is midnight at the start of the given day, so the bundle already
					// counts as expired during that day.
					if (last.before(now))
					{
						// An empty bundle holds no keys, so every getString on it throws
						// MissingResourceException.
						returnValue = new EncryptedResourceBundle(new StringBufferInputStream(""));
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * Sets the name of the properties file.
	 * 
	 * @param string The name of the properties file to set
	 */
	public void setFileName(String string)
	{
		fileName = string;
	}

	/**
	 * Sets the plugin in which this bundle is defined.
	 * 
	 * @param plugin The plugin in which this bundle is defined
	 */
	public void setPlugin(Plugin plugin)
	{
		this.plugin = plugin;
	}
}
