// Stand-in for the platform class kd.bos.form.plugin.AbstractFormPlugin, written from this project's calls.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private final Set<String> clickKeys = new HashSet<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    public void initialize() {
    }

    public void click(EventObject evt) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    /** Called by the form engine when control {@code key} is clicked; only registered controls reach click. */
    public void fireClick(String key) {
        if (clickKeys.contains(key)) {
            click(new EventObject(key));
        }
    }
}
