/*
 * Runs a sale and then a query of the same order against the gateway named by the first argument,
 * signed with the security id given as the second argument. It prints each call's return value and
 * response fields.
 */
import com.pelmevan.epos.api.ApiClient;

/**
 * A sale, then a query of that order, through ApiClient (either part's: both have these calls).
 * Usage: java -cp <ApiClient's classes>:stubs/target/classes examples/PaymentExample.java host:port securityId
 */
public class PaymentExample {

    public static void main(String[] args) throws Exception {
        // The time-based oid makes each run a new order; the stub answers O2 to a second sale on
        // an order that is already authorised.
        String oid = "EX" + System.currentTimeMillis();
        ApiClient client = new ApiClient();
        client.setDoname(args[0]);
        client.setSecurityId(args[1]);
        client.setMid("000812345678901");
        client.setTid("T0000001");
        client.setOid(oid);
        client.setTransCode("00");
        client.setTransMode("0");
        client.setTransAmt("100");
        client.setPan("4000000000000002");
        client.setExpireDate("2812");
        client.setCustomerIp("127.0.0.1");
        print("sale", client.post(), client);

        // clear keeps Doname and the security id, as the tests show. Mid and Oid must be set
        // again, because query gives -901 or -903 without them.
        client.clear();
        client.setMid("000812345678901");
        client.setOid(oid);
        print("query", client.query(), client);
    }

    private static void print(String what, int result, ApiClient client) {
        System.out.println(what + ": return " + result + ", responseCode " + client.getResponseCode() + ", responseMsg "
                + client.getResponseMsg() + ", approveCode " + client.getApproveCode());
    }
}
