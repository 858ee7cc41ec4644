package app.debugsettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pages.PageFragment;
import shared.MobileVoip.EventTrace;

/**
 * The list of events of the event trace, newest first, for the client id of the arguments.
 */
public class EventListFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Events");
        String clientId = getArguments() == null ? null : getArguments().getString("ClientId");
        setText("Client: " + clientId);
        List<String> events = new ArrayList<>(EventTrace.instance.getEvents());
        Collections.reverse(events);
        setList(events);
    }
}
