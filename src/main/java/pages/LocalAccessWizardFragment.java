/*
 * Asks for the user's own mobile number, prefilled with the saved one. Done rejects an empty
 * entry, then saves the number and marks the wizard completed. It then leaves the page and, when
 * the arguments carry phonenumber, starts local access to that number with the optional name.
 */
package pages;

/**
 * Set-up of calls by local access: the user's own mobile number is asked once; then the number
 * of the arguments is called by local access.
 */
public class LocalAccessWizardFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Local access");
        setText("Enter your own mobile number to call by local access.");
        setInput("Your mobile number", getApp().communication.getOwnNumber());
        setButton("Done", v -> {
            String own = inputView.getText().toString().trim();
            if (own.isEmpty())
            {
                setText("Your mobile number is needed.");
                return;
            }
            getApp().communication.setOwnNumber(own);
            getApp().communication.setWizardCompleted();
            String number = getArguments() == null ? null : getArguments().getString("phonenumber");
            String name = getArguments() == null ? null : getArguments().getString("name");
            // Popped before the call starts, so the wizard is off the back stack by then.
            getBaseActivity().getSupportFragmentManager().popBackStack();
            if (number != null)
            {
                getApp().communication.startLocalAccess(getBaseActivity(), number, name);
            }
        });
    }
}
