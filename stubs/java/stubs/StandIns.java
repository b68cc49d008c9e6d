/*
 * Starts every stand-in of this folder in one process: the accounts service on 127.0.0.1 at the
 * given port (8090 by default), and the https file manager and SMS gateway on 127.0.0.1:443 with
 * its key store at the given path (target/stand-ins.p12 by default).
 */
package stubs;

import java.io.File;

public class StandIns {

    private static boolean started = false;

    public static synchronized void start(int accountsPort, File keyStore) throws Exception {
        if (!started) {
            AccountsStandIn.start(accountsPort);
            HttpsStandIn.start(keyStore);
            started = true;
        }
    }

    public static void main(String... args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, new File(args.length > 1 ? args[1] : "target/stand-ins.p12"));
        System.out.println("Stand-ins listening");
    }
}
