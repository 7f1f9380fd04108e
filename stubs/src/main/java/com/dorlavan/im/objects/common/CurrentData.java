// Replacement for the maker's management library: class token of the current-statistics managed objects (no members).
package com.dorlavan.im.objects.common;

/** Names the class of managed object in filters and name bindings. */
public final class CurrentData {
	private CurrentData() {
	}
}
