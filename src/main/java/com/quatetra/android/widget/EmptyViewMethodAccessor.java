/*
 * Interface for views that take an empty view, with a separate internal setter.
 */
package com.quatetra.android.widget;

import android.view.View;

public interface EmptyViewMethodAccessor {
    void setEmptyView(View emptyView);
    void setEmptyViewInternal(View emptyView);
}
