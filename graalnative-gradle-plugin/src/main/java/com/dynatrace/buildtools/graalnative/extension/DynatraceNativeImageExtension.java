/*
 * DSL of the dynatrace extension: where the agent comes from (a zip path, a directory path or
 * download settings), agent options, and extra native-image build arguments. Every property is
 * optional, and the plugin resolves path strings against the project directory.
 */
package com.dynatrace.buildtools.graalnative.extension;

import org.gradle.api.Action;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.Optional;

@SuppressWarnings("unused")
public interface DynatraceNativeImageExtension {

  @Input
  @Optional
  Property<String> getAgentZip();

  @Input
  @Optional
  Property<String> getAgentDir();

  @Nested
  @Optional
  Property<AgentDownload> getAgentDownload();

  /**
   * Block form for configuring the download settings in place.
   */
  void agentDownload(Action<? super AgentDownload> spec);

  @Input
  @Optional
  Property<String> getAgentOptions();

  @Input
  @Optional
  ListProperty<String> getAdditionalBuildArgs();
}
