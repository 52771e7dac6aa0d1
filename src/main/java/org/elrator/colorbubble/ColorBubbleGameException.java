/*
 * Checked exception carrying no message or state; callers tell it apart only by type.
 */
package org.elrator.colorbubble;

public class ColorBubbleGameException extends Exception {}
