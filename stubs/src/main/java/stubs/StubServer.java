/*
 * The stand-in server program, for development and tests only. On 127.0.0.1 it plays the servers a
 * site of the console talks to and that cannot be had here:
 *   - the site's Consul agent API subset (ConsulStandIn), default port 8500, holding the passing
 *     services MG-1 (the site manager below) and HS-1 (the Horus server below);
 *   - the site manager "mgm" (MgmStandIn), default port 8501;
 *   - the Horus monitoring server (HorusStandIn), default port 8502, watching the hosts and units
 *     of the site manager stand-in and given its metric samples by POST /v1/_samples;
 *   - the switch manager (SwitchManagerStandIn), default port 8503; the site manager also starts one
 *     switch manager stand-in per switch manager service it creates, at that service's port.
 * None of them is the real server: each keeps in memory what it is sent and answers from it.
 *
 * Start: java -jar stubs/target/stubs.jar [consulPort mgmPort horusPort swmPort]
 *   or   java -jar stubs/target/stubs.jar --consul=8500 --mgm=8501 --horus=8502 --swm=8503
 * or with the system properties stubs.consul.port, stubs.mgm.port, stubs.horus.port, stubs.swm.port.
 * In a test: StubServer stubs = StubServer.start(0, 0, 0, 0); ... stubs.consulPort() ...; stubs.stop();
 * (port 0 takes a free port).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts and stops the stand-ins. */
public final class StubServer {

    public static final int DEFAULT_CONSUL_PORT = 8500;
    public static final int DEFAULT_MGM_PORT = 8501;
    public static final int DEFAULT_HORUS_PORT = 8502;
    public static final int DEFAULT_SWM_PORT = 8503;

