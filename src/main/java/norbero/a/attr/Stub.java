/*
 * Public class with only an empty no-argument constructor.
 */
package norbero.a.attr;

public class Stub {
    public Stub() {
    }

}
