package app.debugsettings;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import pages.PageFragment;

/**
 * An overview of the engine: the user state, the call state, the codecs and the test servers.
 */
public class OverviewFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Overview");
        List<String> lines = new ArrayList<>();
        lines.add("User state: " + UserAccount.getInstance().GetUserState().toUserFriendlyString());
        lines.add("Call state: " + getApp().communication.getCallState());
        Media.TCodec enforced = CallControl.getInstance().GetEnforcedCodec();
        lines.add("Enforced codec: " + (enforced == null ? "none" : enforced.getDescription()));
        for (Media.TCodec codec : Media.getInstance().GetSupportedCodecs())
        {
            lines.add("Codec: " + codec.getDescription());
        }
        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        lines.add("Connection server: " + (server.use_custom_settings ? server.address + ":" + server.port : "default"));
        lines.add("Service processor: " + Connections.getInstance().GetTestServiceProcessor().address);
        lines.add("VoIP gateway: " + Connections.getInstance().GetTestVoipGateway().address);
        setList(lines);
    }
}
