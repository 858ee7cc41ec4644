/*
 * What pages subscribe receivers through, one action per call.
 */
package shared.MobileVoip;

/**
 * Something that receivers subscribe to, one action at a time.
 */
public interface BroadcastSubscription {

    void subscribe(String action, BroadcastHub.Receiver receiver);
}
