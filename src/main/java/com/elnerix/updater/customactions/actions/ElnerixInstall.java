package com.elnerix.updater.customactions.actions;

import com.elnerix.updater.customactions.ElnerixTouchpoint;
import com.elnerix.updater.customactions.Messages;
import com.elnerix.updater.customactions.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * An action that specifies the operations of unzip and copy that comes along
 * (as argument) with the binaries of an update.
 */

public class ElnerixInstall extends ProvisioningAction {

	/**
	 * Used to join every path built here, so the locked-file keys and map entries use the platform
	 * separator.
	 */
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String ACTION_UNZIP = "unzip"; //$NON-NLS-1$
	public static final String ACTION_COPY = "copy"; //$NON-NLS-1$
	public static final String ACTION_CLEANUPCOPY = "cleanupcopy"; //$NON-NLS-1$
	/**
	 * Static and shared by all instances; execute overwrites it, and cleanupcopy reads it to
	 * choose between this value and the "source" parameter.
	 */
	private static String tmpdir = "";
	private static String lockedfilesdir = "";
	/**
	 * Filled lazily by xcopy through getLockedFiles; execute clears it, so it holds the locked
	 * files of one run only.
	 */
	private static Map<String, String> lockedFiles = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
	 */
	public IStatus execute(Map<String, Object> parameters) {

		// --------------- 
		// Clearing of the "not copied" list to be used at the "copy" process
		List<File> notCopied = new ArrayList<File>();
		// -------------

		// Retrieve destination - the PLATFORM tmp directory (in an Eclipse platform independent way)
		tmpdir = System.getProperty("java.io.tmpdir");

		// Check if path ends with a path separator - Windows and non-Windows
		if(!tmpdir.endsWith("/") && !tmpdir.endsWith("\\")) {
			// Ensures the "fu_" and "fu_locked" suffixes below become children of the temp
			// directory, not siblings with a joined name.
			tmpdir += FILE_SEPARATOR;
		}

		IStatus retCode = Status.CANCEL_STATUS;
		List<File> fileList = new ArrayList<File>();

		// --------------------- Set the backup ----------------------------------
		/*
		 * BACKUP parameter used by the copy and merge operations - to store
		 * the original files for a potential rollback procedure
		 */
		Map<String, Object> localParameters = new WeakHashMap<String, Object>();
		// Works on a copy so that adding "backup" does not change the caller's map.
		localParameters.putAll(parameters);
		// With no store, backups are skipped.
		IBackupStore backupStore = ElnerixTouchpoint.getBackupStore((IProfile) parameters.get("profile")); // $NON-NLS-1$
		if (backupStore != null) {
			localParameters.put("backup", backupStore);
		}
		//---------------------------------------------------------------------------
		
		// Set the name of the folder created for the locked files
		lockedfilesdir = tmpdir + "fu_locked";
		// The entries of an earlier run point into its temporary folder, which is gone
		lockedFiles = null;
		// Set the name of the target folder that will host the to-be-copied files
		tmpdir = tmpdir + "fu_" + System.currentTimeMillis();

		// Execute "unzip" command
		retCode = unzip(localParameters, false, tmpdir, fileList); // Do NOT restore the original files after
		// Compares by identity, so only the shared OK_STATUS instance lets the copy go ahead.
		if(retCode != Status.OK_STATUS) {
			return retCode;
		}

		// Execute "copy" command
		retCode = copy(localParameters, true, tmpdir, notCopied); // DO restore original files (if existing) after

		//  ------------------------- Execute Merge -----------------------------
		if (retCode == Status.OK_STATUS && localParameters.get("mergeBase") != null && localParameters.get("mergeExtra") != null) {
			retCode = mergeFiles(localParameters);
		}
		// ------------------------------------------------------------------------

		// Delete the temporary folder!
		deleteFolder(new File(tmpdir));

		// A merge runs only after a successful copy, and its status is returned then.
		return retCode;
	}

