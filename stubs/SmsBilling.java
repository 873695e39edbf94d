/**
 * Stand-in for the operator's SMS billing service, which cannot be had here. It sends nothing and
 * answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class SmsBilling {
    private static boolean paid;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /** The answer for a purchase of the type: true only when paid. */
    public static boolean send(int type) {
        System.out.println("短信计费 " + type + (paid ? " 已付" : " 未付"));
        return paid;
    }
}
