/*
 * Tests the plug-in's actions inside a real Equinox framework that ExampleHost starts before each
 * test and EclipseStarter shuts down after it. java.io.tmpdir is pointed at a temporary folder, so
 * backup stores and set-aside locked files land where the tests can inspect them. Each test shares
 * one parameters map holding a profile and an IU. The install helper adds keys to that map and
 * never clears it, so later calls in a test reuse the keys set by earlier ones.
 */
package com.elnerix.updater.customactions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elnerix.updater.customactions.actions.ElnerixInstall;
import com.elnerix.updater.customactions.actions.ElnerixRemove;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.ui.Policy;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The plug-in's classes hosted as the p2 engine hosts them, with a configuration area under the
 * Eclipse home unless a test says otherwise.
 */
public class ElnerixActionsTest {

	/**
	 * Gives each test a fresh root folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The touchpoint's backup map is static and keyed by profile, so this instance's commit and
	 * rollback reach the stores filled during the test's actions.
	 */
	private final ElnerixTouchpoint touchpoint = new ElnerixTouchpoint();
	private File home;
	private File tmp;
	private String systemTmpdir;
	private BundleContext context;
	private Map<String, Object> parameters;
	private Profile profile;

	@Before
	public void startFramework() throws Exception {
		home = folder.newFolder("eclipse");
		tmp = folder.newFolder("tmp");
		// setProperty returns the previous value, which is kept so shutdown can put it back.
		systemTmpdir = System.setProperty("java.io.tmpdir", tmp.getPath());
		start(new File(home, "configuration"));
	}

	private void start(File config) throws Exception {
		context = ExampleHost.start(home, config);
		parameters = ExampleHost.parameters();
		profile = (Profile) parameters.get("profile");
	}

	@After
	public void shutdownFramework() throws Exception {
		// The framework is stopped before tmpdir is restored, so nothing started in it writes to
		// the system temporary folder.
		EclipseStarter.shutdown();
		System.setProperty("java.io.tmpdir", systemTmpdir);
	}

	@Test
	public void activatorKeepsTheContextAndReleasesThePolicyService() throws Exception {
		ServiceReference<?> policy = context.getServiceReference(Policy.class.getName());
		context.getService(policy);
		Activator activator = new Activator();
		activator.start(context);
		assertSame(context, Activator.getContext());
		assertSame(context.getBundle(), activator.getBundle());
		activator.stop(context);
		assertNull(policy.getUsingBundles());
		assertNull(Activator.getContext());
	}

	@Test
	public void installUnzipsTheArtifactAndCopiesItIntoTheTarget() throws Exception {
		File target = new File(home, "dropins");
		// With source "@artifact", the zip path is taken from artifact.location.
		assertTrue(install("source", "@artifact", "artifact.location", zip("a.txt", "A", "lib/b.txt", "B"), "target", target.getPath()).isOK());
		assertEquals("A", read(new File(target, "a.txt")));
		assertEquals("B", read(new File(target, "lib/b.txt")));

		Map<String, String> records = profile.getInstallableUnitProperties((IInstallableUnit) parameters.get("iu"));
		String unzipped = "unzipped|@artifact|"; //$NON-NLS-1$
		// Strips the "unzipped|@artifact|" prefix from the matching key to get the unzip folder.
		// For example, "unzipped|@artifact|/t/x" gives "/t/x". The folder must be gone after the
		// copy.
		String unzipFolder = records.keySet().stream().filter(key -> key.startsWith(unzipped)).findFirst().get().substring(unzipped.length());
		assertFalse(new File(unzipFolder).exists());
		assertTrue(records.get(unzipped + unzipFolder).endsWith(new File(unzipFolder, "lib/b.txt") + "|"));
		// Copied files are recorded under "copied|" plus the unzip folder and the target, each
		// path followed by "|".
		assertTrue(records.get("copied|" + unzipFolder + "|" + target).contains(new File(target, "lib/b.txt") + "|"));
	}

