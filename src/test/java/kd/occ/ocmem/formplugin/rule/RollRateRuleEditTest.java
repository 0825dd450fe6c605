/*
 * Tests the roll-rate rule form ocmem_rollraterule. It checks which expense types its F7 offers,
 * that save and submit require allocation rates adding up to totalsalerate, and how changing
 * userange or channelrange clears entry rows. ids, from Forms, reduces F7 results to record ids.
 */
package kd.occ.ocmem.formplugin.rule;

import static kd.occ.ocmem.formplugin.Forms.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class RollRateRuleEditTest {

	@Test
	void r1ExpenseTypeF7OffersBudgetTypesBAndCNotInTheGrid() {
		Forms.data(null);
		FormView view = Forms.open("ocmem_rollraterule");
		// Row -1 asks without a row and gets both 1001 and 1002. Once row 0 holds 1001, the F7 on
		// that row offers only 1002.
		assertEquals(List.of(1001L, 1002L), ids(view.f7("expensetypeid", -1)));
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("expensetypeid", 1001L, 0);
		assertEquals(List.of(1002L), ids(view.f7("expensetypeid", 0)));
	}

	@Test
	void r2SaveAndSubmitNeedRatesAddingUpToTheTotal() {
		Forms.data(null);
		FormView view = Forms.open("ocmem_rollraterule");
		BillModel model = view.getModel();
		// Save fails first with no rates at all. Then 0.30 + 0.20 = 0.50 matches the total and
		// saves. Raising the total to 0.60 makes save and submit both fail, each with its own
		// message prefix.
		assertEquals("请填写费用类型分配比例", assertThrows(KDBizException.class, () -> view.invokeOperation("save")).getMessage());
		model.setValue("totalsalerate", "0.50");
		model.batchCreateNewEntryRow("entryentity", 2);
		model.setValue("allocationrate", "0.30", 0);
		model.setValue("allocationrate", "0.20", 1);
		assertTrue(view.invokeOperation("save").isSuccess());
		model.setValue("totalsalerate", "0.60");
		assertEquals("保存失败, 分配比例合计须等于商品总销费比率",
				assertThrows(KDBizException.class, () -> view.invokeOperation("save")).getMessage());
		assertEquals("提交失败, 分配比例合计须等于商品总销费比率",
				assertThrows(KDBizException.class, () -> view.invokeOperation("submit")).getMessage());
	}

	@Test
	void r3RangeChangesClearTheirRows() {
		Forms.data(null);
		BillModel model = Forms.open("ocmem_rollraterule").getModel();
		String[] entries = {"useorgentity", "channelentity", "channeltype"};
		// Each case is a field, a value and the expected row counts of useorgentity, channelentity
		// and channeltype. For example, userange B empties only useorgentity, giving 0,1,1;
		// channelrange A empties the other two, and D keeps all three.
		String[][] cases = {{"userange", "B", "0,1,1"}, {"channelrange", "B", "1,0,1"}, {"channelrange", "C", "1,1,0"},
				{"channelrange", "A", "1,0,0"}, {"channelrange", "D", "1,1,1"}};
		// Every case refills all three entries with one row each. Setting null first means the
		// value always changes, even when a case repeats the previous one.
		for (String[] c : cases) {
			for (String entry : entries) {
				model.deleteEntryData(entry);
				model.createNewEntryRow(entry);
			}
			model.setValue(c[0], null);
			model.setValue(c[0], c[1]);
			String left = model.getEntryRowCount(entries[0]) + "," + model.getEntryRowCount(entries[1]) + ","
					+ model.getEntryRowCount(entries[2]);
			assertEquals(c[2], left, c[0] + " " + c[1]);
		}
	}
}
