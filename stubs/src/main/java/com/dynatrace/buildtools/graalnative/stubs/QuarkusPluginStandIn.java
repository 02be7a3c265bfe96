package com.dynatrace.buildtools.graalnative.stubs;

import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Stand-in for the Quarkus Gradle plugin (id io.quarkus), which no registry here serves. It holds
 * only what the Dynatrace plugin touches: the java plugin, 'quarkusAppPartsBuild' (printing the
 * quarkus.* properties it reads, instead of building), 'quarkusBuild' depending on it, and 'build'
 * depending on 'quarkusBuild'.
 */
public class QuarkusPluginStandIn implements Plugin<Project> {

    private static final List<String> PRINTED_PROPERTIES = List.of(
            "quarkus.package.type",
            "quarkus.native.enabled",
            "quarkus.package.jar.enabled",
            "quarkus.native.additional-build-args");

    @Override
    public void apply(Project project) {
        project.getPluginManager().apply("java");
        var appPartsBuild = project.getTasks().register("quarkusAppPartsBuild",
                task -> task.doLast(t -> PRINTED_PROPERTIES.forEach(name ->
                        System.out.printf("quarkusAppPartsBuild (stand-in) reads %s = %s%n", name, project.findProperty(name)))));
        var quarkusBuild = project.getTasks().register("quarkusBuild", task -> task.dependsOn(appPartsBuild));
        project.getTasks().named("build").configure(task -> task.dependsOn(quarkusBuild));
    }
}
