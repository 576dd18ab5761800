/*
 * Builds request envelopes as strings and checks that PSRequest reads the envelope attributes and
 * each publication field into its getters. fields joins every getter with bars, so one assertion
 * covers them all. The cases are a full publication, an invoke holding no publication, a
 * publication without data versions, and a status that is not a number.
 */
package zenvizo.cadapter.peoplesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * PSRequest reading the PeopleSoft request envelope.
 */
public class PSRequestTest {

  static final String VERSIONS = "<dataversions><publicationdataversion><version>VERSION_1</version>"
    + "</publicationdataversion></dataversions>";

  /**
   * Envelope carrying the request version, the to and from nodes and the sender's password, with
   * the given variable inside operations/invoke.
   */
  static String request(String variable) {
    return "<request version=\"8.14\"><to node=\"ZENVIZO\"/><from node=\"PSFT_HR\" password=\"pw\"/>"
      + "<operations><invoke>" + variable + "</invoke></operations></request>";
  }

  static String publication(String status, String versions) {
    return "<variable><publication><publishingnode>PSFT_PUB</publishingnode><channel>PERSON_DATA</channel>"
      + "<publicationid>1042</publicationid><subchannel>SUB</subchannel><class>CLS</class>"
      + "<subject>PERSONAL_DATA_SYNC</subject><status>" + status + "</status>"
      + "<publishtimestamp>2024-05-06</publishtimestamp><subjectdetail>DET</subjectdetail>"
      + "<originatingnode>PSFT_ORIG</originatingnode><publisher>VP1</publisher>"
      + "<publicationprocess>PROC</publicationprocess>" + versions + "</publication></variable>";
  }

  static String fields(PSRequest r) {
    return r.getRequestVersion() + "|" + r.getToNode() + "|" + r.getFromNode() + "|" + r.getPassword()
      + "|" + r.getPublishingNode() + "|" + r.getChannel() + "|" + r.getPublicationId() + "|"
      + r.getSubchannel() + "|" + r.getClassName() + "|" + r.getSubject() + "|" + r.getStatus() + "|"
      + r.getSubjectDetail() + "|" + r.getOriginatingNode() + "|" + r.getPublisher() + "|"
      + r.getPublicationProcess() + "|" + r.getPublicationDataversion();
  }

  @Test
  public void readsEveryField() {
    PSRequest r = new PSRequest(request(publication("3", VERSIONS)));
    assertEquals("8.14|ZENVIZO|PSFT_HR|pw|PSFT_PUB|PERSON_DATA|1042|SUB|CLS|PERSONAL_DATA_SYNC|3|DET"
      + "|PSFT_ORIG|VP1|PROC|VERSION_1", fields(r));
    // The timestamp has no getter, so it is checked in toString; > 0 also requires it not to open
    // the string.
    assertTrue(r.toString().indexOf("<publishtimestamp>2024-05-06</publishtimestamp>") > 0);
  }

  @Test
  public void missingLevelLeavesLaterFieldsNull() {
    PSRequest r = new PSRequest(request("<other>x</other>"));
    // The envelope fields are still read, while the publication fields stay null and the status,
    // an int, stays 0.
    assertEquals("8.14|ZENVIZO|PSFT_HR|pw|null|null|null|null|null|null|0|null|null|null|null|null",
      fields(r));
    r = new PSRequest(request(publication("0", "")));
    assertEquals("PSFT_PUB", r.getPublishingNode());
    // Without dataversions only the data version is missing.
    assertNull(r.getPublicationDataversion());
  }

  @Test(expected = NumberFormatException.class)
  public void nonNumericStatusThrows() {
    // The status is parsed as a number, so its parse error reaches the caller.
    new PSRequest(request(publication("ok", VERSIONS)));
  }

}
