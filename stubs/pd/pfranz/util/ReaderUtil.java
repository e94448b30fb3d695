/*
 * Stand-in for the outside utility library that provides pd.pfranz.util.ReaderUtil, which no
 * registry serves. Only the member that the ship card loader calls is here.
 */
package pd.pfranz.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ReaderUtil {
    /**
     * With loadAsResource false, opens the file at path; with true, the class-path resource of
     * that name. A file or resource that is not there throws FileNotFoundException.
     */
    public static Reader getReader(String path, boolean loadAsResource) throws IOException {
        if (!loadAsResource) {
            return new FileReader(path);
        }
        InputStream in = ReaderUtil.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("No class path resource " + path);
        }
        return new InputStreamReader(in);
    }
}
