/*
 * Declares an empty public class with no fields or methods.
 */
package norbero.l.a;

public class Marker {
}
