/*
 * Gradle-instantiated base for the extension that builds the nested download settings: the block
 * configures a fresh AgentDownload created through the injected ObjectFactory, which is then
 * stored in the agentDownload property.
 */
package com.dynatrace.buildtools.graalnative.extension;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;

@SuppressWarnings("unused")
public abstract class AbstractDynatraceNativeImageExtension implements DynatraceNativeImageExtension {

  @Override
  public void agentDownload(Action<? super AgentDownload> spec) {
    var agentDownload = getObjects().newInstance(AgentDownload.class);
    spec.execute(agentDownload);
    getAgentDownload().set(agentDownload);
  }

  @Inject
  protected abstract ObjectFactory getObjects();
}
