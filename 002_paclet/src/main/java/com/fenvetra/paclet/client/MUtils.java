package com.fenvetra.paclet.client;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for the PacletManager client code base.
 */
public class MUtils
{


    /**
     * Converts a path which may be relative or partially qualified into a
     * canonical absolute path. If the string is already a canonical path, does
     * nothing to it. Falls back to the absolute path if the canonical path
     * cannot be determined.
     * 
     * @param sFile
     *            the path to convert.
     * @param sWorkingDirectory
     *            when a relative path is given, resolves the relative path with
     *            respect to this directory.
     */
    public static String toCanonicalPath(String sFile, String sWorkingDirectory)
    {
        // File would resolve a relative path against the directory the process started in
        File file = new File(sFile);
        if (!file.isAbsolute())
            file = new File(sWorkingDirectory, sFile);
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            // The absolute path is not normalized, so "." and ".." segments and symbolic links
            // stay as given.
            return file.getAbsolutePath();
        }
    }
}
