/*
 * A process-wide holder for the host app's ICompatProxy. It is null until the host sets it, so it
 * must be set before the SDK asks for the user, the game or a token.
 */
package com.garbelix.operations.base;

/**
 * Holds the proxy that the host app hands in: who the user is, which game, and its sign-in.
 */
public class CompatProxyManager {

    private static final CompatProxyManager INSTANCE = new CompatProxyManager();

    private ICompatProxy proxy;

    public static CompatProxyManager sharedInstance() {
        return INSTANCE;
    }

    public ICompatProxy getProxy() {
        return proxy;
    }

    public void setProxy(ICompatProxy proxy) {
        this.proxy = proxy;
    }
}