	@Test
	public void mergeJoinsXmlDocumentsAndAppendsOtherFiles() throws Exception {
		File base = write(new File(home, "base.xml"), "<r><a/></r>");
		File extra = write(new File(home, "extra.xml"), "<r><b/></r>");
		assertTrue(install("source", zip("a.txt", "A"), "target", home.getPath(), "mergeBase", base.getPath(), "mergeExtra", extra.getPath()).isOK());
		// endsWith is used because the written document may start with an XML declaration.
		assertTrue(read(base).endsWith("<r><a/><b/></r>"));

		// Non-XML files are appended as text, so "one\n" plus "two\n" gives "one\ntwo\n".
		parameters.put("mergeBase", write(new File(home, "base.txt"), "one\n").getPath());
		parameters.put("mergeExtra", write(new File(home, "extra.txt"), "two\n").getPath());
		assertTrue(ElnerixInstall.mergeFiles(parameters).isOK());
		assertEquals("one\ntwo\n", read(new File(home, "base.txt")));
	}

	@Test
	public void undoMovesTheCopiedFilesAndTheFoldersLeftEmptyIntoTheBackupStore() throws Exception {
		File target = new File(home, "dropins");
		// A file that existed before the install keeps lib from being left empty, so undo must
		// keep that folder.
		File kept = write(new File(target, "lib/kept.txt"), "K");
		ElnerixInstall install = new ElnerixInstall();
		assertTrue(install("source", zip("lib/b.txt", "B", "docs/sub/c.txt", "C"), "target", target.getPath()).isOK());
		assertTrue(install.undo(parameters).isOK());
		assertFalse(new File(target, "lib/b.txt").exists());
		assertFalse(new File(target, "docs").exists());
		assertTrue(kept.exists());

		// After undo, rollback brings back what undo moved into the backup store, including the
		// docs/sub tree.
		assertTrue(touchpoint.rollback(profile).isOK());
		assertEquals("C", read(new File(target, "docs/sub/c.txt")));
	}

	@Test
	public void rollbackRestoresTheBackupsAndCommitDiscardsThem() throws Exception {
		File base = write(new File(home, "base.txt"), "base");
		File extra = write(new File(home, "extra.txt"), "+extra");
		// Text files are merged by appending: "base" plus "+extra" gives "base+extra".
		assertTrue(install("source", zip("a.txt", "A"), "target", home.getPath(), "overwrite", "true", "mergeBase", base.getPath(), "mergeExtra", extra.getPath()).isOK());
		assertEquals("base+extra", read(base));
		assertTrue(touchpoint.rollback(profile).isOK());
		assertEquals("base", read(base));

		// Runs the same install again. Commit then discards the store, so no backup folder named
		// after the profile id remains in tmp. A later rollback finds no store and leaves the
		// merged text as it is.
		assertTrue(new ElnerixInstall().execute(parameters).isOK());
		assertTrue(touchpoint.commit(profile).isOK());
		assertFalse(Arrays.stream(tmp.list()).anyMatch(name -> name.startsWith(profile.getProfileId())));
		assertTrue(touchpoint.rollback(profile).isOK());
		assertEquals("base+extra", read(base));
	}

	@Test
	public void removeDeletesAFolderTree() throws Exception {
		File plugin = new File(home, "plugins/x");
		write(new File(plugin, "y/z.txt"), "Z");
		File outside = write(new File(folder.getRoot(), "outside/o.txt"), "O");
		// The link points outside the tree, and removing the tree must not delete what it points
		// to.
		Files.createSymbolicLink(new File(plugin, "link").toPath(), outside.getParentFile().toPath());
		parameters.put("path", plugin.getPath());
		assertTrue(new ElnerixRemove().execute(parameters).isOK());
		assertFalse(plugin.exists());
		assertTrue(plugin.getParentFile().exists());
		assertTrue(outside.exists());
	}

	@Test
	public void missingParametersOrAnUnreadableZipGiveAnErrorStatus() throws Exception {
		IStatus status = install("target", home.getPath());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("The \"source\" parameter was not set in the \"unzip\" action.", status.getMessage());
		// "@artifact" without artifact.location is an error. The target set by the previous call
		// is still in the map.
		assertEquals(IStatus.ERROR, install("source", "@artifact").getSeverity());
		// newFile creates an empty file, which ZipFile can't open.
		assertEquals(IStatus.ERROR, install("source", folder.newFile("broken.zip").getPath()).getSeverity());
		parameters.remove("target");
		assertEquals(IStatus.ERROR, install("source", zip("a.txt", "A")).getSeverity());
		// No "path" parameter has been set, so remove fails too.
		assertEquals(IStatus.ERROR, new ElnerixRemove().execute(parameters).getSeverity());
	}

