package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a search box.
 */
public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private List<String> fieldNames = new ArrayList<>();

    /** The fields the box searches in (the metadata's "Search:field,field"). */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setSearchKey(String text) {
        Host.print(getView(), "setSearchKey " + getKey() + " = " + text);
    }

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    /** The user types a text: the suggestions of the listeners. */
    public List<String> fireSuggest(String text) {
        List<String> suggestions = new ArrayList<>();
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            suggestions.addAll(listener.getSearchList(new SearchEnterEvent(this, text, new ArrayList<>(fieldNames))));
        }
        Host.print(getView(), "suggestions " + getKey() + " " + suggestions);
        return suggestions;
    }

    /** The user types a text and presses enter. */
    public void fireSearch(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text, new ArrayList<>(fieldNames)));
        }
    }
}
