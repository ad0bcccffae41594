package net.veltano.neo.dagr.websocket;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Maps /patata for Atmosphere, is loaded at deployment, and scans this package for the managed
 * service.
 */
@WebServlet(urlPatterns = {"/patata/*"}, 
        asyncSupported = true,
        loadOnStartup = 0,
        initParams = {
                @WebInitParam(name = "org.atmosphere.cpr.packages", value = "net.veltano.neo.dagr.websocket")
                }         
        )
public class Servlet extends AtmosphereServlet implements javax.servlet.Servlet {
	private static final long serialVersionUID = 5573979034364944293L;
}
