package com.dynatrace.buildtools.graalnative.internal;

/**
 * Holder put into the project's extra properties so a task can replace the value at execution
 * time; readers see the current value through toString().
 */
public final class MutableStringPropertyValue {

  private String value;

  public MutableStringPropertyValue(String value) {
    this.value = value;
  }

  /**
   * Every holder of this same object reads the new value from then on.
   */
  public void set(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    // Returned as is, null included, since readers take toString() as the value.
    return value;
  }
}
