/*
 * A Vector used as a queue; poll throws on an empty list, so check isQueueEmpty first.
 */
package unnamed;

import java.util.Vector;

/**
 * A first-in first-out queue.
 */
final class FrameList extends Vector {
	final Object poll() {
		Object first = firstElement();
		removeElementAt(0);
		return first;
	}

	final boolean isQueueEmpty() {
		return isEmpty();
	}
}
