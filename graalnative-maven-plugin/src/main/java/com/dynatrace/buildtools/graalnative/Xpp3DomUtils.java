/*
 * Gives get-or-create access to a named child of an Xpp3Dom configuration tree.
 */
package com.dynatrace.buildtools.graalnative;

import org.codehaus.plexus.util.xml.Xpp3Dom;

public final class Xpp3DomUtils {

  public static Xpp3Dom getOrAddChild(Xpp3Dom parent, String childName) {
    // Reuses the first existing child of that name, so repeated calls don't add duplicate
    // elements.
    Xpp3Dom child = parent.getChild(childName);
    if (child != null) {
      return child;
    }

    Xpp3Dom newChild = new Xpp3Dom(childName);
    parent.addChild(newChild);
    return newChild;
  }

  private Xpp3DomUtils() {}
}