    private static final String HOST = "127.0.0.1";

    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("stubs-http"));
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("stubs-tasks"));
    private final HttpServer consul;
    private final HttpServer mgm;
    private final HttpServer horus;
    private final HttpServer swm;
    private final SwitchManagerStandIn switchManager = new SwitchManagerStandIn();
    /** The switch manager stand-ins started for services, by port. */
    private final Map<Integer, HttpServer> serviceSwitchManagers = new LinkedHashMap<>();
    private final Map<Integer, SwitchManagerStandIn> serviceSwitchManagerStates = new LinkedHashMap<>();
    private final boolean log;
    private boolean stopped;

    private StubServer(int consulPort, int mgmPort, int horusPort, int swmPort) throws IOException {
        log = Boolean.parseBoolean(System.getProperty("stubs.log", "false"));
        consul = bind(consulPort);
        try {
            mgm = bind(mgmPort);
            horus = bind(horusPort);
            swm = bind(swmPort);
        } catch (IOException e) {
            stopQuietly();
            throw e;
        }
        serve(consul, new ConsulStandIn(consulPort(), mgmPort(), horusPort()).router());
        MgmStandIn mgmStandIn = new MgmStandIn(consulPort(), scheduler, new MgmStandIn.SwitchManagers() {
            @Override
            public SwitchManagerStandIn open(int port) throws IOException {
                return openSwitchManager(port);
            }

            @Override
            public void close(int port) {
                closeSwitchManager(port);
            }

            @Override
            public void suspend(int port) {
                suspendSwitchManager(port);
            }
        });
        serve(mgm, mgmStandIn.router());
        serve(horus, new HorusStandIn(mgmStandIn).router());
        serve(swm, switchManager.router("swm"));
    }

    /** Starts the stand-ins on 127.0.0.1 at the given ports (0 takes a free port). */
    public static StubServer start(int consulPort, int mgmPort, int horusPort, int swmPort) throws IOException {
        return new StubServer(consulPort, mgmPort, horusPort, swmPort);
    }

    /** Starts the stand-ins at the ports of the system properties stubs.*.port, else the defaults 8500 to 8503. */
    public static StubServer start() throws IOException {
        return start((int) prop("stubs.consul.port", DEFAULT_CONSUL_PORT), (int) prop("stubs.mgm.port", DEFAULT_MGM_PORT),
                (int) prop("stubs.horus.port", DEFAULT_HORUS_PORT), (int) prop("stubs.swm.port", DEFAULT_SWM_PORT));
    }

    public int consulPort() {
        return consul.getAddress().getPort();
    }

    public int mgmPort() {
        return mgm.getAddress().getPort();
    }

    public int horusPort() {
        return horus.getAddress().getPort();
    }

    public int swmPort() {
        return swm.getAddress().getPort();
    }

    /** Stops every stand-in, those started for services too. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        stopQuietly();
    }

    private void stopQuietly() {
        for (HttpServer server : new HttpServer[] {consul, mgm, horus, swm}) {
            if (server != null) {
                server.stop(0);
            }
        }
        synchronized (serviceSwitchManagers) {
            for (HttpServer server : serviceSwitchManagers.values()) {
                server.stop(0);
            }
            serviceSwitchManagers.clear();
            serviceSwitchManagerStates.clear();
        }
        scheduler.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * The switch manager stand-in at the port: the main one at its own port, else one started for
     * it (a suspended one answers again, with the state it had).
     */
    private SwitchManagerStandIn openSwitchManager(int port) throws IOException {
        if (port == swmPort()) {
            return switchManager;
        }
        synchronized (serviceSwitchManagers) {
            SwitchManagerStandIn state = serviceSwitchManagerStates.get(port);
            if (state == null) {
                state = new SwitchManagerStandIn();
            }
            if (!serviceSwitchManagers.containsKey(port)) {
                HttpServer server = bind(port);
                serve(server, state.router("swm:" + port));
                serviceSwitchManagers.put(port, server);
                serviceSwitchManagerStates.put(port, state);
            }
            return state;
        }
    }

    /** Stops answering at the port (a connection there is refused) but keeps the switch manager's state. */
    private void suspendSwitchManager(int port) {
        synchronized (serviceSwitchManagers) {
            HttpServer server = serviceSwitchManagers.remove(port);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private void closeSwitchManager(int port) {
        synchronized (serviceSwitchManagers) {
            HttpServer server = serviceSwitchManagers.remove(port);
            serviceSwitchManagerStates.remove(port);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private static HttpServer bind(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 64);
    }

    private void serve(HttpServer server, Http.Router router) {
        server.createContext("/", router.log(log));
        server.setExecutor(executor);
        server.start();
    }

    /** A long system property, or the default when unset or not a number. */
    static long prop(String name, long defaultValue) {
        String value = System.getProperty(name);
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static ThreadFactory daemon(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * java -jar stubs.jar [consulPort mgmPort horusPort swmPort] or --consul= --mgm= --horus= --swm=;
     * runs until stopped. Requests are logged unless -Dstubs.log=false.
     */
    public static void main(String[] args) throws Exception {
        String[] keys = {"consul", "mgm", "horus", "swm"};
        int positional = 0;
        for (String arg : args) {
            if (arg.startsWith("--") && arg.contains("=")) {
                System.setProperty("stubs." + arg.substring(2, arg.indexOf('=')) + ".port", arg.substring(arg.indexOf('=') + 1));
            } else if (arg.matches("\\d+") && positional < keys.length) {
                System.setProperty("stubs." + keys[positional++] + ".port", arg);
            } else {
                System.err.println("usage: java -jar stubs.jar [consulPort mgmPort horusPort swmPort]"
                        + " | [--consul=PORT] [--mgm=PORT] [--horus=PORT] [--swm=PORT]");
                System.exit(2);
            }
        }
        if (System.getProperty("stubs.log") == null) {
            System.setProperty("stubs.log", "true");
        }
        StubServer stubs = start();
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stubs.stop();
            stop.countDown();
        }));
        System.out.println("Stand-ins on " + HOST + ": Consul " + stubs.consulPort() + ", mgm " + stubs.mgmPort()
                + ", Horus server " + stubs.horusPort() + ", switch manager " + stubs.swmPort()
                + " (development and tests only)");
        stop.await();
    }
}
