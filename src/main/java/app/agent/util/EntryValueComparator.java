/*
 * Comparator that ranks map entries by Integer value, largest first, with null values placed last.
 */
package app.agent.util;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator {
  // Orders map entries by their Integer value, largest first
  @Override
  public final int compare(Object obj, Object obj2) {
		Comparable rightValue = (Integer) ((Map.Entry) obj2).getValue();
		Integer leftValue = (Integer) ((Map.Entry) obj).getValue();
		// The same reference, including both null, gives 0. Equal values held in different objects
		// reach compareTo and also give 0.
		if (rightValue == leftValue) {
			return 0;
		}
		if (rightValue == null) {
			return -1;
		}
		if (leftValue == null) {
			return 1;
		}
		return rightValue.compareTo(leftValue);
	}
}
