package com.valtevik.smartautocomplete.core.openai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Writes a multipart/form-data body on a POST connection.
 */
public class HttpPostMultipart {

  private static final String LINE_END = "\r\n";

  /**
   * Separates the parts.
   */
  private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

  /**
   * The charset of the form fields and headers.
   */
  private final String charset;

  /**
   * The body of the request.
   */
  private final OutputStream outputStream;

  /**
   * Constructor. Sets the content type and opens the request body.
   * 
   * @param connection The POST connection, with output enabled.
   * @param charset The charset of the form fields.
   * 
   * @throws IOException
   */
  public HttpPostMultipart(HttpURLConnection connection, String charset) throws IOException {
    this.charset = charset;
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    outputStream = connection.getOutputStream();
  }

  /**
   * Adds a form field.
   * 
   * @param name Field name.
   * @param value Field value.
   * 
   * @throws IOException
   */
  public void addFormField(String name, String value) throws IOException {
    write("--" + boundary + LINE_END);
    write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
    write(LINE_END);
    write(value + LINE_END);
  }

  /**
   * Adds a file part, read from the stream, which is closed afterwards.
   * 
   * @param fieldName Field name.
   * @param stream The file content.
   * @param contentType The content type of the file.
   * @param fileName The file name.
   * 
   * @throws IOException
   */
  public void addFilePart(String fieldName, InputStream stream, String contentType, String fileName) throws IOException {
    write("--" + boundary + LINE_END);
    write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
    write("Content-Type: " + contentType + LINE_END);
    write(LINE_END);
    try (InputStream is = stream) {
      is.transferTo(outputStream);
    }
    write(LINE_END);
  }

  /**
   * Ends the body.
   * 
   * @throws IOException
   */
  public void finish() throws IOException {
    write("--" + boundary + "--" + LINE_END);
    outputStream.flush();
  }

  private void write(String text) throws IOException {
    outputStream.write(text.getBytes(charset));
  }
}
