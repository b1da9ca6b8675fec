/*
 * Weakly holds a proxy and links it into the singly linked bucket chains of a feature's proxy
 * table.
 */
package com.fenreren.kf;

import ej.kf.Proxy;

import java.lang.ref.WeakReference;

public class ProxyRef extends  WeakReference<Proxy<?>> {

	public ProxyRef next;

	public ProxyRef(Proxy<?> p) {
		super(p);
	}

}
