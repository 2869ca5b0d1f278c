/*
 * Holds the externalized strings of the custom actions: the static initializer has NLS fill each
 * public static String field from the same-named key in the bundle below.
 */
package com.elnerix.updater.customactions;

import org.eclipse.osgi.util.NLS;

/**
 * The externalized strings of the custom actions, read from messages.properties
 */
public class Messages extends NLS {

	/**
	 * Base name of the bundle, resolved as messages.properties in this package.
	 */
	private static final String BUNDLE_NAME = "com.elnerix.updater.customactions.messages"; //$NON-NLS-1$

	public static String param_not_set;
	public static String artifact_not_available;
	public static String unzipping;
	public static String merge_failed;
	public static String backup_file_failed;
	public static String Error_list_children_0;
	public static String ElnerixInstall_CreateLockedFilesFolderFailure;
	public static String ElnerixInstall_InvalidFilePath;
	public static String ElnerixInstall_CreateDestFileFailure;
	public static String ElnerixInstall_CopyLockedFileFailure;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
