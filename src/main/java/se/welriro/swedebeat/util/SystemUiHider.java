package se.welriro.swedebeat.util;

/**
 * Hides the system UI around a full-screen view. VideoActivity only holds a field of it.
 */
public class SystemUiHider {
}
