package zenvizo.cadapter.peoplesoft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import zenvizo.convert.JavaXML;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.URLParser;

/**
 * Represents an integration service exposed by some infrastructure, such as a JEE
 * server.
 */
public abstract class IntegrationService {

  URLParser url;
  String service;
  String user;
  String pass;
  /**
   * These defaults are reported until an execution changes them.
   */
  int httpError = 200;
  String message = "";
  String executionId;
  Logger logger;
  ArrayList transactions;
  NDList requestObject;

  /**
   * Sets the location of the integration service.
   */
  public void setAccessPoint(URLParser url, String serviceName) {
    this.url = url;
    service = serviceName;
  }

  /**
   * Sets the logger to be used by this instance.
   */
  public void setLogger(Logger log) {
    logger = log;
  }

  /**
   * Sets the identity used to access the target service.
   */
  public void setIdentity(String userName, String password) {
    user = userName;
    pass = password;
    // A null password is stored as an empty string.
    if (pass == null)
      pass = "";
  }

  /**
   * Sets the execution ID to be used in responses and logs.
   */
  public void setExecutionId(String id) {
    executionId = id;
  }

  /**
   * Gets the execution message returned by the last invocation of the service.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Gets the HTTP error code describing the last execution of the service.
   */
  public int getHttpError() {
    return httpError;
  }

  /**
   * Recursively sets the data types of the message.
   * @param mod Node in message definition
   * @param fields Field definitions
   * @param props Type data propagated from parent node
   */
  void setTypes(String name, NDList mod, NDList fields, Properties props) {
    // A node without a field definition is logged and its whole subtree is left untyped.
    NDList def = (NDList) fields.getValue(0, name);
    if (def == null) {
      if (logger != null)
        logger.log(service + logger.getLogString("srv.data-type") + name);
      return;
    }

    int lastIdx = 0;
    int count = 0;
    for (Iterator it = mod.iterator();it.hasNext();) {
      NDEntry ent = (NDEntry) it.next();
      String nm = ent.getName();
      Object val = ent.getValue();
      if (val instanceof NDList) {
        // PSCAMA settings apply to the siblings seen since the previous PSCAMA. The entry is
        // removed first, so indexes lastIdx to count-1 still address them. For A, B, PSCAMA, C,
        // they apply to indexes 0 and 1.
        if ("PSCAMA".equals(nm)) {
          setPscamaProperties(props, (NDList) ent.getValue());
          it.remove();
          setPscama(mod, props, lastIdx, count);
          lastIdx = count;
        }
        else {
          // Each child gets a copy, so its own PSCAMA settings do not leak to its siblings or
          // parent.
          setTypes(nm, (NDList) val, fields, (Properties) props.clone());
          ++count;
        }
      }
      else {
        // Scalars missing from the definition are logged and left untyped. They stay in the list,
        // so they are counted.
        int defIndex = def.indexOf(0, nm);

        if (defIndex == -1) {
          if (logger != null)
            logger.log(service + logger.getLogString("srv.data-type") + nm);
          ++count;
          continue;
        }

        Properties prop = ((NDEntry) def.get(defIndex)).getProperties();
        ent.setProperties(prop);
        ++count;
      }
    }
  }

  /**
   * Removes the prefix SDK_ from the given element name, if present.
   */
  void adaptName(NDEntry ent) {
    // Only a leading SDK_ is stripped; for example, SDK_NAME becomes NAME.
    String name = ent.getName();
    if (name.startsWith("SDK_")) {
      name = name.substring(4);
      ent.setName(name);
    }
  }

  /**
   *  Sets the values of the message objects.
   */
  public void setRequest(NDList msg, NDList fields, NDList requestData) throws Exception {

    // One Properties object spans all transactions, so PSCAMA values carry over into later
    // transactions.
    Properties props = new Properties();
    transactions = new ArrayList();
    JavaXML conv = new JavaXML();
    conv.setFormat("class-comments=false");
    conv.setFormat("indent=0");
    conv.setFormat("new-line=false");

    for (int i=0; i<msg.size(); i++) {
      NDEntry ent = (NDEntry) msg.get(i);
      NDList tx = (NDList) ent.getValue();
      tx.setName(ent.getName());

      int lastIdx = 0;
      int count = 0;

      for (Iterator mit=tx.iterator(); mit.hasNext();) {
        NDEntry modent = (NDEntry) mit.next();
        String name = modent.getName();
        if ("PSCAMA".equals(name)) {
          setPscamaProperties(props, (NDList) modent.getValue());
          mit.remove();
          setPscama(tx, props, lastIdx, count);
          lastIdx = count;
        }
        else {
          NDList mod = (NDList) modent.getValue();
          setTypes(name, mod, fields, (Properties) props.clone());
          ++count;
        }
      }

      // Each transaction becomes one compact single-line XML string, kept in message order.
      transactions.add(conv.convert(tx, null));
    }

    requestObject = requestData;
  }

  /* Gets the whole request as an XML string. */
  String getXMLRequest() {
    // Uses the same compact format as the per-transaction strings.
    JavaXML conv = new JavaXML();
    conv.setFormat("class-comments=false");
    conv.setFormat("indent=0");
    conv.setFormat("new-line=false");
    return (String) conv.convert(requestObject, null);
  }

  /**
   * Export data definition to Properties object
   */
  void setPscamaProperties(Properties props, NDList pscama) {
    for (Iterator pit=pscama.iterator();pit.hasNext();) {
      NDEntry ent = (NDEntry) pit.next();
      String pv = (String) ent.getValue();
      String name = ent.getName();
      // An empty or missing value removes the inherited setting instead of storing it.
      if (pv != null && pv.length() > 0)
        props.put(name, pv);
      else if (props.get(name) != null)
        props.remove(name);
    }
  }

  /**
   * Import data definition from Properties object.
   */
  void setPscama(NDList list, Properties props, int start, int end) {
    // Only NDList entries in the range start to end-1 receive the properties, and their previous
    // properties are cleared first.
    for (int i=start; i<end; i++) {
      NDEntry ent = (NDEntry) list.get(i);
      if (ent.getValue() instanceof NDList) {
        NDList ndl = (NDList) ent.getValue();
        ndl.getProperties().clear();
        ndl.setProperties(props);
      }
    }
  }

  /**
   * Invokes the integration service.
   * @return 0=OK; 6=service completed with warnings; 8=service completed with errors.
   */
  abstract public int execute(HttpServletRequest request) throws Exception;

}
