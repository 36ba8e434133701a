/*
 * Loads an image as an ImageIcon from the class path, adding .png to names without a dot, so open
 * becomes open.png.
 */
package com.zcsoft.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * 资源装载
 */
public class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * 取得指定名称的图像资源
	 * 
	 * @param owner
	 *            资源所在的类或对象，为null时取本项目的图像目录
	 * @param name
	 *            图像名称，没有扩展名时为png文件
	 * @return 图像，找不到时返回null
	 */
	public static ImageIcon createImageIcon(Object owner, String name) {
		if (name.indexOf('.') < 0)
			name = name + ".png"; //$NON-NLS-1$
		URL url;
		// With no owner, the name is looked up in the shared image folder. Otherwise it is
		// resolved against the owner's class, or against the owner itself when it is a Class. A
		// missing resource gives null.
		if (owner == null)
			url = ResourceLoader.class.getResource("/com/zcsoft/images/" + name); //$NON-NLS-1$
		else
			url = (owner instanceof Class ? (Class) owner : owner.getClass()).getResource(name);
		return url != null ? new ImageIcon(url) : null;
	}
}
