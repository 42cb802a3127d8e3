// Stand-in for the platform's entity metadata cache (called by reflection): entities here have no BOTP links.
package kd.bos.entity;

public class EntityMetadataCache {

	/** The link set of the entity, or null when it has none (no entity declares links here). */
	public static LinkSetElement getLinkSet(String entityNumber) {
		return null;
	}
}
