/*
 * Explains that accounts come from the provider and offers a Sign in button that pops this page
 * off the back stack.
 */
package pages;

/**
 * The page for new users: how to get an account, and the way back to signing in.
 */
public class RegisterFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("New user");
        setText("Accounts are created by your provider. Once you have your user name and password, sign in with them.");
        setButton("Sign in", v -> getBaseActivity().getSupportFragmentManager().popBackStack());
    }
}
