package com.elnerix.updater.customactions;

import com.elnerix.updater.customactions.actions.ElnerixInstall;
import com.elnerix.updater.customactions.actions.ElnerixRemove;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.ui.Policy;
import org.osgi.framework.BundleContext;

/**
 * An example that does the part of the host, the p2 engine inside an Eclipse IDE, which doesn't run
 * here: it starts the framework, runs one action of the plug-in for one IU of a profile, then commits,
 * or with --undo undoes the action and rolls back, as the engine does when a plan fails.
 * 
 * Usage: install|remove [--undo] home=DIR config=DIR key=value...
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		Map<String, String> arguments = new HashMap<String, String>();
		boolean undo = false;
		// Starts at 1 because args[0] names the action.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--undo")) {
				undo = true;
			} else {
				// An argument without '=' gives -1 here, and substring then throws
				// StringIndexOutOfBoundsException.
				int eqIdx = args[i].indexOf('=');
				arguments.put(args[i].substring(0, eqIdx), args[i].substring(eqIdx + 1));
			}
		}
		String home = arguments.remove("home");
		String config = arguments.remove("config");
		if (home == null || config == null) {
			System.err.println("usage: install|remove [--undo] home=DIR config=DIR key=value...");
			// Exits before the framework is started, so there is nothing to shut down.
			System.exit(2);
		}

		BundleContext context = start(new File(home), new File(config));
		try {
			Activator activator = new Activator();
			activator.start(context);
			ElnerixTouchpoint touchpoint = new ElnerixTouchpoint();
			Map<String, Object> parameters = parameters();
			parameters.putAll(arguments);
			Profile profile = (Profile) parameters.get("profile");
			// Any action name other than the remove ID runs the install.
			ProvisioningAction action = args[0].equals(ElnerixRemove.ID) ? new ElnerixRemove() : new ElnerixInstall();

			System.out.println("execute: " + action.execute(parameters));
			if (undo) {
				System.out.println("undo: " + action.undo(parameters));
				System.out.println("rollback: " + touchpoint.rollback(profile));
			} else {
				System.out.println("commit: " + touchpoint.commit(profile));
			}
			// Shows what the action recorded on the IU after the commit or rollback.
			for (Map.Entry<String, String> property : profile.getInstallableUnitProperties((IInstallableUnit) parameters.get("iu")).entrySet()) {
				System.out.println(property.getKey() + " = " + property.getValue());
			}
			// Stopped while the framework still runs, before the shutdown in finally.
			activator.stop(context);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Starts the framework as the Eclipse launcher does, with the Eclipse home and the configuration
	 * area, starts the runtime and registers the p2 UI Policy service as the IDE does.
	 */
	public static BundleContext start(File home, File config) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		// Equinox 3.9 only resolves its system bundle on Java 17 with an old execution environment
		properties.put("org.osgi.framework.executionenvironment", "J2SE-1.5,JavaSE-1.6");
		properties.put("eclipse.home.location", folderURL(home));
		// Home also serves as the install area.
		properties.put("osgi.install.area", folderURL(home));
		properties.put("osgi.configuration.area", folderURL(config));
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		// The runtime bundle's part, which the plug-in's superclass saves its preferences through
		InternalPlatform.getDefault().start(context);
		// Registered so that the activator can get it, as it would inside the IDE.
		context.registerService(Policy.class.getName(), new Policy(), null);
		return context;
	}

	/**
	 * @return the parameters that the engine gives every action: a profile and the IU it works on
	 */
	public static Map<String, Object> parameters() {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId("example.iu");
		description.setVersion(Version.create("1.0.0"));
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Backup stores name their temp folders after this profile ID, "example".
		parameters.put("profile", new Profile(null, "example", null, null));
		parameters.put("iu", MetadataFactory.createInstallableUnit(description));
		return parameters;
	}

	/**
	 * Area URLs must end in "/" to name a folder; without the slash, resolving "a" against
	 * file:/x/eclipse gives file:/x/a, not file:/x/eclipse/a.
	 */
	private static String folderURL(File folder) {
		String url = folder.getAbsoluteFile().toURI().toString();
		return url.endsWith("/") ? url : url + "/";
	}
}
