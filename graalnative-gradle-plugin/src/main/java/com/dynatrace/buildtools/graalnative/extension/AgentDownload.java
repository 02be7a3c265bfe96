/*
 * Settings for downloading the agent; environment URL and API token are required inputs, while the
 * agent version may stay unset.
 */
package com.dynatrace.buildtools.graalnative.extension;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;

public interface AgentDownload {

  @Input
  Property<String> getEnvironmentUrl();

  @Input
  Property<String> getApiToken();

  @Input
  @Optional
  Property<String> getAgentVersion();
}
