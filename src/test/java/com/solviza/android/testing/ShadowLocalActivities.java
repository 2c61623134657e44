/*
 * Starts each embedded activity under Robolectric through an ActivityController and makes the
 * manager's host activity its parent. startActivity keeps one controller per id, in the order the
 * ids first start, and records the last id it was given. getCurrentId, getCurrentActivity and
 * getActivity answer from that map and that id only.
 */
package com.solviza.android.testing;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Starts embedded (tab) activities through Robolectric, with the host as their parent. */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivities {
    @RealObject LocalActivityManager realObject;
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    private String currentId;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Activity parent = ReflectionHelpers.getField(realObject, "mParent");
        ActivityController<? extends Activity> c = children.get(id);
        // A child already started under this id gets the intent through newIntent only with
        // FLAG_ACTIVITY_SINGLE_TOP. Without the flag the existing child is reused as it is and the
        // intent is dropped.
        if (c != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            c.newIntent(intent);
        } else if (c == null) {
            Class<? extends Activity> cls;
            // The intent's component must be set and name a loadable Activity class, or this
            // throws.
            try { cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class); }
            catch (ClassNotFoundException e) { throw new RuntimeException(e); }
            c = Robolectric.buildActivity(cls, intent);
            org.robolectric.Shadows.shadowOf(c.get()).setParent(parent);
            c.create().start().postCreate(null).resume();
            children.put(id, c);
        }
        currentId = id;
        return c.get().getWindow();
    }
    @Implementation protected String getCurrentId() { return currentId; }
    /**
     * currentId is set only after its controller is stored, so this lookup finds it.
     */
    @Implementation protected Activity getCurrentActivity() { return currentId == null ? null : children.get(currentId).get(); }
    @Implementation protected Activity getActivity(String id) { ActivityController<? extends Activity> c = children.get(id); return c == null ? null : c.get(); }
}