	@Test
	public void withoutOverwriteAnExistingFileIsKeptAndTheCopyFails() throws Exception {
		File a = write(new File(home, "dropins/a.txt"), "old");
		String base = write(new File(home, "base.txt"), "base").getPath();
		String extra = write(new File(home, "extra.txt"), "+extra").getPath();
		// Without overwrite, the existing a.txt stops the copy and keeps its text.
		assertEquals(IStatus.ERROR, install("source", zip("a.txt", "new"), "target", a.getParent(), "mergeBase", base, "mergeExtra", extra).getSeverity());
		assertEquals("old", read(a));
		// Only overwrite is added; source, target and the merge files come from the previous call.
		assertTrue(install("overwrite", "true").isOK());
		assertEquals("new", read(a));
	}

	@Test
	public void aFileThatCantBeWrittenIsSetAsideAsLocked() throws Exception {
		File target = new File(home, "dropins");
		// Folders at the destination paths make those files impossible to write, so the install
		// sets them aside under tmp/fu_locked.
		assertTrue(new File(target, "lib/b.txt").mkdirs());
		assertTrue(new File(target, "docs/b.txt").mkdirs());
		assertTrue(new File(target, "c.txt").mkdirs());
		assertTrue(install("source", zip("a.txt", "A", "lib/b.txt", "B", "docs/b.txt", "D", "c.txt", "C"), "target", target.getPath(), "overwrite", "true").isOK());
		assertEquals("A", read(new File(target, "a.txt")));
		assertEquals("B", read(new File(tmp, "fu_locked/lib/b.txt")));
		assertEquals("D", read(new File(tmp, "fu_locked/docs/b.txt")));
		assertEquals("C", read(new File(tmp, "fu_locked/c.txt")));
		// The map file pairs each locked file's relative path with its path under fu_locked.
		assertTrue(read(new File(tmp, "fu_locked/fu_locked_map.lck")).contains("lib/b.txt=lib/b.txt"));

		// A second install sets aside its own locked files only
		assertTrue(install("source", zip("c.txt", "C2")).isOK());
		assertEquals("C2", read(new File(tmp, "fu_locked/c.txt")));
		assertFalse(read(new File(tmp, "fu_locked/fu_locked_map.lck")).contains("lib/b.txt"));
	}

	@Test
	public void aConfigurationOutsideTheHomeMovesTheTargetAndTheRemovedPath() throws Exception {
		// Restarts with the configuration area under a folder outside the home. The target under
		// the home is then redirected to that folder, which is the configuration's parent.
		EclipseStarter.shutdown();
		File user = new File(folder.getRoot(), "user");
		start(new File(user, "configuration"));
		assertTrue(install("source", zip("a.txt", "A"), "target", home.getPath()).isOK());
		assertEquals("A", read(new File(user, "a.txt")));
		assertFalse(new File(home, "a.txt").exists());
		assertTrue(new ElnerixInstall().undo(parameters).isOK());
		assertFalse(new File(user, "a.txt").exists());

		File homePlugin = write(new File(home, "plugins/x/y.txt"), "Y").getParentFile();
		File userPlugin = write(new File(user, "plugins/x/y.txt"), "Y").getParentFile();
		// The removed path is redirected in the same way, so the user copy goes and the home copy
		// stays.
		parameters.put("path", homePlugin.getPath());
		assertTrue(new ElnerixRemove().execute(parameters).isOK());
		assertFalse(userPlugin.exists());
		assertTrue(homePlugin.exists());
	}

	/**
	 * Takes key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the missing
	 * value.
	 */
	private IStatus install(String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new ElnerixInstall().execute(parameters);
	}

	/**
	 * Writes every call to the same update.zip, replacing the previous one; each pair is an entry
	 * name and its UTF-8 text.
	 */
	private String zip(String... namesAndTexts) throws IOException {
		File zip = new File(folder.getRoot(), "update.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(UTF_8));
			}
		}
		return zip.getPath();
	}

	/**
	 * Creates missing parent folders before writing the text as UTF-8.
	 */
	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		return Files.writeString(file.toPath(), text).toFile();
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}
}
