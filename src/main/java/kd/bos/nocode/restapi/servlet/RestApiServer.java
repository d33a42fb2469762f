/*
 * Starts the REST API in an embedded Jetty server. start seeds the host data, maps one
 * RestApiServlet to every path, starts the server and returns it. main reads the port from the
 * server.port setting, falling back to 8080, and blocks on join until the server stops.
 */
package kd.bos.nocode.restapi.servlet;

import kd.bos.host.HostData;
import kd.bos.host.HostSettings;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the REST server: seeds the store, then embedded Jetty on the port of the setting
 * server.port, one servlet.
 */
public class RestApiServer {

    public static Server start(int port) throws Exception {
        // Seeding runs before server.start, so no request can arrive before the data exists.
        HostData.seed();
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new RestApiServlet());
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A server.port that is not a number makes parseInt throw before anything starts.
        start(Integer.parseInt(HostSettings.get("server.port", "8080"))).join();
    }
}
