package zenvizo.cadapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.Record;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpMappedRecord;
import zenvizo.connector.AcpMetaData;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.cci.AcpInteractionSpec;
import zenvizo.util.URLParser;

/**
This is the ZenviZo command line interface main class.
This class enables execution of ACP services from the command line.
<p>
Options :
<pre>
-u &lt;url&gt;   ACP connection URL (its query values are used as input when
           no input file is given)
-f &lt;file&gt;  input file name or URL
-o &lt;file&gt;  output file name or file URL (standard output by default)
-d         debug : trace on the standard error stream and print the
           control records
-c         print the names of the input records
-a         APILINK style output
</pre>
<p>
Each section of the input file is terminated with a '.' alone on a line.
Lines starting with '#' are comments. A line starting with '!' followed by
a tab gives the service name. Data lines have the format
<pre>
:name:T&lt;tab&gt;value
</pre>
where T is a single type character. A value ending with '\' is continued
on the next line. When all names are integers, the record is built by
position.
<p>
The output data is printed between tags that indicate the type of data
(&lt;name-out&gt;, &lt;data-out&gt;, &lt;info-out&gt;, &lt;end-out&gt;).
The name-out tag is printed only when the name or description of the output
data changes.
<p>
The -a option enables an APILINK style output, where non ACP data is prefixed
with a #.
<h3>Error Handling</h3>
The command line client exits whenever an error occurs. In this
case, the exception stack dump will be sent to the standard error stream,
and the fact that there was an error will have no trace in the output
stream.
<h3>TypedData Type Tags</h3>
The type character is one of C, I, R, E, F or #.
*/
public class CommandLineClient
{
  /**
   * Zero bytes written after each positional value; delta picks one or two of them.
   */
  static final byte[] PAD          = { 0, 0 };
  /**
   * Flag ORed into the type code when a position has no entry or its entry has no value.
   */
  static final int IT_NULL   = 256;
  /**
   * Flag ORed into the type code when the value length is even; two pad bytes then follow instead
   * of one.
   */
  static final int IT_ODD    = 512;

  String               connectionURL;
  String               inputFile;
  String               outputFile;
  boolean              header;
  boolean              apilinkStyle;
  boolean              debug;
  /**
   * Counts every line read across all sections, including comments and continuations; used only in
   * parse error messages.
   */
  int                  lineNum = 0;
  /**
   * A data line whose name already appeared in the current section; it is held back and starts the
   * next section.
   */
  String               aheadName;
  TypedData            aheadData;
  /**
   * Metadata last printed; names are printed again only when it changes.
   */
  AcpMetaData          lastInMeta;
  AcpMetaData          lastOutMeta;
  String               direction;
  URLParser            url;

  public static void main(String[] args)
  {
    CommandLineClient ccl=new CommandLineClient();

    try
    {
      for (int i=0; i<args.length; i++)
      {
        if (args[i].equals("-u"))
        {
          // A missing argument after -u, -f or -o throws ArrayIndexOutOfBoundsException, which the
          // catch below reports like any other error.
          i++;
          ccl.url =new URLParser(args[i]);
          // The connection URL is rebuilt from its parts without the query; the query values are
          // read later through url when no input file is given.
          String softUrl =ccl.url.getProtocol()+"://"+ccl.url.getUser()+":"+
                          ccl.url.getPassword()+"@"+
                          ccl.url.getHost()+":"+ccl.url.getPort()+"/"+
                          ccl.url.getFile();
          ccl.setConnectionURL(softUrl);
        }
        else if (args[i].equals("-f"))
          ccl.setInputFile(args[++i]);
        else if (args[i].equals("-o"))
          ccl.setOutputFile(args[++i]);
        else if (args[i].equals("-d"))
          ccl.setDebug(true);
        else if (args[i].equals("-c"))
          ccl.setHeader(true);
        else if (args[i].equals("-a"))
          ccl.setApilinkStyle(true);
        else
          throw new IllegalArgumentException(args[i]);
      }

      ccl.execute();
    }
    catch(Exception e)
    {
      StringBuffer mess=new StringBuffer(e.toString());
      // Append the linked exception, if any.
      try
      {
        // The cast fails for exceptions that are not ResourceException, and toString fails when
        // there is no linked exception; both are ignored so that the main message is still
        // printed.
        mess.append(((ResourceException)e).getLinkedException().toString());
      }
      catch (Exception ee)
      {
      }
      System.err.println("FATAL ERROR : "+mess.toString());
      e.printStackTrace();
    }
  }

