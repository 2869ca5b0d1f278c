package com.elnerix.updater.customactions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.internal.p2.touchpoint.natives.LazyBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.Touchpoint;

/**
 * The touchpoint of the custom actions: it keeps one backup store per profile, which the engine's
 * commit discards and its rollback restores.
 */
public class ElnerixTouchpoint extends Touchpoint {

	/**
	 * Static, so every touchpoint instance shares the stores; a store lives from the first backup
	 * of a profile until that profile's commit or rollback.
	 */
	private static Map<IProfile, IBackupStore> backups = new HashMap<IProfile, IBackupStore>();

	/**
	 * Returns the backup store of a profile, made on first use
	 * 
	 * @param profile
	 * @return IBackupStore
	 */
	public static IBackupStore getBackupStore(IProfile profile) {
		IBackupStore store = backups.get(profile);
		if (store == null) {
			store = new LazyBackupStore(profile.getProfileId());
			backups.put(profile, store);
		}
		return store;
	}

	@Override
	public IStatus commit(IProfile profile) {
		// The store is removed before it is discarded, so a rollback after a commit finds none and
		// returns OK without restoring anything.
		IBackupStore store = backups.remove(profile);
		if (store != null)
			store.discard();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus rollback(IProfile profile) {
		// Removed even when restore throws, so a second rollback won't try the same store again.
		IBackupStore store = backups.remove(profile);
		if (store != null) {
			try {
				store.restore();
			} catch (IOException e) {
				return Util.createErrorMessage(e.getMessage());
			}
		}
		return Status.OK_STATUS;
	}
}
