/*
 * Writes an AcpFrame holding a string, a number and a null, compares the bytes, and reads them
 * back both as a frame and as a flat AcpIndexedRecord.
 */
package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Rules of the connector: element padding and nulls.
 */
public class ConnectorRulesTest
{
  @Test
  public void paddingAndNulls() throws Exception
  {
    AcpFrame f = new AcpFrame(1, 1, 4);
    f.add('C', "abc");
    f.add('I', "12");
    f.add('C', (String)null);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    f.write(new DataOutputStream(bout));
    // Element data is padded with zeros: abc fills four bytes and 12 four, while the null element
    // carries only its type byte and two zeros.
    byte[] elems = {0,4,0,'C','a','b','c',0, 0,4,2,'I','1','2',0,0, 0,2,3,'C',0,0};
    ByteArrayOutputStream want = new ByteArrayOutputStream();
    // 22 is the length of the element bytes (8 + 8 + 6) and 3 the number of elements.
    want.write(new byte[] {0,0,0,22, 0,3, 1,1, 0,4, 0,0});
    want.write(elems);
    assertArrayEquals(want.toByteArray(), bout.toByteArray());

    AcpFrame r = AcpFrame.read(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
    assertEquals("12", r.getString(1));
    assertNull(r.getBytes(2));
    // A null keeps its type with the IT_NULL flag added.
    assertEquals('C' | AcpFrame.IT_NULL, r.getType(2));

    // a flat record keeps each element's type and null
    AcpIndexedRecord rec = new AcpIndexedRecord(false);
    rec.setUnits(3);
    // The record reads the element bytes alone, without the frame header.
    rec.readContent(new DataInputStream(new ByteArrayInputStream(elems)), 0);
    assertEquals("[abc, 12, null]", rec.toString());
    assertEquals('I', rec.getType(1) & 0xff);
  }
}
