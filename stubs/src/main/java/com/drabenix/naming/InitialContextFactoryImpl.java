// Stand-in for an application server's JNDI provider: a context that holds only the XQL connector's connection factory.
package com.drabenix.naming;

import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.resource.ResourceException;

/**
 * Chosen with the system property java.naming.factory.initial. The context it makes is read-only and knows one
 * name, the bind name the XQL data source factory looks up by default; a lookup of it gives a new connector
 * ConnectionFactory for the server at xql.jndi.host / xql.jndi.port (JNDI environment or system properties,
 * read at each lookup; default 127.0.0.1:3408). Any other name fails with NameNotFoundException.
 */
public final class InitialContextFactoryImpl implements InitialContextFactory {
    public static final String BIND_NAME = "eis/TigerLogic";
    public static final String HOST = "xql.jndi.host";
    public static final String PORT = "xql.jndi.port";

    public Context getInitialContext(final Hashtable<?, ?> environment) {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("lookup")) {
                    return lookup(String.valueOf(args[0]), environment);
                }
                throw new OperationNotSupportedException(name + " is not supported by this context.");
            }
        };
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, handler);
    }

    private static Object lookup(String name, Hashtable<?, ?> environment) throws NamingException {
        if (!name.equals(BIND_NAME)) {
            throw new NameNotFoundException(name + " is not bound.");
        }
        String host = setting(HOST, "127.0.0.1", environment);
        int port = Integer.parseInt(setting(PORT, "3408", environment));
        try {
            return new ManagedConnectionFactoryImpl(host, port, -1).createConnectionFactory();
        } catch (ResourceException e) {
            NamingException ne = new NamingException("Cannot make the connection factory for " + name);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static String setting(String key, String defaultValue, Hashtable<?, ?> environment) {
        Object value = environment.get(key);
        return value != null ? value.toString() : System.getProperty(key, defaultValue);
    }
}
