/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the class of the SunJSSE provider on Java 1.4 to 8,
 * gone from Java 9 on. ApiClient, CupApiClient, FileUpload and FileDownload load it by name and pass it
 * to Security.addProvider before any TLS work. It is named SunJSSE, like the provider the JDK already
 * has installed, so adding it is the same no-op it was on Java 8 and the JDK's own SunJSSE does the TLS.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", 1.0, "Stand-in for the SunJSSE provider class of Java 8");
    }
}
