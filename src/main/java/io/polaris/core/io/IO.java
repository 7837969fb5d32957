package io.polaris.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO 工具类
 *
 */
public class IO {

	/**
	 * 复制输入流直到结束，不关闭任何一个流
	 * @param in 输入流，非空
	 * @param out 输出流，非空
	 * @throws IOException IO异常
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

}
