/*
 * Declares an empty public class in the console package, with no fields or methods.
 */
package norbero.console;

public class ConsoleMarker {

}
