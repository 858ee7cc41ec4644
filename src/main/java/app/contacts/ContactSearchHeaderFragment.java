/*
 * Builds the contacts page header from its layout and wires two paths. Typing goes directly to the
 * parent fragment when that fragment implements OnQueryTextListener, and each filter button
 * broadcasts a fixed filter label. The fragment keeps the SearchView so that isSearchActive can
 * report whether a query has been typed.
 */
package app.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.itelsophtphone.contacts.R;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The head of the contacts page: the search field, whose text goes to the contacts page as its
 * OnQueryTextListener, and the filter buttons (all, phone, VoIP, favorites), which broadcast
 * the chosen filter as BOTTOM_ACTION_SELECTOR_FILTER.
 */
public class ContactSearchHeaderFragment extends BaseFragment
{
    private SearchView searchView;

    public static ContactSearchHeaderFragment newInstance()
    {
        return new ContactSearchHeaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_search_header, container, false);
        searchView = view.findViewById(R.id.contact_search);
        // instanceof is false for a null parent, so a fragment shown on its own gets no listener,
        // and typing changes only the field.
        if (getParentFragment() instanceof SearchView.OnQueryTextListener)
        {
            searchView.setOnQueryTextListener((SearchView.OnQueryTextListener) getParentFragment());
        }
        // The broadcast carries these labels, not enum names, so receivers have to compare against
        // the exact strings, such as "VOIP Users".
        filterButton(view, R.id.filter_all, "ALL Contacts");
        filterButton(view, R.id.filter_phone, "Phone");
        filterButton(view, R.id.filter_voip, "VOIP Users");
        filterButton(view, R.id.filter_favorites, "Favorites");
        return view;
    }

    private void filterButton(View root, int id, final String filter)
    {
        // requireContext is called on each click rather than once at creation, so the fragment
        // must be attached when the click happens.
        root.findViewById(id).setOnClickListener(v -> requireContext().sendBroadcast(
                new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER")
                        .putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filter)));
    }

    /** True while a search text is typed. */
    public boolean isSearchActive()
    {
        // Returns false before onCreateView has run, because searchView is still null then.
        return searchView != null && searchView.getQuery().length() > 0;
    }
}
