/*
 * Keeps one byte array as record 1 of a named RMS record store: each call opens the store, works
 * on record 1, closes it and clears the field. Save creates the store on demand; load does not,
 * and returns null when opening or reading fails.
 */
package com.garsazo.io;

public final class RecordStorage {
	private javax.microedition.rms.RecordStore store;
	private String path = null;

	public RecordStorage(String name) {
		path = name;
	}

	public final boolean save(byte[] data) {
		if (data == null)
			return false;
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(path, true);
			if (store.getNumRecords() < 1) {
				// Later saves and loads address id 1, so any other id counts as a failure.
				if (store.addRecord(data, 0, data.length) != 1)
					return false;
			}
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			store = null;
			return true;
		}
		catch (Exception e) {
			try {
				store.closeRecordStore();
			}
			catch (Exception e1) {}
			store = null;
			return false;
		}
	}

	public final byte[] load() {
		byte[] retBuffer = null;
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(path, false);
			retBuffer = store.getRecord(1);
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e) {
			try {
				store.closeRecordStore();
			}
			catch (Exception e1) {}
			store = null;
		}
		return retBuffer;
	}
}
