/*
 * Base for permission upgrade routines; the helper renders a throwable's full stack trace, causes
 * included, as a String.
 */
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 权限升级程序基类
 */
public class PermUpgradeService {

	protected String printMyStatckTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
