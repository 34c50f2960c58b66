/*
 * Static file-system helpers for native code; each takes path strings and reports through an int
 * status or a File array. copyFile and moveFile stream bytes from one file to another, and
 * moveFile then deletes the source. copyDir walks a tree and uses copyFile for each file. rmDir
 * deletes a directory's contents depth first before the directory itself. findFile turns a simple
 * '*' pattern into a regular expression and matches it against the names in one directory.
 */
package com.norterel.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Java类
 * 类说明：OSKit类
 */

public class JNIOSKit {

	/**
	 * 复制文件
	 * @param src 源文件
	 * @param dst 目标文件
	 * @return 0复制成功，-1复制失败
	 */
	public static int copyFile(String src, String dst) {
	    FileInputStream input = null;
	    FileOutputStream output = null;
	    try {
		    input = new FileInputStream(new File(src));
		    output = new FileOutputStream(dst);
	        // Copies in 128 KB chunks until read returns -1 at end of stream; only the bytes
	        // actually read are written, so a short last chunk is copied exactly.
	        byte[] b = new byte[128 * 1024];
	        int len;
	        while ((len = input.read(b)) != -1) {
	            output.write(b, 0, len);
	        }
	        output.close();
	        input.close();
	    } catch (FileNotFoundException ex) {
	    	return -1;
	    } catch (IOException e) {
	    	return -1;
	    } finally {
	    	// Closes again on every path, failures included; closing a stream that is already
	    	// closed has no effect.
	    	try { if (output != null) output.close(); if (input != null) input.close(); } catch (IOException e) {}
	    }
	    return 0;
	}

	/**
	 * 移动文件
	 * @param src 源文件
	 * @param dst 目标文件
	 * @return 0移动成功，-1移动失败
	 */
	public static int moveFile(String src, String dst) {
	    FileInputStream input = null;
	    FileOutputStream output = null;
	    try {
	    	File srcfile = new File(src);
		    input = new FileInputStream(srcfile);
		    output = new FileOutputStream(dst);
	        byte[] b = new byte[5 * 1024]; 
	        int len; 
	        while ((len = input.read(b)) != -1) { 
	            output.write(b, 0, len); 
	        } 
	        output.close(); 
	        input.close(); 
	        // The source is deleted only after the whole copy has gone through; an exception
	        // before this returns -1 and leaves the source in place.
	        srcfile.delete();		        
	    } catch (FileNotFoundException ex) {
	    	return -1;
	    } catch (IOException e) {
	    	return -1;
	    } finally {
	    	try { if (output != null) output.close(); if (input != null) input.close(); } catch (IOException e) {}
	    }
	    return 0;
	}

	/**
	 * 删除文件
	 * @param src 文件
	 * @return 0
	 */
	public static int deleteFile(String src) {
		File file = new File(src);
		// Returns 0 whether or not anything was deleted; mkDir below works the same way.
		file.delete();
		return 0;
	}

	/**
	 * 创建目录
	 * @param dirname 目录
	 * @return 0
	 */
    public static int mkDir(String dirname) {
    	File dir = new File(dirname);
    	dir.mkdirs();
    	return 0;
    }
    
	/**
	 * 删除目录
	 * @param dirname 目录
	 * @return 0删除成功，1删除失败，-1目录不存在
	 */
    public static int rmDir(String dirname) {
    	File dir = new File(dirname);
    	// Walks only an existing directory; a missing path or a plain file gives -1.
    	if (dir.exists() == true && dir.isDirectory()) {
    		return rmDir(dir);
    	}
    	return -1;
    }

    /**
     * 删除目录
     * @param dir 目录
     * @return 0删除成功，1删除失败
     */
    private static int rmDir(File dir) {
	    File[] files = dir.listFiles();
	    for(File file : files) {
	    	if (file.isDirectory()) {
	    		// Subdirectories are emptied and removed first, because a directory can be deleted
	    		// only when it is empty.
	    		rmDir(file);
	    	} else {
	    		file.delete();
	    	}
	    }
	    // Only this last delete decides the result, so anything left anywhere below shows up as 1.
	    boolean ret = dir.delete();
	    if (ret == false) {
	    	return 1;
	    }
    	return 0;
    }

	/**
	 * 查找文件
	 * @param filespec 规则
	 * @return 文件列表
	 */
	public static File[] findFile(String filespec) {
		File[] files;
		int pos = filespec.indexOf("*");
		// Without '*' the spec is one exact path: the result is a one-element array if it is an
		// existing file, and null otherwise.
		if (pos < 0) {
			File file = new File(filespec);
			if (file.exists() == true && file.isFile() == true) {
				files = new File[1];
				files[0] = file;
			} else {
				files = null;
			}
		} else {
			int posPath = filespec.lastIndexOf('/');
			File dir = new File(filespec.substring(0, posPath));
			String exp = filespec.substring(posPath + 1);
			// A trailing *.* loses its last two characters so it matches names with or without an
			// extension: save*.* becomes save*.
			if (exp.endsWith("*.*")) {
				exp = exp.substring(0, exp.length() - 2);
			}
			// Dots are escaped before stars are widened, so the '.' added for each '*' stays a
			// wildcard: *.png becomes .*\.png.
			exp = exp.replace(".", "\\.");
			exp = exp.replace("*", ".*");
			final Pattern p = Pattern.compile(exp);
			// Only the named directory is listed, and the whole file name must fit the pattern.
			files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return p.matcher(filename).matches();
				}
			});
		}
		return files;
	}

	/**
	 * 复制整个文件夹内容
	 * @param src 准备复制的文件源
	 * @param dst 复制之后的目标文件
	 * @return 0成功，-1源目录不存在
	 */
	public static int copyDir(String src, String dst) {
        File file = new File(src);
        return copyDir(file, dst);
	}

	/**
	 * 复制整个文件夹内容
	 * @param src 准备复制的文件源
	 * @param dst 复制之后的目标文件
	 * @return 0成功，-1源目录不存在
	 */
    private static int copyDir(File src, String dst) {
        // dst and its subdirectories are created here, since copyFile does not create them.
        // Copy errors are ignored.
        File[] files = src.listFiles();
        // A source that cannot be listed as a directory returns -1 before anything is created.
        if (files == null) return -1;
        new File(dst).mkdirs();
        for (File file : files) {
            String dstpath = new File(dst, file.getName()).getAbsolutePath();
            if (file.isDirectory()) {
                // Results from nested calls are not checked; the top call returns 0 once the
                // source could be listed.
                copyDir(file, dstpath);
            } else {
                copyFile(file.getAbsolutePath(), dstpath);
            }
        }
        return 0;
    }

}