	/**
	 * Does the merging of two files into one. If both files are XML files
	 * they are merged as XML documents; otherwise the content of the second
	 * file is appended at the end of the first one.
	 *  
	 * @param parameters
	 * @return IStatus
	 */
	public static IStatus mergeFiles(Map<String, Object> parameters) {
		// Both paths must be Strings; the casts fail on any other type.
		String mergeBase = (String) parameters.get("mergeBase");
		String mergeExtra = (String) parameters.get("mergeExtra");
		File baseMerge = new File(mergeBase);
		File extraMerge = new File(mergeExtra);
		IBackupStore store = (IBackupStore) parameters.get("backup");
		if (store != null) {
			try {
				// A failed backup is only logged, and the merge still goes ahead.
				store.backupCopy(baseMerge);
			} catch (IOException e) {
				Util.logError(e.getMessage());
			}
		}

		// If either file is missing, nothing is merged and OK is still returned.
		if (baseMerge.exists() && extraMerge.exists()) {
			/* Merge xml */
			if (Util.getExtension(baseMerge).equals("xml") && Util.getExtension(extraMerge).equals("xml")) {
				// The XML branch is picked only when both extensions are exactly "xml", which is
				// case-sensitive.
				Util.mergeXMLFiles(baseMerge, extraMerge);
			} 
			/* Aggregate file contents, keep source */
			else {
				try {
					// Appends the extra file's bytes to the end of the base file, which opens in
					// append mode; the extra file is kept.
					Util.appendStream(new FileInputStream(extraMerge), true, new FileOutputStream(baseMerge, true), true);
				} catch (Exception e) {
					return new Status(IStatus.ERROR,
							"org.eclipse.equinox.p2.touchpoint.natives", 0, NLS.bind(Messages.merge_failed, baseMerge.getPath()), e);
				}
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Does extraction of files from a zip file; the extracted files are
	 * stored (temporarily and in a plain format) in the system temporary
	 * folder (created there for the time of the action execution). This
	 * folder shall be deleted by the method's callee if it is no longer needed.
	 * 
	 * @param parameters
	 * @param restoreable
	 * @param targetDir
	 * @param fileList
	 * @return IStatus
	 */
	public static IStatus unzip(Map<String, Object> parameters, boolean restoreable, String targetDir, List<File> fileList) {

		// "source" names the zip file or is "@artifact", which is replaced by the artifact
		// location below.
		String source = (String) parameters.get("source"); //$NON-NLS-1$
		if (source == null)
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "source", "unzip")); //$NON-NLS-1$ //$NON-NLS-2$
		// The unresolved value goes into the profile key so it matches the parameter as given.
		String originalSource = source;

		// A non-null targetDir takes precedence over the "target" parameter.
		String target = (targetDir==null) ? (String) parameters.get("target") : targetDir; // $NON-NLS-1$
		if (target == null)
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "target", "unzip")); //$NON-NLS-1$ //$NON-NLS-2$

		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
		// Cast to the internal Profile class for setInstallableUnitProperty; this throws if the
		// profile is missing or of another type.
		Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$

		if (source.equals("@artifact")) { //$NON-NLS-1$
			String artifactLocation = (String) parameters.get("artifact.location"); //$NON-NLS-1$
			if (artifactLocation == null) {
				IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact"); //$NON-NLS-1$
				return Util.createErrorMessage(NLS.bind(Messages.artifact_not_available, artifactKey));
			}
			source = artifactLocation;
		}

		// Backups are taken only when restoreable is true; otherwise existing files may be
		// overwritten without a backup.
		IBackupStore store = (restoreable) ? (IBackupStore) parameters.get("backup") : null; //$NON-NLS-1$
		// On an IO failure this gives an empty array, so the loop adds nothing and OK is still
		// returned.
		File[] unzippedFiles = unzip(source, target, store);

		StringBuffer unzippedFileNameBuffer = new StringBuffer();
		for (int i = 0; i < unzippedFiles.length; i++) {
			// Each path ends with "|", for example "/t/a|/t/b|", which matches the tokenizer used
			// in cleanupcopy.
			unzippedFileNameBuffer.append(unzippedFiles[i].getAbsolutePath()).append("|"); //$NON-NLS-1$
			fileList.add(unzippedFiles[i]);
		}

		// Key format: "unzipped|<source>|<target>".
		profile.setInstallableUnitProperty(iu, "unzipped|" + originalSource + "|" + target, unzippedFileNameBuffer.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return Status.OK_STATUS;
	}

