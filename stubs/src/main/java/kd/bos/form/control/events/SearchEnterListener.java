// Stand-in for the host platform: a listener of a search box.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);

    default List<String> getSearchList(SearchEnterEvent e) {
        return null;
    }
}
