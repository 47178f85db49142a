/*
 * Integer codes 1 to 4 for read, write, seek and close operations.
 */
package norbero.protocol.model;

public interface Opcodes
{
	public static final int OP_READ = 1;
	public static final int OP_WRITE = 2;
	public static final int OP_SEEK = 3;
	public static final int OP_CLOSE = 4;
}
