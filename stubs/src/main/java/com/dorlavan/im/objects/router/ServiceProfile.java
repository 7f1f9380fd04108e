// Replacement for the maker's management library: class token of ServiceProfile managed objects, part of a router's object tree (no members).
package com.dorlavan.im.objects.router;

/** Names the class of managed object in filters and name bindings. */
public final class ServiceProfile {
	private ServiceProfile() {
	}
}
