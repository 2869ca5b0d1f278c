package com.elnerix.updater.customactions;

import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String ID = "com.elnerix.updater.customActions"; //$NON-NLS-1$

	// The bundle context
	private static BundleContext ctx = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Kept in a static field so code without a plug-in instance can reach the context through
		// getContext.
		ctx = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Looks up the p2 UI Policy service registered under its class name, so it can be released
		// while the bundle stops.
		ServiceReference<?> ref= context.getServiceReference(Policy.class.getName());
		if (ref != null) {
			context.ungetService(ref);
		}
		ctx = null;
		super.stop(context);
	}

	/**
	 * Returns the bundle context
	 * 
	 * @return BundleContext
	 */
	public static BundleContext getContext() {
		// Null until start has run.
		return ctx;
	}

}
