package com.elnerix.updater.customactions.actions;

import com.elnerix.updater.customactions.Activator;
import com.elnerix.updater.customactions.Messages;
import com.elnerix.updater.customactions.Util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

public class ElnerixRemove extends ProvisioningAction {

	public static final String ID = "remove";
	public static final String ACTION_REMOVE = "remove";

	/**
	 * -----------------------------------------------------------------------------------------------------------------
	 * ----------------------- Method Name: "public IStatus execute(...)" ------ 
	 * -----------------------------------------------------------------------------------------------------------------
	 * 1.) Read action parameters
	 * 2.) Remove target      
	 * @param parameters Action parameters
	 * @return Status Action result status
	 * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
	 */
	@Override
	public IStatus execute(Map<String, Object> parameters) {

		final String pathParam = "path";
		//Obtain information over the path parameter [<target removed>]
		String path = (String)parameters.get(pathParam);
		if (path == null)
			return new Status(IStatus.ERROR, Activator.ID, 0, NLS.bind(Messages.param_not_set, pathParam, ACTION_REMOVE), null);

		//Get configuration folder [Non-windows: "${HOME}/elnerix/eclipse/configuration" or "${PATH_TO_IDE}/elnerix/eclipse/configuration" ] 
		//[Windows: "${XPDIR}/elnerix/eclipse/configuration"]
		Location configLocation = LocationManager.getConfigurationLocation();

		//Get ${PATH_TO_IDE} path location
		Location eclipseLocation = LocationManager.getEclipseHomeLocation();

		//Sanity check
		if (configLocation != null && eclipseLocation != null) {
			try {
				// Both locations go through the same conversion so the prefix test below compares
				// like with like.
				IPath configPath = getLocationIPath(configLocation);
				IPath eclipsePath = getLocationIPath(eclipseLocation);
				//NON_WINDOWS: eclipsHomelocation -> PATH_TO_IDE Path: */xxx/${PATH_TO_IDE}
				//NON_WINDOWS: configuration folder [configLocation] -> ${HOME}/elnerix/eclipse/configuration [Default Scenario]
				//configuration location will be equal to eclipseHome: ${PATH_TO_IDE}/elnerix/eclipse/configuration [Second Scenario]
				//[Windows Scenario]: XPDIR=${ONLY_IN_WINDOWS} ->  ${XPDIR}/elnerix/eclipse/configuration [Default Scenario]
				//Check if configLocation is descendant of eclipseHome location path
				if (!eclipsePath.isPrefixOf(configPath)) 
						{

					//Remove last Segment from configPath if exist [ALL SCENARIOS] (Then remove the last part)
					configPath = configPath.removeLastSegments(1);

					// The trailing separator is kept on the replacement, as the prefix has one from
					// its location URL, so the prefix only matches whole segments.
					configPath = configPath.addTrailingSeparator();

					// IPath.toString always uses "/", which is why the path parameter is
					// normalized to "/" first; otherwise a Windows-style path would never match
					// the prefix.
					String eclipseHome = eclipsePath.toString();
					String configParent = configPath.toString();
					//Normalize separators before replacing the eclipse home prefix
					path = path.replace("\\", "/");
					// Plain text substitution, not path logic: the eclipse home string at the
					// start of the path is swapped for the configuration parent. Example: home
					// "/opt/ide/", config "/home/u/elnerix/eclipse/configuration" turns
					// "/opt/ide/plugins/x" into "/home/u/elnerix/eclipse/plugins/x".
					if (path.startsWith(eclipseHome))
						path = configParent + path.substring(eclipseHome.length());
					Util.logWarning(String.format("%s is the new (USER) target parameter.%n", path));
				}

			} catch (URISyntaxException e) {

				Util.logWarning(e.getMessage());
				e.printStackTrace();

			}

			// Deletion runs even after a URISyntaxException, using the path as given or as partly
			// rewritten.
			File file = new File(path);			
			try {
				delete(file);
			} catch (IOException e) {
				e.printStackTrace();
				// Cancel rather than error, so the engine sees the step as cancelled.
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}
		else
		{
			// Without both locations no rewrite can be computed, so nothing is deleted.
			Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n"));
			return Status.CANCEL_STATUS;
		}

	}

	/**
	 * -----------------------------------------------------------------------------------------------------------------
	 * ----------------------- Method Name: "public static void delete(File dir)" ------ 
	 * -----------------------------------------------------------------------------------------------------------------
	 * Delete file or directory (recursive)
	 * @param dir File to be deleted
	 * @throws IOException
	 */
	public static void delete(File dir) throws IOException {
		// A link to a directory is deleted as a file, so what it points to stays.
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			// An empty or unreadable directory is removed at once; a non-empty one has its
			// children deleted depth-first before it.
			String fileNames[] = dir.list();
			if(fileNames == null || fileNames.length==0){
				dir.delete();
			}else{
				for (String fileName : fileNames) {
					File fileDelete = new File(dir, fileName);
					delete(fileDelete);
				}

				// The directory is removed only when every child went away.
				if(dir.list().length==0){
					dir.delete();			
				}
			}

		} else {
			// A plain file, or a path that does not exist, is handled here; a missing path is
			// silently a no-op.
			dir.delete();
		}
		// File.delete reports failure by return value, so what is left raises an IOException.
		if (dir.exists()) {
			throw new IOException("Cannot delete " + dir);
		}
	}

	/**
	 * -----------------------------------------------------------------------------------------------------------------
	 * ----------------------- Method Name: "public IStatus undo(...)" ------ 
	 * -----------------------------------------------------------------------------------------------------------------
	 * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
	 */
	@Override
	public IStatus undo(Map<String, Object> parameters) {
		// Nothing is restored; a deletion cannot be rolled back.
		return Status.OK_STATUS;
	}

	/**
	 * Helper method to get absolute path from Location without using location.getURL().getPath().
	 * @param loc The Location object
	 * @return The File path or null
	 */
	private static IPath getLocationIPath(Location loc) throws URISyntaxException
	{
		URI locationURI = null;
		IPath path = null;

		try {
			//URI [Uniform Resource Identifier]
			locationURI = loc.getURL().toURI();

		} catch (URISyntaxException e) {
			//Fall back to building the URI from the URL's file part
			String filePath = loc.getURL().getFile();
			File tempFile = new File(filePath);
			locationURI = tempFile.toURI();
		}

		// toURI either returns a value or throws, so this branch is always taken and the else is
		// never reached.
		if (locationURI != null)
		{
			path = URIUtil.toPath(locationURI);
			return path;
		}
		else
		{
			Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n"));

			path = new Path(loc.getURL().getPath());
			if (path != null)
			{
				Util.logWarning(String.format("Use this [%s] path instead.%n",path.toString()));
			}
			return path;
		}

	}
}
