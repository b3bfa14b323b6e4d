/*
 * Base for media overlay nodes; isSequence separates sequences from parallels.
 */
package com.syrevan.epub;

abstract class MediaOverlayObject {
	abstract void print();
	abstract boolean isSequence();
}
