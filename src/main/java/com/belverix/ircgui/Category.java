/*
 * Tree node for one level of a category path; it holds a title-cased name and the rank given at
 * construction, and finds its direct Category children by name, ignoring case.
 */
package com.belverix.ircgui;

import com.belverix.util.StringUtils;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/** Tree node for one level of a binding category path. */
public class Category extends DefaultMutableTreeNode {
  
  String rank;
  String name;

  public Category(String rank, String name) {
    super( StringUtils.toTitleCase(name));
    this.rank = rank;
    // Stores the title-cased form, so the case-insensitive lookup still matches raw tokens like
    // "net".
    this.name = getUserObject().toString();
  }
  
  public Category findSubCategory(String name) {
    int count = getChildCount();
    for(int i = 0; i < count; i++) {
      TreeNode child = getChildAt(i);
      if (child instanceof Category) {
        Category cat = (Category)child;
        // Children that are not Category nodes, such as binding nodes, are skipped; null is
        // returned when no child matches.
        if (name.equalsIgnoreCase(cat.name))
          return cat;
      }
    }
    return null;
  }

}
