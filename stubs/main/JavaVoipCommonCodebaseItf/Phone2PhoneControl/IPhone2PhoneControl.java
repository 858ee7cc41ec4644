package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the callbacks of a callback
 * (phone-to-phone) call, in which the server calls side A and then connects it to side B.
 */
public interface IPhone2PhoneControl {

    enum EndCause {
        Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5),
        BalanceTooLow(7), InvalidNumber(8), NotFound(9), ServiceNotAllowdForThisLabel(10);

        private final int id;

        EndCause(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum EndLocation {
        ASide(0), BSide(1), Server(2);

        private final int id;

        EndLocation(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** The state of one side. */
    enum SideState {
        Idle(0), Ringing(1), Connected(2), Ended(3);

        private final int id;

        SideState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    class ChargeInfo {
        public long SetupCharge;
        public long Tariff;
        public int Interval;
    }

    class SideInfo {
        public String Nr;
        public SideState State = SideState.Idle;
        public int ConnectedSecs;
        public ChargeInfo Charge;
    }

    class CallInformation {
        public SideInfo ASideInfo = new SideInfo();
        public SideInfo BSideInfo = new SideInfo();
    }

    void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation oCallInformation);

    void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);
}
