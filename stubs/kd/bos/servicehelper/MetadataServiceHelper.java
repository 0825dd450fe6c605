// Stand-in for the host platform: gives entity types from the metadata.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String number) {
		return EntityMetadataCache.getDataEntityType(number);
	}
}
