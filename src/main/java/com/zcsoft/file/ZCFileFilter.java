/*
 * Filters a file chooser to show folders, so the user can still move between them, and files
 * ending in a dot plus the given extension, compared without regard to case. With extension sql,
 * Report.SQL is shown.
 */
package com.zcsoft.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 文件选择过滤器：显示目录及指定扩展名的文件
 */
public class ZCFileFilter extends FileFilter {

	private final String extension;

	private final String description;

	public ZCFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory()
				|| f.getName().toLowerCase().endsWith("." + extension.toLowerCase()); //$NON-NLS-1$
	}

	public String getDescription() {
		return description;
	}
}
