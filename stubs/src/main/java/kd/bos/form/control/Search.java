// Stand-in for the host platform: a search box; getSearchList is typing, search is pressing Enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public List<String> getSearchList(String text) {
        request();
        List<String> all = new ArrayList<>();
        for (SearchEnterListener listener : listeners) {
            List<String> list = listener.getSearchList(new SearchEnterEvent(this, text));
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }

    public void search(String text) {
        request();
        for (SearchEnterListener listener : listeners) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