	/**
	 * @param source
	 * @param destination
	 * @param store
	 * @return
	 */
	private static File[] unzip(String source, String destination, IBackupStore store) {

		// The file to unzip
		File zipFile = new File(source);
		// A missing zip is only logged; the unzip call below then reports the failure.
		if (zipFile == null || !zipFile.exists())
			Util.logError(ElnerixInstall.class.getName() + " the files to be unzipped is not here");

		try {
			String taskName = NLS.bind(Messages.unzipping, source);
			return Util.unzipFile(zipFile, new File(destination), store, taskName, new NullProgressMonitor());
		} catch (IOException e) {
			Util.logError(ElnerixInstall.class.getName() + " error unzipping zipfile: " + zipFile.getAbsolutePath() + "destination: " + destination);
			return new File[0];
		}

	}

	/**
	 * Does the copying of files.
	 * 
	 * @param parameters
	 * @param restoreable
	 * @param sourceDir
	 * @param notCopiedFiles
	 * @return IStatus
	 */
	public static IStatus copy(Map<String, Object> parameters, boolean restoreable, String sourceDir, List<File> notCopiedFiles) {

		// A "target" parameter is required even when it is replaced below.
		String target = (String) parameters.get("target"); //$NON-NLS-1$
		// Do a restore procedure if going BACK
		IBackupStore backupStore = (restoreable) ? (IBackupStore) parameters.get("backup") : null; //$NON-NLS-1$
		if (target == null)
			return new Status(IStatus.ERROR, "org.eclipse.equinox.p2.touchpoint.natives", 0, NLS.bind(Messages.param_not_set,
					"target", "copy"), null); //$NON-NLS-1$ //$NON-NLS-2$

		// A non-null sourceDir takes precedence over the "source" parameter.
		String source = (sourceDir==null) ? (String) parameters.get("source") : sourceDir; //$NON-NLS-1$
		if (source == null)
			return new Status(IStatus.ERROR, "org.eclipse.equinox.p2.touchpoint.natives", 0, NLS.bind(Messages.param_not_set,
					"source", "copy"), null); //$NON-NLS-1$ //$NON-NLS-2$

		String overwrite = (String) parameters.get("overwrite"); //$NON-NLS-1$
		Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$
		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$

		String originalSource = source;
		String originalTarget = target;
		if (source.equals("@artifact")) { //$NON-NLS-1$
			String artifactLocation = (String) parameters.get("artifact.location"); //$NON-NLS-1$
			if (artifactLocation == null) {
				IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact"); //$NON-NLS-1$
				return Util.createErrorMessage(NLS.bind(Messages.artifact_not_available, artifactKey));
			}
			source = artifactLocation;
		}

		// Copying happens only when both locations are known; otherwise the method cancels.
		Location location = LocationManager.getConfigurationLocation();
		Location eclipse = LocationManager.getEclipseHomeLocation();

		// Ensure that is should be installed in eclipse/configuration
		if (location != null && eclipse != null) {
			try {
				// Use IPath
				IPath path = getLocationIPath(location); // the configuration
				// If the configuration area is not under the Eclipse home, the target becomes the
				// configuration's parent directory.
				IPath eclipsePath = getLocationIPath(eclipse); // the isntallation of eclipse					

				// When installing a product, ensure it is NOT written under the installation of eclipse
				if (!(eclipsePath.isPrefixOf(path))) {
					// Strip the leaf segment: 'configuration'
					IPath newTarget = path.removeLastSegments(1);

					// IPath must end with '/'
					newTarget = newTarget.addTrailingSeparator();

					Util.logWarning(String.format("%s is the new (USER) target parameter.%n", newTarget.toString()));
					// Overrides the "target" parameter; the profile key below keeps the parameter.
					target = newTarget.toString();
				}
			} catch (URISyntaxException e) {
				// On a URI failure the target is left as given and the copy still runs.
				Util.logWarning(e.getMessage());
				e.printStackTrace();
			}

			File sourceFile = new File(source);
			File targetFile = new File(target);
			File[] copiedFiles = null;

			try {
				// Any value other than "true" (ignoring case), including null, means no overwrite.
				copiedFiles = mergeCopy(sourceFile, targetFile, Boolean.valueOf(overwrite).booleanValue(), backupStore);
				//-----------------------------------------------------------------------
				// Copy locked files to the destination directory and create a map file to be installed in the same place
				boolean result = ElnerixInstall.copyLockedFiles(tmpdir, lockedfilesdir, lockedFiles);
				// The map file is written only when locked files exist and all of them were
				// copied.
				if(result){
					ElnerixInstall.createLockedFilesMapFile(lockedfilesdir, lockedFiles);
				}
				//-----------------------------------------------------------------------
			} catch (IOException e) {
				// Files already copied stay in place and are not recorded in the profile.
				return Util.createErrorMessage(e.getMessage());
			}

			StringBuffer copiedFileNameBuffer = new StringBuffer();
			for (int i = 0; i < copiedFiles.length; i++) {
				copiedFileNameBuffer.append(copiedFiles[i].getAbsolutePath()).append("|"); //$NON-NLS-1$
			}

			// Key format: "copied|<source>|<target>"; cleanupcopy rebuilds this key to find the
			// list.
			profile.setInstallableUnitProperty(iu, "copied|" + originalSource + "|" + originalTarget, copiedFileNameBuffer.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return Status.OK_STATUS;
		}

		// FAIL to prepare the proper target - The target needs to be in configuration area,
		// but we were unable to re-compute/re-create it.
		Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n"));
		// Neither location was available, so nothing was copied.
		return Status.CANCEL_STATUS;

	}
	
	/**
	 * Helper function that creates the locked files destination folder
	 * @param destFolder The destination folder absolute path
	 * @return true - if the directory already exists (means it was not deleted afterwards)
	 * or if it was just created; false - otherwise
	 * (errors catched and logged, should be treated by the caller, not in this function)
	 */
	private static boolean createDestinationFolder(String destFolder){
		/** Check if the destination folder exists; if not create it; some case it may 
		 * not have be deleted)
		 */
		File destFolderFile = new File(destFolder);
		// mkdir creates only the last path segment, so the parent must already exist.
		if(!destFolderFile.exists() && !destFolderFile.mkdir()){
			Util.logError(Messages.ElnerixInstall_CreateLockedFilesFolderFailure);
			return false;
		}
		/** The target folder exists.
		 */
		return true;
	}
	
	/**
	 * Helper function to create the locked files map file in the destination folder
	 * @param destFolder The absolute path of the destination folder
	 * @param lockedFiles The information about locked files to be written in the map file
	 */
	private static void createLockedFilesMapFile(String destFolder, Map<String, String> lockedFiles){
		// If the locked files is empty, there's nothing to do here
		if(lockedFiles == null || lockedFiles.size() == 0){	return; }

		/** Check if the destination folder exists; if not create it; some case it may 
		 * not have be deleted)
		 */
		if(!createDestinationFolder(destFolder)){	return; }

		// Construct the file name
		String lfName = "fu_locked_map.lck";				
		// For example, "/tmp/fu_locked" becomes "/tmp/fu_locked/fu_locked_map.lck".
		String destAbsPath = destFolder + FILE_SEPARATOR + lfName; 

		FileOutputStream fos = null;
		try {			   				   
			// Create dest. file
			File lf = new File(destAbsPath);
			// Removes the old map so that store writes a fresh file.
			if(lf.exists()) { lf.delete(); }
			lf.createNewFile();
			fos = new FileOutputStream(lf);
			/** The properties format is used because of
			 * the "store" method available - doesn't have to be reinvented
			 * **/
			Properties lockedFilesToBeInstalled = new Properties();
			lockedFilesToBeInstalled.putAll(lockedFiles);
			// Properties format: one "relPath=fileName" line per locked file, after a comment
			// header.
			lockedFilesToBeInstalled.store(fos, "Locked Files Map Info:");
		} catch (IOException ioe) {
			Util.logError(ioe.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Util.logError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Copies all the locked files, 
	 * according to the information contained in the map (key = relative file path (i.e. lib/one.jar)),
	 * from a source folder (the temporary folder of the extracted files) to a destination folder
	 * 
	 * @param srcFolder	The source folder (the temporary folder of the extracted files)
	 * @param destFolder A new folder, last segment of name: fu_locked that will be stored in system temp too.
	 * This folder is created only if there is at least one locked file.
	 * @param lockedFiles The map containing information about relative file paths (explained above), and the same
	 * paths (e.g. lib/one.jar). In the destination folder, they will be used to construct the file names
	 * @return true - if copy files was successful
	 * @return false - otherwise
	 */
	private static boolean copyLockedFiles(String srcFolder, String destFolder, Map<String, String> lockedFiles) {

		// If the locked files is empty, there's nothing to do here
		if(lockedFiles == null || lockedFiles.size() == 0){	return false; }

		/** Check if the destination folder exists; if not create it; some case it may 
		 * not have be deleted)
		 */
		if(!createDestinationFolder(destFolder)){	return false; }

		/** Now iterate through the locked files container.
		 */
		for (Map.Entry<String, String> entry : lockedFiles.entrySet()) {
			// Example key "lib/one.jar", relative to srcFolder.
			String relPath = entry.getKey();
			// The path under the locked files folder, the same relative path as the key.
			String fileName = entry.getValue();

			/** Construct source absolute path. **/
			String srcAbsPath = srcFolder + FILE_SEPARATOR + relPath;

			// Construct the source file
			File srcFile = new File(srcAbsPath);
			// Stops at the first missing file; files already copied stay where they are.
			if (!srcFile.exists()) {
				Util.logError(Messages.ElnerixInstall_InvalidFilePath);
				return false;
			}

			// Construct the absolute path of the destination file
			String destAbsPath = destFolder + FILE_SEPARATOR + fileName;

			// if the file already exists (if so it will be removed and reconstructed)
			File destFile = new File(destAbsPath);
			// An older copy from an earlier run is removed before copying.
			if(destFile.exists()){ destFile.delete(); }
			destFile.getParentFile().mkdirs();
			try {
				destFile.createNewFile();
			} catch (IOException e) {
				Util.logError(Messages.ElnerixInstall_CreateDestFileFailure);
				return false;
			}

			// If there are no errors up to this point, copy the file
			try {
				Util.copyFile(srcFile, destFile);
			} catch (IOException e) {
				Util.logError(Messages.ElnerixInstall_CopyLockedFileFailure);
				return false;
			}
		}
		/** At this point the copy should have been executed for all the locked 
		 * files in the locked files container.
		 */
		return true;
	}

	/**
	 * @param source
	 * @param target
	 * @param overwrite
	 * @param backupStore
	 * @return
	 * @throws IOException
	 */
	private static File[] mergeCopy(File source, File target, boolean overwrite, IBackupStore backupStore) throws IOException {
		// Collects directories and files in pre-order: each directory comes before its contents.
		List<File> copiedFiles = new ArrayList<File>();
		xcopy(copiedFiles, source, target, overwrite, backupStore);
		return copiedFiles.toArray(new File[copiedFiles.size()]);
	}

	/**
	 * @param copiedFiles
	 * @param source
	 * @param target
	 * @param overwrite
	 * @param backupStore
	 * @throws IOException
	 */
	private static void xcopy(List<File> copiedFiles, File source, File target, boolean overwrite, IBackupStore backupStore) throws IOException {
		// Recursion stops when a source is missing, and the whole copy fails.
		if (!source.exists()) {
			throw new IOException(new StringBuilder("Source: ") //$NON-NLS-1$
					.append(source).append("does not exists").toString()); //$NON-NLS-1$
		}
		if (source.isDirectory()) {
			if (target.exists() && target.isFile()) {
				if (!overwrite) {
					throw new IOException(new StringBuilder("Target: ") //$NON-NLS-1$
							.append(target).append(" already exists").toString()); //$NON-NLS-1$
				}

				// An existing file in the place of a directory is backed up or deleted before
				// mkdirs.
				if (backupStore != null) {
					// if the target is a file it will be backed up and the
					// parent created recursively
					backupStore.backup(target);
				} else {
					target.delete();
				}
			}

			if (!target.exists()) {
				target.mkdirs();
			}

			// Directories are recorded too, so cleanupcopy can remove them once they are empty.
			copiedFiles.add(target);

			File[] children = source.listFiles();
			// listFiles returns null on an IO error.
			if (children == null) {
				throw new IOException(new StringBuilder(
						"Error while retrieving children of directory: ") //$NON-NLS-1$
						.append(source).toString());
			}

			for (int i = 0; i < children.length; i++) {
				xcopy(copiedFiles, children[i], new File(target, children[i].getName()), overwrite, backupStore);
			}
		} else {
			if (target.exists() && !overwrite) {
				throw new IOException(new StringBuilder("Target: ") //$NON-NLS-1$
						.append(target).append(" already exists").toString()); //$NON-NLS-1$
			}
			// getParentFile is non-null here because targets are built under the target directory.
			if (!target.getParentFile().exists()) {
				if (!target.getParentFile().mkdirs()) {
					throw new IOException(new StringBuilder("Target: Path ") //$NON-NLS-1$
							.append(target.getParent()).append(" could not be created").toString()); //$NON-NLS-1$
				}
			}
			FileInputStream fis = null;
			FileOutputStream fos = null;

			// A file that cannot be copied is treated as locked and remembered for later
			try {				
				fis = new FileInputStream(source);
				fos = new FileOutputStream(target);
				Util.copyStream(fis, true, fos, true);
				// Only files that were copied get recorded, so locked files are left out of the
				// profile list.
				copiedFiles.add(target);
			} catch (IOException e) {
				/** Gather additional information that will be helpful later **/
				/** Get the source file name from the source File object;
				 * and use it to build up the key, which is stored as value too)
				 * Example: tmpdir = /opt/abc, srcAbsolutePath = /opt/abc/lib/lib.jar
				 * key = lib/lib.jar; value = lib/lib.jar
				 */
				String srcFileName = source.getName();
				// Keys are relative to the static tmpdir, so this relies on the source being under
				// that folder.
				String srcAbsolutePath = source.getAbsolutePath();
				// Obtain the relative path to the temporary folder of the extracted files
				String srcRelPath = getRelativePath(tmpdir, srcAbsolutePath);
				// For example, tmpdir "/tmp/fu_1", source "/tmp/fu_1/lib/a.jar" gives relPath
				// "lib" and key "lib/a.jar".
				String srcRelFile = srcRelPath + FILE_SEPARATOR + srcFileName;
				getLockedFiles().put(srcRelFile, srcRelFile);

				// Do not stop but log something
				Util.logWarning(String.format("%s was detected as locked.%n", srcAbsolutePath));
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Util.logError(e.getMessage());
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Util.logError(e.getMessage());
					}
				}
			}			
		}
	}

	/**
	 * An helper function that returns the path of the folder holding a file,
	 * relative to the temporary folder
	 * @param tmpDir The temporary folder
	 * @param srcAbsolutePath the absolute path of the source file
	 * @return relative path of the file's folder to the tmp folder
	 * (e.g. tmpDir = /tmp/fu_1234; srcAbsolutePath = /tmp/fu_1234/lib/one.jar),
	 * the relpath = lib
	 */
	private static String getRelativePath(String tmpDir, String srcAbsolutePath){
		// When tmpDir is not found, indexOf gives -1 plus the length, so the check below never
		// catches it.
		int tmpDirIdx = srcAbsolutePath.indexOf(tmpDir) + tmpDir.length();
		// The last separator marks the end of the directory part.
		int separatorIdx = srcAbsolutePath.lastIndexOf(FILE_SEPARATOR);
		if(tmpDirIdx != -1 && separatorIdx != -1){
			// The +1 skips the separator after tmpDir, e.g. "/tmp/fu_1/lib/a.jar" gives "lib";
			// tmpdir has no trailing separator. A file right in tmpDir gives "".
			return srcAbsolutePath.substring(Math.min(tmpDirIdx + 1, separatorIdx), separatorIdx);
		}
		return srcAbsolutePath;
	}

	/**
	 * Creates (if null) and gets the map containing the locked files information
	 * @return the map where the keys = relative path and values, their paths in the locked files folder.
	 */
	private static Map<String, String> getLockedFiles(){
		// Created once and shared through the static field.
		if(lockedFiles == null){
			lockedFiles = new HashMap<String, String>();
		}
		return lockedFiles;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
	 */
	public IStatus undo(Map<String, Object> parameters) {
		// Its status is ignored; undo always reports OK.
		cleanupcopy(parameters, true, null);
		return Status.OK_STATUS;
	}

	/**
	 * @param parameters
	 * @param restoreable
	 * @param targetDir
	 * @return IStatus
	 */
	public static IStatus cleanupcopy(Map<String, Object> parameters, boolean restoreable, String targetDir) {
		// Compares references: only the empty literal set at class load passes; once execute has
		// run, the generated folder is used.
		String source = (tmpdir=="") ? (String) parameters.get("source") : tmpdir; //$NON-NLS-1$ //$NON-NLS-1$
		if (source == null)
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "source", "cleanupcopy")); //$NON-NLS-1$ //$NON-NLS-2$

		String target = (targetDir==null) ? (String) parameters.get("target") : targetDir; //$NON-NLS-1$ //$NON-NLS-1$
		if (target == null)
			return Util.createErrorMessage(NLS.bind(Messages.param_not_set, "target", "cleanupcopy")); //$NON-NLS-1$ //$NON-NLS-2$

		IBackupStore backupStore = (IBackupStore) parameters.get("backup"); //$NON-NLS-1$
		if (backupStore == null)
			backupStore = ElnerixTouchpoint.getBackupStore((IProfile) parameters.get("profile")); //$NON-NLS-1$
		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
		IProfile profile = (IProfile) parameters.get("profile"); //$NON-NLS-1$

		// Must match the key written by copy, which keeps the target parameter as given.
		String copied = profile.getInstallableUnitProperty(iu, "copied|" + source + "|" + target);//$NON-NLS-1$ //$NON-NLS-2$
		if (copied == null)
			return Status.OK_STATUS;
		StringTokenizer tokenizer = new StringTokenizer(copied, "|"); //$NON-NLS-1$

		List<File> directories = new ArrayList<File>();
		while (tokenizer.hasMoreTokens()) {
			String fileName = tokenizer.nextToken();
			File file = new File(fileName);
			// Entries already gone are skipped.
			if (!file.exists())
				continue;

			if (file.isDirectory()) {
				// Added at the front, so the deepest directories are handled before their parents.
				directories.add(0, file);
				continue;
			}

			if (restoreable) {
				try {
					// Backing up moves the file into the store, which lets the undo be restored.
					backupStore.backup(file);
				} catch (IOException e) {
					return Util.createErrorMessage(NLS.bind(Messages.backup_file_failed, file));
				}
			} else
				file.delete();
		}

		Iterator<File> it = directories.iterator();
		while (it.hasNext()) {
			File directory = it.next();
			File[] children = directory.listFiles();
			if (children == null)
				return Util.createErrorMessage(NLS.bind(Messages.Error_list_children_0, directory));
			// Only empty directories are removed; any remaining content keeps them.
			if (children.length == 0) {
				if (restoreable) {
					try {
						backupStore.backup(directory);
					} catch (IOException e) {
						return Util.createErrorMessage(NLS.bind(Messages.backup_file_failed, directory));
					}
				} else
					directory.delete();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Deletes a folder
	 * 
	 * @param directory the complete path of the folder to delete.
	 */
	public void deleteFolder(File directory) {
		if (directory.isDirectory()) {
			File[] children = directory.listFiles();
			// listFiles returns null on an IO error, which would throw here.
			for (int i = 0; i < children.length; i++) {
				deleteFolder(new File(directory, children[i].getName()));
			}
			/* Then DELETE the base folder too */
			if (!directory.delete()) {
				Util.logWarning(String.format("Cannot delete %s%n", directory));
			}
			return;
		}
		if (!directory.delete()) {
			Util.logWarning(String.format("Cannot delete %s%n", directory));
		}
	}

	/**
	 * Return IPath for type Location, especially helpful during installing something in a path
	 * that would be writable (under eclipse.exe or eclipse.app) but actually the system have 
	 * to address different location.
	 * @param loc Location object (e.g. INSTALL, USER, BASE or CONFIG).
	 * @return The IPath value to be passed as target for a SET ACTION; safe and proper location to write at.
	 * @throws URISyntaxException
	 */
	private static IPath getLocationIPath(Location loc) throws URISyntaxException {
		URI locationURI = null;
		IPath path = null;

		try {
			// Fails when the URL holds characters a URI does not allow, such as spaces.
			locationURI = loc.getURL().toURI(); // URL is an object that does not check/encode illegal chars
		} catch (URISyntaxException e) {
			// URI will not 'accept' special characters: spaces, $ - so fall back to
			// java.io.File to get a proper URI for the location.
			String filePath = loc.getURL().getFile();
			File tempFile = new File(filePath);
			// File.toURI encodes those characters.
			locationURI = tempFile.toURI();
		}

		// Always non-null once the try or the fallback has run, so the else branch is never taken.
		if (locationURI != null) {
			path = URIUtil.toPath(locationURI);
		} else {
			Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n"));
			// fall back to the path part of the location URL
			path = new Path(loc.getURL().getPath());

			if (path != null) {
				Util.logWarning(String.format("Use this [%s] path instead.%n", path.toString()));
			}
		}

		return path;
	}
}
