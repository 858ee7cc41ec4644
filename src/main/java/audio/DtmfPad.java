package audio;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.itelsophtphone.contacts.R;

/**
 * The in-call keypad: which of its two panes shows, the call's information (0) or the keys (1).
 */
public class DtmfPad
{
    private final Fragment owner;
    private View info;
    private View keys;
    private int selected = 0;

    public DtmfPad(Fragment owner)
    {
        this.owner = owner;
    }

    public void init(View root)
    {
        info = root.findViewById(R.id.callinfo);
        keys = root.findViewById(R.id.dtmf_pane);
        selectIndex(0, false);
    }

    public int getSelectedIndex()
    {
        return selected;
    }

    /** Shows the pane; with toggle, showing the pane that shows switches to the other one. */
    public void selectIndex(int index, boolean toggle)
    {
        selected = toggle ? 1 - index : index;
        if (info != null && keys != null)
        {
            keys.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
