/*
 * Shows password help when the boolean argument password is true, and user-name help otherwise,
 * which includes the case of no arguments.
 */
package pages;

/**
 * Help for a user who forgot the password or the user name (argument "password").
 */
public class ForgotFragment extends PageFragment
{
    public static final String ARG_PASSWORD = "password";

    @Override
    protected void build()
    {
        boolean password = getArguments() != null && getArguments().getBoolean(ARG_PASSWORD);
        setTitle(password ? "Forgot password" : "Forgot user name");
        setText(password
                ? "Your provider sends a new password to the e-mail address of your account. Ask your provider for it, then sign in with the new password."
                : "Your user name is in the welcome message of your account. Ask your provider when you can't find it.");
        // Pops this page off the back stack, returning to the page it was opened from.
        setButton("Sign in", v -> getBaseActivity().getSupportFragmentManager().popBackStack());
    }
}
