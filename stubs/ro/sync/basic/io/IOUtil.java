/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.basic.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOUtil {

  private IOUtil() {
  }

  public static byte[] readBytes(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    is.transferTo(bos);
    return bos.toByteArray();
  }

  public static String readFile(File file, String encoding) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), encoding);
  }

  public static String readURL(URL url, String encoding) throws IOException {
    try (InputStream is = url.openStream()) {
      return new String(readBytes(is), encoding);
    }
  }

  public static void saveInURLWithUTF8(URL url, String content) throws IOException {
    try (OutputStream os = Files.newOutputStream(Paths.get(url.toURI()))) {
      os.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
}
