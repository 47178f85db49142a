/*
 * Empty public class with no fields or methods.
 */
package norbero.misc;

public class Reserved3 {

}
