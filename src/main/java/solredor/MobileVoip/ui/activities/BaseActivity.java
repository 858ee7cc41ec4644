package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every activity of the app. It keeps track of the activity in the foreground
 * ({@link #current}) and of the last one created ({@link #fallback}), which the classes that
 * show dialogs, pages and notifications from outside an activity work on.
 */
public class BaseActivity extends AppCompatActivity {

    /** The activity in the foreground, or null while none of ours is. */
    public static BaseActivity current = null;

    /** The activity created last and not yet destroyed; used while none is in the foreground. */
    public static BaseActivity fallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fallback = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        fallback = this;
    }

    @Override
    protected void onPause() {
        if (current == this) {
            current = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (fallback == this) {
            fallback = null;
        }
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