  /**
  Sets the ACP URI used by the service.
  */
  public void setConnectionURL(String url)
  {
    connectionURL=url;
  }

  /**
  File name or URL where the data to be sent to the ACPS is read from
  */
  public void setInputFile(String f)
  {
    inputFile=f;
  }

  /**
  File name where the data received from the ACPS is written to
  */
  public void setOutputFile(String f)
  {
    outputFile=f;
  }

  /**
  Define whether or not the names of the input records sent to the
  ACPS are printed in the output data
  */
  public void setHeader(boolean h)
  {
    header=h;
  }

  /**
  Set the apilink style output
  */
  public void setApilinkStyle(boolean h)
  {
    apilinkStyle=h;
  }

  /**
  Enables the transaction trace on the standard error stream and the
  printing of the control records
  */
  public void setDebug(boolean d)
  {
    debug=d;
  }

  /**
  Executes the ACPS function.
  */
  public void execute() throws Exception
  {
    BufferedReader reader=null;
    PrintStream writer=null;

    if (connectionURL == null)
      throw new IllegalArgumentException("Bad URL:null");

    if (inputFile != null)
      reader=this.getReader(inputFile);

    writer=this.getWriter(outputFile);

    AcpManagedConnectionFactory fact=new AcpManagedConnectionFactory();
    fact.setConnectionURL(connectionURL);

    fact.setCallFlags("input-description output-description java-data-description");      

    if (debug)
      fact.setDebug("file:stderr#1");

    // Create the JEE connector ConnectionFactory
    ConnectionFactory cxf=(ConnectionFactory)fact.createConnectionFactory();

    // Open connection to the ConnectionFactory
    AcpConnection con=(AcpConnection)cxf.getConnection();

    // Create an interaction against this connection
    Interaction interact=con.createInteraction();

    // Create a record factory bound to this connection
    AcpRecordFactory rfact=(AcpRecordFactory)cxf.getRecordFactory();

    // Complete the interaction specification to indicate which ACP
    // service is to be called.
    AcpInteractionSpec spec=new AcpInteractionSpec();
  
    Map         input      =null;
    AcpMappedRecord read      =null;
    boolean     more      =true;
    boolean     firstCall =true;

    // Each pass acts on the connection state and then prints any reply record that was read.
    while (more)
    {
      read=null;

      // Inspect the connection state and execute accordingly.
      switch (con.getState())
      {
        case 1:
          // Keep reading the replies of the running service
          spec.setFunctionName(null);
          spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);

          read =(AcpMappedRecord)rfact.createMappedRecord("read-data");

          interact.execute(spec,null,read);
          break;
        case 3:
          // Confirm the reply
          AcpIndexedRecord confirm=(AcpIndexedRecord)rfact.createIndexedRecord("confirm-reply-ok");

          read=(AcpMappedRecord)rfact.createMappedRecord("read-data");
          spec.setFunctionName(null);
          spec.setInteractionVerb(AcpInteractionSpec.SYNC_SEND_RECEIVE);

          interact.execute(spec,confirm,read);
          break;
        case 0:
          // No service running : start the next one
          if (reader != null)
          {
            // Read the input command table and the call data

            try
            {
              // The connection is closed and only the line number is reported; the original
              // exception is dropped.
              input=readInputSection(reader);
            }
            catch(Exception x)
            {
              con.close();
              throw new ParseException("line:"+lineNum,0);
            }

            // End of the data stream. Stop.
            if (input == null)
            {
              // An empty section also returns null, so it ends the run even if more sections
              // follow.
              more=false;
              continue;
            }
            else
            {
              // Get the ACPS function name and remove it from the input data
              spec.setFunctionName(
                (String)input.get("_acp_service_name_"));
              // The remaining entries stay in input and are sent the first time the service asks
              // for data.
              input.remove("_acp_service_name_");
            }
          }
          else
          {
            // Without an input file exactly one service is started: the first pass starts it and
            // the next idle state ends the loop.
            if (!firstCall)
            {
              more=false;
              continue;
            }
            else
              firstCall=false;
          }

          spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);

          read=(AcpMappedRecord)rfact.createMappedRecord("read-data");

          interact.execute(spec,null,read);
          break;
        case 2:
          // The service waits for input data
          Record write=null;
  
          // Without an input file the URL query values are sent every time the service asks for
          // data.
          if (input == null)
          {
            if (reader != null)
            {
              try
              {
                input=readInputSection(reader);
              }
              catch(Exception x)
              {
                con.close();
                throw new ParseException("line:"+lineNum,0);
              }
            }
            else
              input=url.getQueryValues();
          }

          // A section read here that names a service would start a new service while this one
          // still expects data.
          if (input != null &&
              (input.get("_acp_service_name_") != null))
          {
            // A new service is requested while the last one is
            // still active. Error !
            con.close();
            throw new IllegalStateException("Last service still active");
          }

          spec.setFunctionName(null);
          spec.setInteractionVerb(AcpInteractionSpec.SYNC_SEND_RECEIVE);

          if (input != null)
            write=fillRecord(input,interact,rfact);

          read=(AcpMappedRecord)rfact.createMappedRecord("read-data");

          interact.execute(spec,write,read);

          // The header describes the record just sent, so it is printed before the reply record.
          if (input != null && header)
            this.printHeader(write,writer);

          // Cleared so that the next request for data reads a fresh section.
          input=null;
          break;
        default:
          break;
      }

