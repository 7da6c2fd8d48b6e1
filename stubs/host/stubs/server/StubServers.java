package stubs.server;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Starts the stand-ins for what the app talks to over the network, in this process: the
 * service's web servers and the store's version lookup (ServiceServer, ServiceState), the agent
 * on the customer's PC (PcAgent) and the remote-consultation agent (ConsultAgent).
 * They listen on the address that the run's hosts file (-Djdk.net.hosts.file, target/stubs/hosts)
 * gives the service's host names, ports 443 (https) and 80 (http), the agents on free ports that
 * the server hands out; the https key is the run's trust store (-Djavax.net.ssl.trustStore,
 * target/stubs/stubs.p12). The static methods below are also what tests use to act as the
 * service's staff or to look at what the stand-ins received.
 * Under Robolectric each sandbox loads its own copy of these classes, so every call goes to the
 * copy in the system class loader: one set of servers and one state per process.
 */
public final class StubServers {
    private static ServiceState state;
    private static PcAgent pc;
    private static ConsultAgent consult;

    private StubServers() {
    }

    /** Starts everything once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (away("start") != HERE || state != null) {
            return;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName("api.example");
        } catch (UnknownHostException e) {
            address = InetAddress.getLoopbackAddress();
        }
        ServiceState s = new ServiceState();
        PcAgent p = new PcAgent(new File(System.getProperty("stubs.pc.dir", "target/stubs/pc")));
        ConsultAgent c = new ConsultAgent();
        s.setAgents(address.getHostAddress(), p.start(address), address.getHostAddress(), c.start(address));
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stubs/stubs.p12");
        new ServiceServer(s).start(address, store, System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        state = s;
        pc = p;
        consult = c;
    }

    /**
     * Makes the customer with this phone number a paid subscriber ("PCN"); false if there is none.
     * Only tests call this: the servers themselves never make a customer paid.
     */
    public static boolean makePaid(String phone) throws Exception {
        Object r = away("makePaid", phone);
        return r != HERE ? (Boolean) r : state.makePaid(phone);
    }

    /** The customer's push settings and push token as the service keeps them, e.g. "{N00=D, all=C} 3f2a..." ("" if none). */
    public static String pushSettings(String phone) throws Exception {
        Object r = away("pushSettings", phone);
        return r != HERE ? (String) r : state.pushSettings(phone);
    }

    /** The certification code last texted to this phone number ("" if none). */
    public static String smsCode(String phone) throws Exception {
        Object r = away("smsCode", phone);
        return r != HERE ? (String) r : state.smsCode(phone);
    }

    /**
     * A consultant opens a session and returns its 4-digit code, for the customer to enter; with
     * a phone number, getCustomerRegInfo also hands the code to that customer (verify_no).
     */
    public static String openConsultation(String phone) throws Exception {
        Object r = away("openConsultation", phone);
        return r != HERE ? (String) r : state.openConsultation(phone);
    }

    /** The consultant ends every consultation: the agent closes its connections. */
    public static void endConsultation() throws Exception {
        if (away("endConsultation") == HERE) {
            consult.endAll();
        }
    }

    /**
     * Publishes an item to a feed ("news", "notice", "cast" or "push") as key/value pairs, e.g.
     * "title", "...", "contents", "..."; w_date is today.
     */
    public static void publish(String kind, String... keyValues) throws Exception {
        if (away("publish", kind, keyValues) == HERE) {
            state.publish(kind, keyValues);
        }
    }

    /** Staff answer the open inquiry or reservation with this text; false if there is none. */
    public static boolean answer(String question, String text) throws Exception {
        Object r = away("answer", question, text);
        return r != HERE ? (Boolean) r : state.answerRequest(question, text);
    }

    /** The store lists a new version of a package. */
    public static void release(String pkg, String version) throws Exception {
        if (away("release", pkg, version) == HERE) {
            state.release(pkg, version);
        }
    }

    /** Command bytes the PC agent received, in order, e.g. "1,9". */
    public static String pcCommands() throws Exception {
        Object r = away("pcCommands");
        return r != HERE ? (String) r : pc.commands();
    }

    /** The folder where the PC agent keeps backed-up files, under the phone's paths. */
    public static String pcFolder() throws Exception {
        Object r = away("pcFolder");
        return r != HERE ? (String) r : pc.folder();
    }

    /** Commands the consultation agent received, in order. */
    public static String consultationCommands() throws Exception {
        Object r = away("consultationCommands");
        return r != HERE ? (String) r : consult.commands();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on " + InetAddress.getByName("api.example").getHostAddress()
                + ": https 443, http 80; PC agent and consultation agent as handed out; PC folder "
                + pcFolder() + "; consultation code " + openConsultation(null));
        Thread.currentThread().join();
    }

    private static final Object HERE = new Object();

    /**
     * Runs the call on the copy of this class in the system class loader and returns its result,
     * when this copy is another (a Robolectric sandbox's); returns HERE when this is that copy.
     */
    private static Object away(String name, Object... args) throws Exception {
        ClassLoader home = ClassLoader.getSystemClassLoader();
        if (StubServers.class.getClassLoader() == home) {
            return HERE;
        }
        Class<?> there;
        try {
            there = Class.forName(StubServers.class.getName(), true, home);
        } catch (ClassNotFoundException e) {
            return HERE;
        }
        for (Method m : there.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
