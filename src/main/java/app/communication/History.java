/*
 * Groups the history entry types. SmsEntry is the only one: it records a VoIP SMS whose number,
 * time, text and direction are fixed at creation, while its status may change as sending goes on.
 */
package app.communication;

import java.util.Date;

import data.PhoneNumber;

/**
 * The entries of the message history.
 */
public class History
{
    /** An SMS sent over VoIP, with the status of its sending. */
    public static class SmsEntry
    {
        /**
         * The values pair the request and response stages with success or failure. The code sets
         * no order between them, so any change from one to another is accepted.
         */
        public enum Status
        {
            sendRequestSuccess,
            sendRequestFailed,
            sendResponseSuccess,
            sendResponseFailed
        }

        public enum Direction
        {
            incoming,
            outgoing
        }

        public final PhoneNumber number;
        public final Date date;
        public final String body;
        /**
         * Not final, so the same entry object can be updated in place and then passed to
         * HistoryControl.updateSms.
         */
        public Status status;
        public final Direction direction;

        public SmsEntry(PhoneNumber number, Date date, String body, Status status, Direction direction)
        {
            this.number = number;
            this.date = date;
            this.body = body;
            this.status = status;
            this.direction = direction;
        }
    }
}
