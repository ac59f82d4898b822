/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in and the stand-in host use. */
package ro.sync.exml.plugin;

public class Plugin {

  private final PluginDescriptor descriptor;

  public Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public PluginDescriptor getDescriptor() {
    return descriptor;
  }
}
