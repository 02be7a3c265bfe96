/*
 * Collects every task a given task depends on, directly or transitively, walking depth-first.
 */
package com.dynatrace.buildtools.graalnative.internal;

import java.util.LinkedHashSet;
import java.util.Set;

import org.gradle.api.Task;

public final class TaskUtils {

  public static Set<Task> getAllDependingTasks(Task task) {
    Set<Task> allTasks = new LinkedHashSet<>();
    collectAllDependingTasks(task, allTasks);
    return allTasks;
  }

  private TaskUtils() {

  }

  private static void collectAllDependingTasks(Task task, Set<Task> allTasks) {
    // Each dependency is added before its own dependencies; one reached by several paths appears
    // once, at its first position in the LinkedHashSet.
    for (Task t : task.getTaskDependencies().getDependencies(null)) {
      allTasks.add(t);
      collectAllDependingTasks(t, allTasks);
    }
  }
}
