/*
 * Data-binding mapper for this module. It has no layouts of its own and lists three dependency
 * mappers. Its own tables are nearly empty: one binding id name and no layout tags. As a result
 * its binder lookups return null and its layout lookup returns 0, which leaves real bindings to
 * the dependencies from collectDependencies.
 */
package de.pelrivo.webapp.library;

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
     * Empty map, so get returns 0 for every layout id and the tag checks below never throw.
     */
    private static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);

    public DataBinderMapperImpl() {
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The list keeps the order in which the mappers are added: base adapters, then media, then
        // chromecast.
        DataBinderMapper[] dependencies = new DataBinderMapper[]{new androidx.databinding.library.baseAdapters.DataBinderMapperImpl(), new com.pelrivo.media.DataBinderMapperImpl(), new de.pelrivo.chromecast.DataBinderMapperImpl()};
        List<DataBinderMapper> list = new ArrayList(3);
        list.add(dependencies[0]);
        list.add(dependencies[1]);
        list.add(dependencies[2]);
        return list;
    }

    @Override
    public String convertBrIdToString(int brId) {
        // Only id 0 maps to "_all". Any other id returns null.
        return (String) BrIdMap.brIdNames.get(brId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // No layout needs a tag, so this condition is false and null is returned, meaning this
        // mapper binds nothing for the layout.
        if(tagRequiredLayouts.get(layoutId) > 0 && view.getTag() == null) {

            throw new RuntimeException("view must have a tag");

        } else {
            return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view's tag is checked. A null or empty array goes straight to returning
        // null.
        if(views != null && views.length != 0 && tagRequiredLayouts.get(layoutId) > 0 && views[0].getTag() == null) {

            throw new RuntimeException("view must have a tag");

        } else {
            return null;
        }
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0. Since the map is empty, every tag gives 0.
        if(tag == null) {
            return 0;
        } else {
            Integer layoutId = (Integer) LayoutIdMap.layoutIds.get(tag);
            return layoutId != null?layoutId.intValue():0;
        }
    }

    /**
     * Nested holder, so the map is created when convertBrIdToString first uses it.
     */
    private abstract static class BrIdMap {
        static final SparseArray brIdNames = new SparseArray(1);

        static {
            brIdNames.put(0, "_all");
        }
    }

    private abstract static class LayoutIdMap {
        static final HashMap layoutIds = new HashMap(0);

        private LayoutIdMap() {}
    }
}
