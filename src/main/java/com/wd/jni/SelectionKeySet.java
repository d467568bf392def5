/*
 * Collects selected keys into one of two arrays and hands the filled array out while new keys go
 * into the other; readers stop at the null written after the last key. Each array doubles as soon
 * as it fills, so one free slot always remains for that null.
 */
package com.wd.jni;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Selected-key set backed by two arrays used alternately: keys are added to the
 * active array, and takeKeys hands it out and switches to the other one.
 */
final class SelectionKeySet extends AbstractSet<SelectionKey> {
	private int countFirst;
	private int countSecond;
	private boolean useFirst = true;
	private SelectionKey[] keysFirst = new SelectionKey[1024];
	/**
	 * Starts as a separate 1024-slot copy; after that, the two arrays grow independently.
	 */
	private SelectionKey[] keysSecond = this.keysFirst.clone();

	/**
	 * Writes a null after the active array's last key, resets the other array's count and switches
	 * to it. For example, with 3 keys in the first array, keys[3] becomes null and later adds fill
	 * the second array from index 0.
	 */
	final SelectionKey[] takeKeys() {
		SelectionKey[] keys;
		if (this.useFirst) {
			this.useFirst = false;
			this.keysFirst[this.countFirst] = null;
			this.countSecond = 0;
			keys = this.keysFirst;
		} else {
			this.useFirst = true;
			this.keysSecond[this.countSecond] = null;
			this.countFirst = 0;
			keys = this.keysSecond;
		}
		return keys;
	}

	@Override
	public final boolean add(SelectionKey key) {
		boolean added = false;
		if (key != null) {
			if (this.useFirst) {
				this.keysFirst[this.countFirst++] = key;
				if (this.countFirst == this.keysFirst.length) {
					// Doubling the moment the array fills keeps index count free; e.g. the 1024th
					// key grows the array to 2048, so takeKeys can write keys[1024].
					SelectionKey[] grown = new SelectionKey[this.keysFirst.length << 1];
					System.arraycopy(this.keysFirst, 0, grown, 0, this.countFirst);
					this.keysFirst = grown;
				}
			} else {
				this.keysSecond[this.countSecond++] = key;
				if (this.countSecond == this.keysSecond.length) {
					SelectionKey[] grown = new SelectionKey[this.keysSecond.length << 1];
					System.arraycopy(this.keysSecond, 0, grown, 0, this.countSecond);
					this.keysSecond = grown;
				}
			}
			added = true;
		}
		return added;
	}

	@Override
	public final boolean contains(Object o) {
		return false;
	}

	@Override
	public final Iterator<SelectionKey> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean remove(Object o) {
		return false;
	}

	@Override
	public final int size() {
		// Counts only the active array, which is 0 right after takeKeys switches.
		return this.useFirst ? this.countFirst : this.countSecond;
	}
}
