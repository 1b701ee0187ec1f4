/*
 * Declares the two constants of the Units enum, IP and SI.
 */
package unnamed;

public enum Units {
    IP,
    SI;
}
