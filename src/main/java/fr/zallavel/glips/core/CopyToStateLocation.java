/*
 * Extracts the plugin bundle's entries stored under a folder named after the running operating
 * system into the plugin's state location, so they exist as ordinary files on disk. doCopy creates
 * that folder, walks the bundle entries and hands each to copyFileToStateLocation, which streams
 * the bytes across and, on linux, marks the copy executable.
 */
package fr.zallavel.glips.core;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

public class CopyToStateLocation {

	/**
	 * boolean telling if the copy was already done
	 */
	private boolean copyDone=false;
	
	/**
	 * the plugin
	 */
	private Plugin plugin=null;
	
	public CopyToStateLocation(Plugin plugin) {
		this.plugin=plugin;
	}
	
	/**
	 * Does nothing when copyDone is true; otherwise each entry's path inside the bundle is
	 * appended to the state location, so the bundle's layout is mirrored there.
	 */
	public void doCopy() {
		if(!copyDone) {
		    Bundle bundle = plugin.getBundle();

		    String prefix = "/"+Platform.getOS();
		    // mkdir creates a single level only, so the state location itself must already exist.
		    plugin.getStateLocation().append(prefix).toFile().mkdir();

		    // findEntries may return null when nothing matches, which the loop test covers.
		    Enumeration enumeration = bundle.findEntries(prefix, "*", true);
		    while (enumeration != null && enumeration.hasMoreElements()) {
		      URL url = (URL) enumeration.nextElement();
		      String name = url.getFile();
		      copyFileToStateLocation(plugin, url, name);
			}
		}
	}
	
    /**
     * A FileNotFoundException while opening either stream is treated as a directory entry and a
     * folder is created instead; any other failure is only printed.
     */
    private void copyFileToStateLocation(Plugin plugin, URL url, String name) {
        try {
            byte[] buffer = new byte[65536];                //Data buffer
            int nBytes;
            try {
                InputStream is = url.openStream();                      //Input stream
                OutputStream os = new FileOutputStream(plugin.getStateLocation().append(name).toFile());   //Output stream
                nBytes = is.read(buffer);
                while (( nBytes != -1 ) && ( nBytes != 0 ) ) {
                    os.write(buffer, 0, nBytes);
                    nBytes = is.read(buffer);
                } // while ...
                os.flush();
                os.close();
                is.close();

                // Only on linux is the copied file made executable; other systems keep default
                // permissions.
                if(Platform.getOS().equals("linux")) {
                    plugin.getStateLocation().append(name).toFile().setExecutable(true);
                }

            } // inner try-catch
            catch (FileNotFoundException except) {
                // the entry is a directory
                plugin.getStateLocation().append(name).toFile().mkdir();
            }
        } // outer try-catch
        catch (Exception except) {
            except.printStackTrace();
        }
    }
}
