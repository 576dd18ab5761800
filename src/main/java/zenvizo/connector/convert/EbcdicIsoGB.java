package zenvizo.connector.convert;

/**
 * ISO-8859-1 to EBCDIC IBM285 (UK) and back.
 */
public class EbcdicIsoGB extends CharacterSet
{
  public EbcdicIsoGB()
  {
    super("IBM285");
  }
}
