/*
 * Builds the keypad page from fragment_dialer and keeps the chosen call type in a field. The type
 * button opens the list R.array.call_types, and the chosen position picks an id from CALL_TYPES.
 * The call button passes that id, the trimmed number and the tag "Dialer" to
 * CallLauncher.requestCall. normalizeNumber is a static helper for turning a typed number into
 * digits.
 */
package dialer;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.itelsophtphone.contacts.R;

import app.communication.CallLauncher;
import data.PhoneNumber;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The keypad page: the number field, the call-type button (VoIP call, callback call or call by
 * local access) and the call button, which starts a call of the chosen type to the number
 * through CallLauncher once the caller id question is settled.
 */
public class DialerFragment extends BaseFragment
{
    /**
     * The order must match the items of R.array.call_types, so the second item selects the
     * callback type.
     */
    private static final int[] CALL_TYPES = {R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type};

    private EditText numberField;
    /**
     * VoIP until another type is picked. The field isn't saved in the instance state, so a new
     * fragment instance starts with VoIP again.
     */
    private int callType = R.id.fab_voip_type;

    public static int getLayoutIds()
    {
        return R.layout.fragment_dialer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mTitle = "Dialer";
        View view = inflater.inflate(R.layout.fragment_dialer, container, false);
        numberField = view.findViewById(R.id.dialpad_edittext);
        view.findViewById(R.id.fab_start_call).setOnClickListener(v -> call(callType));
        view.findViewById(R.id.fab_select_call_type).setOnClickListener(v -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Dialer_CallType)
                .setItems(R.array.call_types, (dialog, which) -> callType = CALL_TYPES[which])
                .show());
        return view;
    }

    /** The number as the engine dials it: its digits, with a leading + kept. */
    public static String normalizeNumber(String number)
    {
        // Delegates to PhoneNumber.normalized: "+12 (34) 56" gives "+123456".
        return new PhoneNumber(number).normalized();
    }

    /** Calls the typed number with the call type; an empty number asks for one. */
    public void call(int callType)
    {
        String number = numberField.getText().toString().trim();
        if (number.isEmpty())
        {
            numberField.setError(getString(R.string.Dialer_EnterNumber));
            return;
        }
        // The number is passed as typed, only trimmed and not normalized.
        CallLauncher.getInstance().requestCall("Dialer", callType, number, null, getBaseActivity());
    }
}
