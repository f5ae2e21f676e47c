package androidx.databinding;

/**
 * The data binding compiler writes this interface for each app, with one getter per class that
 * holds instance binding adapters. This app's layouts use none, so it is empty.
 */
public interface DataBindingComponent {
}
