// Stand-in for the host platform: the grid of an entry; selectRows/entryRowDoubleClick/hyperLinkClick are the user's actions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperListeners.clear();
    }

    public void entryRowClick(int row) {
        request();
        selectRows(row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void entryRowDoubleClick(int row) {
        request();
        selectRows(row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowDoubleClick(new RowClickEvent(this, row));
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        request();
        selectRows(row);
        for (HyperLinkClickListener listener : hyperListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
