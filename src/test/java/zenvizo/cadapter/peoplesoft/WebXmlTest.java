/*
 * Replicates the web.xml round trip: the file is read into WebApp beans, the second servlet's init
 * parameters are replaced, and the beans are written back. The output must reproduce the file from
 * its DOCTYPE on, except for those parameters.
 */
package zenvizo.cadapter.peoplesoft;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
 * The web.xml round trip of Administration.updateConfig, its calls replicated here.
 */
public class WebXmlTest {

  @Test
  public void roundTripKeepsElementsAndReplacesInitParams() throws Exception {
    byte[] xml = Files.readAllBytes(Paths.get(getClass().getResource("web.xml").toURI()));
    XMLJava conv = new XMLJava();
    // servlet elements map to ServletConf beans from this package, and the writer maps them back.
    conv.setFormat("map.servlet=servlet-conf");
    conv.setFormat("package.1=zenvizo.cadapter.peoplesoft");
    WebApp webApp = (WebApp) conv.convert(xml, new WebApp());
    ServletConf[] sc = webApp.getServlet();
    assertEquals("PSAdapter", sc[1].getServletName());

    InitParam[] ip = new InitParam[] { new InitParam() };
    ip[0].setParamName("channel.1");
    ip[0].setParamValue("NEW");
    sc[1].setInitParam(ip);
    JavaXML jconv = new JavaXML("web-app");
    jconv.setFormat("class-comments=false");
    jconv.setFormat("allow-java-encodings=false");
    jconv.setFormat("map.servlet-conf=servlet");
    // The doctype read from the input is written out again, so the expected text can start at
    // <!DOCTYPE.
    jconv.setFormat("dtd=" + conv.getDoctype());
    String out = (String) jconv.convert(webApp);

    String in = new String(xml, "UTF-8");
    // Replacing that span with NEW drops the message.OLD parameter and turns the value ending in
    // OLD into NEW, the single parameter set above.
    String expect = "<?xml version=\"1.0\" encoding=\"" + Charset.defaultCharset().name() + "\"?>\n"
      + in.substring(in.indexOf("<!DOCTYPE")).replace("OLD</param-value>\n    </init-param>\n"
      + "    <init-param>\n      <param-name>message.OLD</param-name>\n      <param-value>OldService",
      "NEW");
    assertEquals(expect, out);
  }

}
