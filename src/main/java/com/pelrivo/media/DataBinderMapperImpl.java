/*
 * Data binding mapper for this module with empty lookup tables. It names the base-adapters mapper
 * as its only dependency, maps no layout tags to ids, and knows only BR id 0, named "_all". Both
 * getDataBinder overloads check the layout's tag-required flag and then return null for every
 * layout id.
 */
package com.pelrivo.media;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray tagRequiredFlags;

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity one, since exactly one dependency mapper is added.
    ArrayList<DataBinderMapper> deps = new ArrayList<DataBinderMapper>(1);
    deps.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return deps;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, so any id other than 0 yields null.
    return (String) BrIdNames.brIdNames.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get gives 0 for a missing key, so a tag is demanded only for a layout whose
    // flag is positive.
    if (tagRequiredFlags.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
      return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = (Integer) LayoutIds.layoutIds.get(tag);
    // Unknown tags give 0, the same result as a null tag.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding  getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns before views[0] is read, which would otherwise throw.
    if(views == null || views.length == 0) {
      return null;
    }
    if(tagRequiredFlags.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  static {
    tagRequiredFlags = new SparseIntArray(0);
  }
  private abstract static class LayoutIds {
    final static HashMap layoutIds;
    static {
      layoutIds = new HashMap(0);
    }
  }
  private abstract static class BrIdNames {
    final static SparseArray brIdNames;
    static {
      brIdNames = new SparseArray(1);
      brIdNames.put(0, "_all");
    }
  }

}
