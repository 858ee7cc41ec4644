/*
 * Announces lost connectivity by sending the current-user-state broadcast with the id of the user
 * state NoInternet, so anything subscribed to that action can react.
 */
package network;

import android.content.Context;
import android.content.Intent;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

/**
 * Tells the pages that there is no connection, as the user state NoInternet.
 */
public class Connection
{
    private final Context context;

    public Connection(Context context)
    {
        this.context = context;
    }

    public void notifyNotConnected()
    {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", IUserAccount.UserState.NoInternet.getId());
        // Sent with sendBroadcast, so every receiver registered for this action gets it.
        context.sendBroadcast(intent);
    }
}
