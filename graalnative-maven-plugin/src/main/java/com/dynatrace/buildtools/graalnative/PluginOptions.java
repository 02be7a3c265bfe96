/*
 * Holds mutable plugin settings with their defaults: URL protocols enabled, adding the graalnative
 * jar to the module path not disabled, and no native-image major version given.
 */
package com.dynatrace.buildtools.graalnative;

import java.util.Optional;

public final class PluginOptions {
  private boolean enableUrlProtocols = true;
  private boolean disableAddingGraalNativeJarToModulePath = false;
  /**
   * Empty means the version is unknown; only setNativeImageMajorVersion fills it, and no setter
   * clears it again.
   */
  private Optional<Integer> nativeImageMajorVersion = Optional.empty();

  public boolean getEnableUrlProtocols() {
    return enableUrlProtocols;
  }

  public void setEnableUrlProtocols(boolean enableUrlProtocols) {
    this.enableUrlProtocols = enableUrlProtocols;
  }

  public boolean getDisableAddingGraalNativeJarToModulePath() {
    return disableAddingGraalNativeJarToModulePath;
  }

  public void setDisableAddingGraalNativeJarToModulePath(
      boolean disableAddingGraalNativeJarToModulePath) {
    this.disableAddingGraalNativeJarToModulePath = disableAddingGraalNativeJarToModulePath;
  }

  public Optional<Integer> getNativeImageMajorVersion() {
    return nativeImageMajorVersion;
  }

  /**
   * Wraps the int in Optional.of, so once this is called the getter always reports a present
   * value.
   */
  public void setNativeImageMajorVersion(int nativeImageMajorVersion) {
    this.nativeImageMajorVersion = Optional.of(nativeImageMajorVersion);
  }
}
