package billing;

/**
 * Stand-in for the app store's billing service, which can't be had here. Every purchase
 * answers unpaid, unless a test itself has set it to answer paid.
 */
public class Billing {

    /** The answer of a purchase. */
    public interface Result {
        void onResult(boolean paid);
    }

    private static final Billing instance = new Billing();

    private boolean answerPaid = false;
    private String lastProduct = null;

    public static Billing getInstance() {
        return instance;
    }

    public void purchase(String product, Result result) {
        lastProduct = product;
        result.onResult(answerPaid);
    }

    /** For tests only: what the next purchases answer. */
    public void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }
}
