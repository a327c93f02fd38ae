// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A proxy that scripts reach as a module; the host keeps the metadata that modules publish.
 */
public class KrollModule extends KrollProxy {
	private static final List<KrollModuleInfo> customModuleInfoList = new CopyOnWriteArrayList<KrollModuleInfo>();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfoList.add(info);
	}

	public static List<KrollModuleInfo> getCustomModuleInfoList() {
		return new ArrayList<KrollModuleInfo>(customModuleInfoList);
	}
}
