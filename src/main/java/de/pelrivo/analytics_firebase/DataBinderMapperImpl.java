/*
 * Maps this module's data-binding layout and variable ids for the androidx DataBinderMapper
 * lookups. Its tables are empty apart from variable id 0. As a result, getLayoutId yields 0 for
 * any tag and both getDataBinder overloads return null. collectDependencies lists the androidx
 * base-adapters mapper as the single dependency.
 */
package de.pelrivo.analytics_firebase;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Layout ids mapped to a positive value require a tagged root view; with nothing stored, get
   * returns the default 0 for every id.
   */
  private static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) { 
    // Only id 0 is registered, as "_all"; SparseArray.get returns null for any other id.
    return BrIdNames.brIds.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // With the table empty this check always returns null, so the tag check below is never
    // reached.
    if (tagRequiredIds.get(layoutId) <= 0) {
      return null;
    }
    final Object tag = view.getTag();
    if(tag == null) {
      throw new RuntimeException("view must have a tag");
    } 
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read, so the index cannot fail.
    if(views == null || views.length == 0) {
      return null;
    }
    if (tagRequiredIds.get(layoutId) <= 0) {
      return null;
    }
    final Object tag = views[0].getTag();
    if(tag == null) {
      throw new RuntimeException("view must have a tag");
    } 
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same value given for a tag absent from the map.
    if (tag == null) {
      return 0;
    }
    final Integer tmpVal = LayoutIds.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  private abstract static class BrIdNames {
    static final SparseArray<String> brIds = new SparseArray<String>(1);

    static {
      brIds.put(0, "_all");
    }
  }

  private abstract static class LayoutIds {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }
}