      if (read != null)
        printRecord(read,writer);
    }

    if (reader != null)
      reader.close();

    // With no -o option this closes System.out.
    writer.close();
    con.close();
  }

  /**
   * Reads one section, up to a '.' line or the end of the stream, into a map of name to TypedData,
   * with the service name under "_acp_service_name_". A repeated name ends the section early and
   * its line starts the next one. Lines are trimmed, so outer blanks of values are lost. Returns
   * null when nothing was read.
   */
  private Map readInputSection(BufferedReader reader) throws Exception
  {
    HashMap      map =new HashMap();
    String       line=null;
    boolean      endSection=false;
    StringBuffer mline=null;
    String       name=null;
    String       type=null;
    boolean      byPosition=true;
    int          max=0;

    // Is an 'ahead record' present ?
    if (aheadName != null)
    {
      // The held-back name counts towards the record kind and size like a name read from a line.
      try
      {
        max=Math.max(max,Integer.parseInt(aheadName));
      }
      catch(Exception x)
      {
        byPosition=false;
      }
      map.put(aheadName,aheadData);
      aheadName=null;
      aheadData=null;
    }

    // Pick data from the stream
    while ((line=reader.readLine()) != null)
    {
      ++lineNum;
      line=line.trim();
      if (line.length() == 0)
        continue;
      else if (line.charAt(0) == '.')
        break;
      else if (line.length() == 0 || line.charAt(0) == '#')
        continue;
      else if (line.charAt(0) == '!')
      {
        StringTokenizer lt=new StringTokenizer(line,"\t");

        // The command character
        lt.nextToken();

        // The service name
        map.put("_acp_service_name_",lt.nextToken());
        continue;
      }

      String value=null;

      if (mline != null)
      {
        // The trailing backslash is dropped and the next line is appended with no separator; name
        // and type come from the first line. Example: "ab\" then "cd" gives "abcd".
        mline.append(line);
        if (line.charAt(line.length()-1) == '\\')
        {
          mline.setLength(mline.length()-1);
          continue;
        }
        value=mline.toString();
        mline=null;
      }
      else
      {
        StringTokenizer lt=new StringTokenizer(line,"\t");
        // With ':' returned as a token, a valid head yields exactly ':', name, ':', type; an empty
        // name such as "::C" fails at the second check.
        StringTokenizer wt=new StringTokenizer(lt.nextToken(),":",true);
        String          tok;

        // 1st ':'
        tok=wt.nextToken();
        if (!tok.equals(":"))
          throw new IllegalArgumentException();

        // Name
        name=wt.nextToken();

        // 2nd ':'
        tok=wt.nextToken();
        if (!tok.equals(":"))
          throw new IllegalArgumentException();

        // Type (there must be only one character)
        type=wt.nextToken();
        if (type.length() != 1)
          throw new IllegalArgumentException();

        if ("CIREF#".indexOf(type) < 0)
          throw new IllegalArgumentException();

        if (wt.hasMoreTokens())
            throw new IllegalArgumentException();

        // Is there a specified value on this line or on the next
        // ?
        if (line.charAt(line.length()-1) == '\\')
        {
          mline=new StringBuffer(lt.nextToken());
          mline.setLength(mline.length()-1);
          continue;
        }
        else if (!lt.hasMoreTokens())
        {
          // No specified value.
          value=null;
        }
        else
        {
          value=lt.nextToken();
        }
      }

      // Is the name an integer ?
      try
      {
        // One non-integer name makes the whole section a named record; otherwise the largest index
        // sets the record size. Example: names 1 and 3 give max 3, and position 2 is sent as null.
        int idx=Integer.parseInt(name);

        if (idx > max)
          max=idx;
      }
      catch(Exception x)
      {
        byPosition=false;
      }

      TypedData td=new TypedData();
      td.type =type.charAt(0);
      td.value=value;

      // A new record of this name ahead ? If so, stores and
      // terminates.
      if (map.get(name) != null)
      {
        aheadName=name;
        aheadData=td;
        break;
      }

      map.put(name,td);
    }

    // A section holding only a service name line is still returned, marked positional with maximum
    // index 0.
    if (map.size() == 0)
      return(null);
    else if (byPosition)
    {
      // Marker keys read by fillRecord; they never clash with the integer names of a positional
      // section.
      map.put("_by_position_","");
      map.put("_maximum_index_",Integer.toString(max));
    }

    return(map);
  }

  /**
   * Builds either a positional flat record or a named record described by the ACPS, depending on
   * the markers set by readInputSection.
   */
  private Record fillRecord(Map map,Interaction inter,AcpRecordFactory rfact) throws Exception
  {
    // Initialize the input record with the input call data in the
    // input map.
    // The map either contains integers as key names and the size
    // of the record to be built, or a mixture of alphanumeric
    // names.

    if (map.get("_by_position_") != null)
    {
      // Build the flat content by position, from index 1 up to the
      // maximum index. Missing entries are written as null objects.
      AcpIndexedRecord write=(AcpIndexedRecord)rfact.createIndexedRecord("data");

      int max=Integer.parseInt((String)map.get("_maximum_index_"));

      ByteArrayOutputStream bout=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bout);

      // Each entry is a short length (byte length plus padding), a short type code, the value
      // bytes, then one pad byte for an odd length or two for an even one, so the length field is
      // always even. Example: "abc" gives 4, 'C', 3 bytes, 1 pad; "ab" gives 4, 'C'|IT_ODD, 2
      // bytes, 2 pads; a missing entry gives 2, 'C'|IT_NULL|IT_ODD, 2 pads.
      for (int i=0; i<max; i++)
      {
        int len=0;
        int delta=1;
        String val=null;
        short type=67;

        try
        {
          TypedData td=(TypedData)map.get(Integer.toString(i+1));
          val=td.value;
          type=(short)td.type;

          len=val.getBytes().length;
        }
        catch(NullPointerException npx)
        {
          // A missing entry keeps the default type 67, which is 'C'.
          type|=IT_NULL;
        }

        if (len%2 == 0)
        {
          type|=IT_ODD;
          delta=2;
        }

        out.writeShort((short)len+delta);
        out.writeShort(type);

        if (val != null)
          out.write(val.getBytes(),0,len);

        out.write(PAD,0,delta);
      }

      FlatRecord r=new FlatRecord(write);

      // The bytes are read back as max units under the metadata of the "data" record.
      r.read(new ByteArrayInputStream(bout.toByteArray()),max);

      return(r);
    }

    // Go through each object in the record name space and
    // set its value. The input map's key names and object names
    // are matched.
    AcpMappedRecord write=(AcpMappedRecord)rfact.createMappedRecord("data");

    // Don't forget to describe the record.
    AcpInteractionSpec spec=new AcpInteractionSpec();
    // Fills write with the record description, so the input names can be put against its field
    // names.
    spec.setFunctionName("describe-record");
    spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);

    inter.execute(spec,null,write);

    Iterator       it =map.entrySet().iterator();
    Map.Entry      ent;
    Object         o;

    while (it.hasNext())
    {
      ent=(Map.Entry)it.next();
      o  =ent.getValue();

      // put a String
      if (o instanceof TypedData)
        write.put(ent.getKey(),((TypedData)o).value);
      // put an object
      else
        write.put(ent.getKey(),o);
    }

    return(write);
  }

  /**
   * Prints the names of the record just sent, once per change of metadata. APILINK style prints
   * one "#IN n name" line per name, numbered from 1.
   */
  private void printHeader(Record rec,PrintStream writer)
  {
    AcpMetaData md =null;
    try
    {
      md =((AcpMappedRecord)rec).getMetaData();
    }
    catch(ClassCastException x)
    {
      // Positional records built by fillRecord are indexed, not mapped.
      md=((AcpIndexedRecord)rec).getMetaData();
    }

    if (md.equals(lastInMeta))
      return;

    Iterator it=md.iterator();
    boolean first=true;

    if (!apilinkStyle)
      writer.print("<name-in>");

    for (int i=1; it.hasNext(); i++)
    {
      if (apilinkStyle)
        writer.println("#IN "+i+" "+it.next());
      else
      {
        if (!first)
          writer.print("\t");
        else
          first=false;

        writer.print(it.next());
      }
    }

    if (!apilinkStyle)
      writer.print("</name-in>\n");

    lastInMeta=md;

    writer.flush();
  }

  private void printRecord(AcpMappedRecord rec,PrintStream writer)
  {
    // Empty record (do not print any name or anything else)
    if (rec.size() == 0)
      return;

    String type=rec.getRecordType();

    // Return control
    if ("control".equals(type))
    {
      // Control records are printed only with -d and never as data.
      if (debug)
        writer.println("<ctrl-out>"+rec.getRecordControl()+"</ctrl-out>");
      return;
    }
    else if (!"none".equals(rec.getRecordControl()) && debug)
      writer.println("<ctrl-out>"+rec.getRecordControl()+"</ctrl-out>");

    // Record name
    Iterator it =rec.getMetaData().iterator();
    boolean  first=true;

    // Print the record names when they change
    if (!rec.getMetaData().equals(lastOutMeta))
    {
      if (!apilinkStyle && !"info".equals(type) && !"end".equals(type))
        writer.print("<name-out>");

      // In APILINK style lastOutMeta stays unchanged here, so the names are still printed before
      // the next data record with this metadata.
      if ("info".equals(type) || "end".equals(type))
      {
        // No names are printed for info and end records
        if (!apilinkStyle)
          lastOutMeta=rec.getMetaData();
      }
      else
      {
        lastOutMeta=rec.getMetaData();

        while (it.hasNext())
        {
          if (!first)
            writer.print("\t");
          else
            first=false;

          writer.print(it.next());
        }

        if (!apilinkStyle)
          writer.print("</name-out>");

        writer.print("\n");
        writer.flush();
      }

      // Reloop the iterator
      first=true;
      // The name loop used up the iterator; the values need a fresh one.
      it   =rec.getMetaData().iterator();
    }

    // Data row
    if ("data".equals(type) && !apilinkStyle)
      writer.print("<data-out>");
    else if ("info".equals(type))
    {
      if (!apilinkStyle)
        writer.print("<info-out>");
      else
        writer.print("# STATUS ");
    }
    else if ("end".equals(type))
    {
      if (!apilinkStyle)
        writer.print("<end-out>");
      else
        writer.print("# END ");
    }

    String next;
    while (it.hasNext())
    {
      if (!first)
        writer.print("\t");
      else
        first=false;

      next=(String)it.next();

      // print writes a null value as "null".
      writer.print(rec.get(next));
    }

    if (!apilinkStyle)
    {
      if ("data".equals(type))
        writer.print("</data-out>");
      else if ("info".equals(type))
        writer.print("</info-out>");
      else if ("end".equals(type))
        writer.print("</end-out>");
    }

    writer.print("\n");
    writer.flush();
  }

  /**
   * Non-file URLs are read from their content stream; a file URL or plain path must name a
   * readable regular file, otherwise IllegalArgumentException is thrown.
   */
  BufferedReader getReader(String inputFile) throws Exception
  {
    if (inputFile == null)
      throw new IllegalArgumentException("Bad input file:null");

    try
    {
      URL url=new URL(inputFile);

      // Local file ?
      if (!url.getProtocol().equals("file"))
        return(new BufferedReader(new InputStreamReader((InputStream)url.getContent())));
      else
      {
        File fc=new File(url.getFile());

        if (fc.isFile() && fc.canRead())
          return(new BufferedReader(new FileReader(fc)));
      }
    }
    catch (MalformedURLException ux)
    {
      // Try as a file path.
      File fc=new File(inputFile);

      if (fc.isFile() && fc.canRead())
        return(new BufferedReader(new FileReader(fc)));
    }

    throw new IllegalArgumentException("Bad input file:"+inputFile);
  }

  /**
   * The parameter is only checked for null; the path comes from the outputFile field, which a file
   * URL replaces with its path. Other URL schemes are rejected, and strings that are not URLs are
   * used as plain paths.
   */
  PrintStream getWriter(String outputStream) throws Exception
  {
    if (outputStream == null)
      return(System.out);

    try
    {
      URL url=new URL(outputFile);

      // Local file ?
      if (!url.getProtocol().equals("file"))
        throw new IllegalArgumentException("Bad output file:"+outputFile);
      else
        outputFile=url.getFile();
    }
    catch (MalformedURLException ux)
    {
    }

    return(new PrintStream(new FileOutputStream(outputFile)));
  }
}
