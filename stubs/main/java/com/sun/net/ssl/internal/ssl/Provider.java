/*
 * Stand-in for the JDK 8 class of this name, gone from JDK 17. On JDK 8 it was the SunJSSE provider,
 * already installed, so adding it changed nothing: this provider has the same name and adds nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public Provider() {
		super("SunJSSE", 1.0, "stand-in for the SunJSSE provider");
	}
}
