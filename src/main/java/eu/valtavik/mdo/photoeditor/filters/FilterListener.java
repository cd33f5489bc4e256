package eu.valtavik.mdo.photoeditor.filters;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/* Listener notified when a filter is selected. */
public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
