// Stand-in for the host platform: the grid of a list; hyperLinkClick is the user's click on a linked cell.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public MainEntityType getEntityType() {
        return ((ListView) view).getListEntityType();
    }

    public void refresh() {
        ((ListView) view).refresh();
    }

    public void hyperLinkClick(String fieldName, Object pk) {
        request();
        ((ListView) view).hyperLinkClick(this, fieldName, pk);
    }
}
