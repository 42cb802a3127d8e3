// Stand-in for the platform's multi-language text holder of enums: serves the default text.
package kd.bos.bundle.util;

import java.io.Serializable;

import kd.bos.bundle.BosRes;

public class MultiLangEnumBridge implements Serializable {

	private final String description;
	private final String resourceId;
	private final String systemType;

	public MultiLangEnumBridge(String description) {
		this(description, null, null);
	}

	public MultiLangEnumBridge(String description, String resourceId, String systemType) {
		this.description = description;
		this.resourceId = resourceId;
		this.systemType = systemType;
	}

	/** The text, with {0}, {1}... filled from args. */
	public String loadKDString(Object... args) {
		if (resourceId == null) {
			return description;
		}
		return BosRes.get(systemType, resourceId, description, args);
	}
}
