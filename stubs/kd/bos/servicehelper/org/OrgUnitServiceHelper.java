// Stand-in for the host platform: answers org questions from the stored org structure (bos_org_structure: org, parent, view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

	/** The org's superiors in the view, nearest first. */
	public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
		List<Long> superiors = new ArrayList<>();
		long current = orgId;
		while (true) {
			QFilter filter = new QFilter("org", "=", current).and("view", "=", viewNumber);
			List<DynamicObject> links = DataStore.get().query("bos_org_structure", filter.toArray(), null);
			if (links.isEmpty() || links.get(0).getDynamicObject("parent") == null) {
				return superiors;
			}
			current = links.get(0).getLong("parent");
			if (current == orgId || superiors.contains(current)) {
				return superiors;
			}
			superiors.add(current);
		}
	}

	/** The company (an accounting org) nearest the org in the view "01": id, number, name; empty when none. */
	public static Map<String, Object> getCompanyByOrg(long orgId, boolean onlyId, boolean includeSelf) {
		List<Long> orgs = new ArrayList<>();
		if (includeSelf) {
			orgs.add(orgId);
		}
		orgs.addAll(getAllSuperiorOrgs("01", orgId));
		Map<String, Object> company = new HashMap<>();
		for (Long id : orgs) {
			DynamicObject org = DataStore.get().find("bos_org", id);
			if (org != null && org.getBoolean("fisaccounting")) {
				company.put("id", id);
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				break;
			}
		}
		return company;
	}
}
