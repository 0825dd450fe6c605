// Stand-in for the host platform: answers from the stored process instances (wf_processinstance: businesskey).
package kd.bos.servicehelper.workflow;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {

	/** Whether a workflow runs on the bill with this id. */
	public static boolean inProcess(String businessKey) {
		return !DataStore.get().query("wf_processinstance", new QFilter("businesskey", "=", businessKey).toArray(), null)
				.isEmpty();
	}
}
