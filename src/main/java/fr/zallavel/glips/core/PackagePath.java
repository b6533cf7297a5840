/*
 * Reads the .packagepath file at the project root and turns each trimmed, non-blank line into a
 * quoted -L option, all joined in one string.
 */
package fr.zallavel.glips.core;

import java.io.BufferedReader;
import java.io.FileReader;

import org.eclipse.core.resources.IFile;

/**
 * Builds library path options from the project's .packagepath file.
 *
 */
public class PackagePath {
    private IFile file;

    public PackagePath(IFile f) {
        file = f;
    }

    public String getLibPath() {
        // Starts as one space, so a missing or unreadable file yields " ", and a failure mid-read
        // keeps the options gathered so far.
        String res = " ";

        try {
            String absPath = file.getProject().getLocation().append(".packagepath").toOSString();
            FileReader fr = new FileReader(absPath);
            if (fr != null) {
                BufferedReader fileBR = new BufferedReader(fr);
                if (fileBR != null) {
                    String ligne = fileBR.readLine();
                    while (ligne != null) {//the loop while line exists in the file
                        ligne = ligne.trim();
                        if (ligne.length() != 0) {
                            // Example: the line "  lib/a " adds -L "lib/a" followed by a space.
                            res += "-L \"" + ligne + "\" ";
                        }
                        ligne = fileBR.readLine(); //path lines
                    }
                    fileBR.close();
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

}
