package zenvizo.connector.convert;

/**
 * ISO-8859-1 to EBCDIC IBM297 (French) and back.
 */
public class EbcdicIsoFR extends CharacterSet
{
  public EbcdicIsoFR()
  {
    super("IBM297");
  }
}
