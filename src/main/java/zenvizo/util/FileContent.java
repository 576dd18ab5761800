package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole file or stream in memory.
 */
public class FileContent
{
  /**
   * @param fileName path of the file
   * @return the file bytes
   */
  public static byte[] getContent(String fileName) throws IOException
  {
    InputStream is = new FileInputStream(fileName);
    try
    {
      return getContent(is);
    }
    finally
    {
      is.close();
    }
  }

  /**
   * @param is stream read up to its end
   * @return the bytes read
   */
  public static byte[] getContent(InputStream is) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while((n = is.read(buf)) > 0)
      bos.write(buf, 0, n);
    return bos.toByteArray();
  }
}
