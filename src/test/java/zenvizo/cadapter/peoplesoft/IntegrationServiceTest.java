/*
 * Feeds setRequest a PeopleSoft sync message parsed into an NDList and checks, through the
 * expected strings, how each Transaction is rewritten. Fields listed in FieldTypes gain their type
 * attribute. A PSCAMA record is removed, and its AUDIT_ACTN becomes an attribute on the record
 * before it. Each record or field missing from FieldTypes is logged and stays where it was. A
 * recording Logger collects the log messages, and getXMLRequest must return the whole message with
 * the rewritten transactions in MsgData.
 */
package zenvizo.cadapter.peoplesoft;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import zenvizo.convert.XMLJava;
import zenvizo.data.NDList;

/**
 * IntegrationService.setRequest typing and splitting a PeopleSoft message.
 */
public class IntegrationServiceTest {

  /**
   * Two known records with their field types; PSCAMA carries only the audit action.
   */
  static final String TYPES = "<FieldTypes><PERSONAL_DATA class=\"R\"><EMPLID type=\"CHAR\"/>"
    + "<NAME type=\"CHAR\"/></PERSONAL_DATA><PSCAMA class=\"R\"><AUDIT_ACTN type=\"CHAR\"/></PSCAMA>"
    + "</FieldTypes>";

  @Test
  public void setRequestTypesAndSplitsTransactions() throws Exception {
    String xml = "<PERSONAL_DATA_SYNC>" + TYPES + "<MsgData>"
      + "<Transaction><PERSONAL_DATA class=\"R\"><EMPLID>8001</EMPLID><NAME>Ann</NAME></PERSONAL_DATA>\n"
      + "  <PSCAMA class=\"R\"><AUDIT_ACTN>A</AUDIT_ACTN></PSCAMA><JOB class=\"R\"><X>1</X></JOB>"
      + "</Transaction><Transaction><PERSONAL_DATA><EMPLID>8002</EMPLID><MIDDLE>Q</MIDDLE><JOB><X>2</X></JOB>"
      + "<PSCAMA><AUDIT_ACTN>C</AUDIT_ACTN></PSCAMA></PERSONAL_DATA>"
      + "<PSCAMA><AUDIT_ACTN/></PSCAMA></Transaction></MsgData></PERSONAL_DATA_SYNC>";
    NDList req = (NDList) new XMLJava().convert(xml, new NDList());
    final ArrayList logged = new ArrayList();
    // execute is stubbed out, as only setRequest is under test.
    IntegrationService svc = new IntegrationService() {
      public int execute(HttpServletRequest request) {
        return 0;
      }
    };
    svc.setAccessPoint(null, "svc");
    svc.setLogger(new Logger() {
      public void log(String msg) {
        logged.add(msg);
      }
      public void log(String msg, Throwable tw) {
        logged.add(msg);
      }
      // With the access point svc this yields svc|srv.data-type|JOB for the unknown JOB record.
      public String getLogString(String name) {
        return "|" + name + "|";
      }
    });
    svc.setRequest((NDList) req.getValue(0, "MsgData"), (NDList) req.getValue(0, "FieldTypes"), req);

    // The whitespace between the first transaction's records is dropped, and so is class="R" on
    // the typed PERSONAL_DATA, while JOB keeps class="R"; the empty AUDIT_ACTN at the end of the
    // second transaction adds no attribute.
    String tx1 = "<Transaction><PERSONAL_DATA AUDIT_ACTN=\"A\"><EMPLID type=\"CHAR\">8001</EMPLID>"
      + "<NAME type=\"CHAR\">Ann</NAME></PERSONAL_DATA><JOB class=\"R\"><X>1</X></JOB></Transaction>";
    // an unknown field stays in the list, so the nested PSCAMA still reaches JOB after it
    String tx2 = "<Transaction><PERSONAL_DATA><EMPLID type=\"CHAR\">8002</EMPLID><MIDDLE>Q</MIDDLE>"
      + "<JOB AUDIT_ACTN=\"C\"><X>2</X></JOB></PERSONAL_DATA>"
      + "</Transaction>";
    assertEquals("[" + tx1 + ", " + tx2 + "]", svc.transactions.toString());
    // JOB is logged once in each transaction and MIDDLE once, in the order they are met.
    assertEquals("[svc|srv.data-type|JOB, svc|srv.data-type|MIDDLE, svc|srv.data-type|JOB]", logged.toString());
    assertEquals("<PERSONAL_DATA_SYNC>" + TYPES + "<MsgData>" + tx1 + tx2 + "</MsgData></PERSONAL_DATA_SYNC>",
      svc.getXMLRequest());
  }

}
