/*
 * Holds a profile's name, path and working directory; buildDirectory points the directory at the
 * project folder under ConfigLoader.serverAddress, ending with a separator.
 */
package norbero.client;

import java.io.File;

public class Profile
{
	protected String name = "";
	/** 工作目录 **/
	protected String directory = "";
	/** path **/
	protected String path = "";

	public Profile()
	{
	}

	public Profile(String name, String directory)
	{
		this.name = name;
		this.directory = directory;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void buildDirectory(String projectname)
	{
		directory = ConfigLoader.serverAddress + File.separator + projectname + File.separator;
	}
}
