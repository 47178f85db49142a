/*
 * Clears a project folder by removing its project.xml file and its testbatches and testcases
 * subfolders, and can then remove the folder itself through RecursiveFile.
 */
package norbero.util.file;

import java.io.File;

//	项目文件夹
public class ProjectFolder extends File{

	String rootPath;	//	文件夹路径，可能会使用到绝对路径（这样程序就不能随便放置了），也可能使用相对路径（这样就要注意到工作文件夹）
	
	/**
	 *	@param path 项目文件夹路径
	 */
	public ProjectFolder(String path)
	{
		super(path);
		this.rootPath = path;
	}
	
	/**
	 *	删除整个项目，包括项目文件夹和其中的内容
	 */
	public void deleteProject()
	{
		this.clearProjectFiles();	//	清空
		// The folder delete recurses through whatever is left after clearing, so entries other
		// than the three known ones are removed too.
		new RecursiveFile(this.rootPath).deleteRecursive();	//	删除项目文件夹
	}
	
	/**
	 *	删除项目文件夹中的内容，不会删除项目文件夹
	 */
	public void clearProjectFiles()
	{
		//	删除项目信息
		File projectFile = new File(this.rootPath + File.separator + "project.xml");	//	项目文件
		// A missing project.xml just makes delete return false, which is ignored.
		projectFile.delete();
				
		//	删除测试批次文件夹
		String batchFolder = this.rootPath + File.separator + "testbatches";
		// RecursiveFile treats a missing path as done, and leaves a plain file of this name in
		// place.
		new RecursiveFile(batchFolder).deleteRecursive();
		
		//	删除测试用例文件夹
		String caseFolder = this.rootPath + File.separator + "testcases";
		new RecursiveFile(caseFolder).deleteRecursive();
	}
	
	private boolean deleteFilesIn(String folderPath)
	{
		boolean isDeleted = true;
		String[] files = new File(folderPath).list();
		for(int i=0;i<files.length;i++){
			if(!new File(folderPath + File.separator + files[i]).delete())
				isDeleted = false;
		}
		return isDeleted;
	}
}
