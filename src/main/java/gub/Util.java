/*
 * Small helpers shared by the plug-ins.
 */
package gub;

import java.io.File;

public class Util {
    /**
     * Joins the folder and the file name. A class-path resource name is always joined with '/',
     * and a file system path the way java.io.File joins a parent and a child, so "examples" and
     * "star-hawk.txt" give "examples/star-hawk.txt" either way on a system whose separator is '/'.
     */
    public static String getFullPath(String baseDir, String filename, boolean loadAsResource) {
        if (loadAsResource) {
            return baseDir + "/" + filename;
        }
        return new File(baseDir, filename).getPath();
    }
}
