/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in and the stand-in host use. */
package ro.sync.exml.plugin;

import java.io.File;

public class PluginDescriptor {

  private final File baseDir;

  private final String id;

  private final String name;

  private final String vendor;

  private final String version;

  public PluginDescriptor(File baseDir, String id, String name, String vendor, String version) {
    this.baseDir = baseDir;
    this.id = id;
    this.name = name;
    this.vendor = vendor;
    this.version = version;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getVendor() {
    return vendor;
  }

  public String getVersion() {
    return version;
  }
}
