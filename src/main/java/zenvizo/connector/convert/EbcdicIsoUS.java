package zenvizo.connector.convert;

/**
 * ISO-8859-1 to EBCDIC IBM037 (US) and back.
 */
public class EbcdicIsoUS extends CharacterSet
{
  public EbcdicIsoUS()
  {
    super("IBM037");
  }
}
