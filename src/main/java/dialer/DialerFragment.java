package dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.itelsophtphone.contacts.R;

import app.communication.CallLauncher;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The keypad page: the number field and the call button, which starts a VoIP call to the
 * number through CallLauncher once the caller id question is settled.
 */
public class DialerFragment extends BaseFragment
{
    private EditText numberField;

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
        view.findViewById(R.id.fab_start_call).setOnClickListener(v -> call(R.id.fab_voip_type));
        return view;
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
        if (!getApp().communication.checkCallerIdRequired(callType, number, null))
        {
            CallLauncher.getInstance().startCall("Dialer", callType, number, null, getBaseActivity());
        }
    }
}
