package kd.occ.ocmem.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

import net.sf.json.JSONObject;

/**
 * Opens forms the way the platform does, on the example data plus the records a test adds.
 */
public final class Forms {

	private Forms() {
	}

	/** The example data, then these records ({"entity": [{...}]}), with user 1 signed in. */
	public static void data(String extraJson) {
		DataStore.get().clear();
		try {
			DataStore.get().load(Path.of("example/data.json"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (extraJson != null) {
			DataStore.get().load(JSONObject.fromObject(extraJson));
		}
		RequestContext.get().setUserId(1L);
	}

	public static FormView open(String formId) {
		return open(formId, null, null);
	}

	/** Opens the record with this pk, in this status (null: the platform's default). */
	public static FormView open(String formId, Object pk, OperationStatus status) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pk);
		parameter.setStatus(status);
		return FormView.open(parameter, null, null);
	}

	/** The pk of a referenced record, 0 when empty. */
	public static long pk(Object record) {
		return record == null ? 0L : ((Number) ((DynamicObject) record).getPkValue()).longValue();
	}

	/** The pks of the records, in order. */
	public static List<Object> ids(List<DynamicObject> records) {
		return records.stream().map(DynamicObject::getPkValue).toList();
	}

	/** A number as plain text without trailing zeros: 60.00 reads "60". */
	public static String dec(Object value) {
		return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
	}
}
