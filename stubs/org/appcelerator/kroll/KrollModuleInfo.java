// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

/**
 * Metadata a module publishes to Kroll.
 */
public class KrollModuleInfo {
	private final String name, id, guid, version, description, author, license, copyright;

	public KrollModuleInfo(String name, String id, String guid, String version, String description,
			String author, String license, String copyright) {
		this.name = name;
		this.id = id;
		this.guid = guid;
		this.version = version;
		this.description = description;
		this.author = author;
		this.license = license;
		this.copyright = copyright;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name + " " + version + " (" + id + ", " + guid + ") by " + author + ", " + license + ", " + copyright
				+ ": " + description;
	}
}
