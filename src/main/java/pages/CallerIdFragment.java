/*
 * Shows the controller's caller ids as a list with the current selection; tapping a row makes that
 * id the selected one and updates the text.
 */
package pages;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's caller ids; the one tapped becomes the selected caller id of calls and
 * messages.
 */
public class CallerIdFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Caller ID");
        final List<String> ids = new ArrayList<>();
        // Each plain object from the controller is cast to String; ids keeps the order that the
        // click position indexes.
        for (Object id : getApp().controller.getCallerIds())
        {
            ids.add((String) id);
        }
        setText(ids.isEmpty() ? "Your account has no caller ids." : "Selected: " + getApp().controller.getSelectedCallerId());
        setList(ids);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            getApp().controller.setSelectedCallerId(ids.get(position));
            setText("Selected: " + ids.get(position));
        });
    }
}
