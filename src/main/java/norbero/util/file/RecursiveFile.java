/*
 * Deletes a directory tree depth first, reporting whether everything went. A missing path counts
 * as success, and a path that is a plain file is refused with false.
 */
package norbero.util.file;

import java.io.File;

public class RecursiveFile extends File{

	private String rootPath;
	
	public RecursiveFile(String path)
	{
		super(path);
		this.rootPath = path;
	}
	
	public boolean deleteRecursive()
	{
		if(!this.exists())
			return true;
		
		if(!this.isDirectory())	//	文件，不允许删除文件
			return false;
		String[] files = this.list();
		
		boolean isDeleted = true;
		for(int i=0; i<files.length;i++)
		{
			File f = new File(this.rootPath + File.separator + files[i]);
			if(f.isDirectory())
			{
				if(!new RecursiveFile(f.getAbsolutePath()).deleteRecursive())	//	删除子文件夹
					isDeleted = false;
			}else{
				if(!f.delete())
					isDeleted = false;
			}
		}
		// The directory itself is deleted only if every child was removed, since File.delete
		// cannot remove a non-empty directory.
		if(isDeleted)
			isDeleted = this.delete();
		return isDeleted;
	}
}
