/*
 * Declares a single method that receives a list of managed object details and a results vector.
 */
package com.dorlavan.solgeneos.solgeneosagent.service.appliance;

import com.dorlavan.im.objects.ManagedObjectDetails;

import java.util.List;
import java.util.Vector;

public interface ResponseFormatter {
	public void format(List<ManagedObjectDetails> details, Vector<Object> results);
}
