/*
 * Read-only holder for a user name and token set at construction, with a password getter.
 */
package norbero.protocol.model;

public class Credentials
{
	private String user;
	private String password;
	private String token;

	public Credentials(String u, String t)
	{
		user = u;
		token = t;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getToken()
	{
		return token;
	}
}
