/*
 * Picks the platform-specific hwt executable name from the os.name and os.arch system properties
 * and builds its path under WEB-INF/cgi.
 */
package zenvizo.cadapter.acp;

import java.io.File;

public class HWTExec {

  /**
   * The path starts with the separator, e.g. on Windows it is \WEB-INF\cgi\hwt.exe.
   */
  public static String getPath() {
    StringBuffer pisb = new StringBuffer(File.separator);
    pisb.append("WEB-INF").append(File.separator);
    pisb.append("cgi").append(File.separator).append(getName());
    return pisb.toString();
  }
  
  /**
   * Matching OS and architecture pairs get a suffixed name and Windows gets hwt.exe on any
   * architecture; everything else, e.g. Linux on amd64, falls back to plain hwt.
   */
  public static String getName() {
    String os = System.getProperty("os.name");
    String arch = System.getProperty("os.arch");
    if ("SunOS".equals(os)) {
      if ("sparc".equals(arch)) {
        return "hwt.sparc";
      }
      return "hwt";
    }
    if (os.startsWith("Windows")) {
      return "hwt.exe";
    }
    if ("Linux".equals(os)) {
      if ("i386".equals(arch) || "x86".equals(arch)) {
        return "hwt.linux";
      }
      return "hwt";
    }
    if ("HP-UX".equals(os)) {
      if ("PA_RISC2.0".equals(arch)) {
        return "hwt.hpux";
      }
      return "hwt";
    }
    if ("AIX".equals(os)) {
      if ("POWER_RS".equals(arch)) {
        return "hwt.aix";
      }
      return "hwt";
    }
    return "hwt";
  }
}
