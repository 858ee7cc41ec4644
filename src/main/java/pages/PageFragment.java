/*
 * Inflates one shared layout, keeps its five views in protected fields and then calls the
 * subclass's build to fill them. Each setter writes a view and makes it visible, so a page shows
 * just what it sets. Because build runs inside onCreateView, before the view is returned, the
 * fields are ready there but getView() is still null.
 */
package pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import java.util.List;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The base of the app's simple pages, on layout/fragment_page: a title, a text, an input, a
 * list and a button, each shown only when the page fills it.
 */
public abstract class PageFragment extends BaseFragment
{
    protected TextView titleView;
    protected TextView textView;
    protected EditText inputView;
    protected ListView listView;
    protected Button buttonView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        titleView = view.findViewById(R.id.page_title);
        textView = view.findViewById(R.id.page_text);
        inputView = view.findViewById(R.id.page_input);
        listView = view.findViewById(R.id.page_list);
        buttonView = view.findViewById(R.id.page_button);
        // Runs on every view creation, so a page whose view is recreated is filled again.
        build();
        return view;
    }

    /** Fills the page's views. */
    protected abstract void build();

    protected void setTitle(String title)
    {
        // mTitle is the inherited title field, kept in step with the title view.
        mTitle = title;
        titleView.setText(title);
    }

    protected void setText(String text)
    {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    protected void setInput(String hint, String text)
    {
        inputView.setHint(hint);
        inputView.setText(text);
        inputView.setVisibility(View.VISIBLE);
    }

    protected void setList(List<String> items)
    {
        // simple_list_item_1 shows each item's text on one row; a new adapter replaces the old one
        // on each call.
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
        listView.setVisibility(View.VISIBLE);
    }

    protected void setButton(String text, View.OnClickListener listener)
    {
        buttonView.setText(text);
        buttonView.setOnClickListener(listener);
        buttonView.setVisibility(View.VISIBLE);
    }
}
