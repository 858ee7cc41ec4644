/*
 * Shows the diagnostics output and refreshes it on each new line through the diagnostics listener,
 * which is cleared when the view is destroyed.
 */
package pages;

/**
 * Shows the output of the connection diagnostics while they run.
 */
public class DiagnoseFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Diagnose");
        setText(getApp().diagnostics.getOutput().toString());
        getApp().diagnostics.setOnOutput(() -> {
            // Skips updates once the fragment is no longer added.
            if (isAdded())
            {
                setText(getApp().diagnostics.getOutput().toString());
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        getApp().diagnostics.setOnOutput(null);
        super.onDestroyView();
    }
}
