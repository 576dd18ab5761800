/*
 * Parses a publication request given as XML into flat fields that are read through getters. The
 * constructor converts the text to an NDList tree with XMLJava and takes the version attribute
 * from the root. It reads node and password attributes from the to and from elements, then walks
 * down operations, invoke, variable and publication to copy that element's child values. Fields
 * whose element is absent stay null, and status stays 0.
 */
package zenvizo.cadapter.peoplesoft;

import zenvizo.convert.XMLJava;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

public class PSRequest {

  String requestVersion;
  String toNode;
  String fromNode;
  String password;

  String publishingNode;
  String channel;
  String publicationId;
  String subchannel;
  String className;
  String subject;
  int status;
  String subjectDetail;
  String originatingNode;
  String publisher;
  String publicationProcess;
  String publicationDataVersion;
  String publishtimestamp;
  
  /**
   * A missing to or from element leaves its fields null without error.
   */
  PSRequest(String xml) {
    XMLJava conv = new XMLJava();
    NDList req = (NDList) conv.convert(xml, new NDList());

    requestVersion = req.getProperty("version");
    NDEntry ent = req.get(0, "to");
    if (ent != null)
      toNode = ent.getProperty("node");
    ent = req.get(0, "from");
    if (ent != null) {
      fromNode = ent.getProperty("node");
      password = ent.getProperty("password");
    }

    // Each missing step returns at once and leaves all later fields unset. For example, a request
    // with operations but no invoke fills only the version, node and password fields.
    NDList ndl = (NDList) req.getValue(0, "operations");
    if (ndl == null) return;
    ndl = (NDList) ndl.getValue(0, "invoke");
    if (ndl == null) return;
    ndl = (NDList) ndl.getValue(0, "variable");
    if (ndl == null) return;
    ndl = (NDList) ndl.getValue(0, "publication");
    if (ndl == null) return;
    
    publishingNode = (String) ndl.getValue(0, "publishingnode");
    channel = (String) ndl.getValue(0, "channel");
    publicationId = (String) ndl.getValue(0, "publicationid");
    subchannel = (String) ndl.getValue(0, "subchannel");
    subject = (String) ndl.getValue(0, "subject");
    className = (String) ndl.getValue(0, "class");

    // status is parsed only when present; a non-numeric value throws NumberFormatException out of
    // the constructor.
    String s = (String) ndl.getValue(0, "status");
    if (s != null)
      status = Integer.parseInt(s);
    publishtimestamp = (String) ndl.getValue(0, "publishtimestamp");
    subjectDetail = (String) ndl.getValue(0, "subjectdetail");
    originatingNode = (String) ndl.getValue(0, "originatingnode");
    publisher = (String) ndl.getValue(0, "publisher");
    publicationProcess = (String) ndl.getValue(0, "publicationprocess");

    // ndl now descends from the publication element into dataversions and then
    // publicationdataversion, whose version child fills publicationDataVersion.
    ndl = (NDList) ndl.getValue(0, "dataversions");
    if (ndl == null) return;
    ndl = (NDList) ndl.getValue(0, "publicationdataversion");
    if (ndl == null) return;

    publicationDataVersion = (String) ndl.getValue(0, "version");
  }

  public String getRequestVersion() {
    return requestVersion;
  }

  public String getToNode() {
    return toNode;
  }

  public String getFromNode() {
    return fromNode;
  }

  public String getPassword() {
    return password;
  }

  public String getPublishingNode() {
    return publishingNode;
  }

  public String getChannel() {
    return channel;
  }

  public String getPublicationId() {
    return publicationId;
  }

  public String getSubchannel() {
    return subchannel;
  }

  public String getSubject() {
    return subject;
  }
  
  public String getClassName() {
    return className;
  }

  public int getStatus() {
    return status;
  }

  public String getSubjectDetail() {
    return subjectDetail;
  }

  public String getOriginatingNode() {
    return originatingNode;
  }

  public String getPublisher() {
    return publisher;
  }

  public String getPublicationProcess() {
    return publicationProcess;
  }

  public String getPublicationDataversion() {
    return publicationDataVersion;
  }

  /**
   * Null fields print as the text null. className and status are not written.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("<request>\n");
    sb.append(" <request-version>").append(requestVersion).append("</request-version>\n");
    sb.append(" <to-node>").append(toNode).append("</to-node>\n");
    sb.append(" <from-node>").append(fromNode).append("</from-node>\n");
    sb.append(" <password>").append(password).append("</password>\n");
    sb.append(" <publishing-node>").append(publishingNode).append("</publishing-node>\n");
    sb.append(" <channel>").append(channel).append("</channel>\n");
    sb.append(" <publication-id>").append(publicationId).append("</publication-id>\n");
    sb.append(" <subchannel>").append(subchannel).append("</subchannel>\n");
    sb.append(" <subject>").append(subject).append("</subject>\n");
    sb.append(" <subject-detail>").append(subjectDetail).append("</subject-detail>\n");
    sb.append(" <originating-node>").append(originatingNode).append("</originating-node>\n");
    sb.append(" <publisher>").append(publisher).append("</publisher>\n");
    sb.append(" <publication-process>").append(publicationProcess).append("</publication-process>\n");
    sb.append(" <publishtimestamp>").append(publishtimestamp).append("</publishtimestamp>\n");
    sb.append(" <publication-data-version>").append(publicationDataVersion).append("</publication-data-version>\n");
    sb.append("</request>");
    return sb.toString();
  }

}
