package com.syrevan.epub;

import java.util.ArrayList;

/**
 * The table of contents, nested entries flattened in reading order.
 */
public class NavPoints {
	/**
	 * Nested entries follow their parent, before the parent's next sibling.
	 */
	final ArrayList<NavPoint> navPoints = new ArrayList<NavPoint>();

	public int getSize() {
		return navPoints.size();
	}

	public NavPoint getNavPoint(int index) {
		return navPoints.get(index);
	}
}
