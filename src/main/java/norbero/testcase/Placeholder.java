/*
 * Declares an empty public class with no fields or methods.
 */
package norbero.testcase;

public class Placeholder {
}
