/*
 * Records each resource opened while a feature owns the running context in that feature's list of
 * open resources. A resource opened in the kernel's context is left out of every list.
 */
package com.fenreren.kf;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.lang.Resource;
import ej.lang.ResourceManager;

import java.util.ArrayList;

/**
 * The kernel's resource manager: a resource opened by a feature is added to the open resources of
 * that feature, which the kernel reclaims when the feature stops.
 */
public class KFResourceManager extends ResourceManager {

	@Override
	protected void opened(Resource resource) {
		Feature f = Kernel.getContextOwnerFeature();
		// The kernel closes its own resources.
		if (f != null) {
			ArrayList<Resource> resources = f.openResources;
			// Locks the list because several threads of one feature may open resources at the same
			// time.
			synchronized (resources) {
				resources.add(resource);
			}
		}
	}
}
