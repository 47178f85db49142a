/*
 * Empty public class; it declares no members.
 */
package norbero.misc;

public class Reserved2 {

}
