// Stand-in for the OS vendor UI library's animation target state (miuix.animation.controller.AnimState):
// a named set of view property values, applied to a view at once.
package miuix.animation.controller;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import miuix.animation.property.ViewProperty;

public class AnimState {
    private final Object tag;
    private final Map<ViewProperty, Double> values = new LinkedHashMap<>();

    public AnimState(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public AnimState add(ViewProperty property, double value) {
        values.put(property, value);
        return this;
    }

    public void applyTo(View view) {
        for (Map.Entry<ViewProperty, Double> e : values.entrySet()) {
            e.getKey().setValue(view, e.getValue().floatValue());
        }
    }
}
