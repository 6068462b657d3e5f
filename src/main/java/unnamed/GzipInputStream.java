package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Unpacks gzip data, handed on to the JDK. */
public class GzipInputStream extends GZIPInputStream {

    public GzipInputStream(InputStream in) throws IOException {
        super(in);
    }
}
